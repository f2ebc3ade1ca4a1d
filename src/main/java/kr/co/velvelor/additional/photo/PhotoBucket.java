/*
 * Mutable record of one bucket cell; type -1 marks the camera tile, which leaves every other field
 * at its default.
 */
package kr.co.velvelor.additional.photo;

public class PhotoBucket
{
    public static final int BUCKET_TYPE_CAMERA = -1;
    public static final int BUCKET_TYPE_PHOTO = 0;

    public int type;

    public long bucketId;
    public String name;
    public long imageId;

    public int orientation;

    public int count;

    public PhotoBucket()
    {}
}
