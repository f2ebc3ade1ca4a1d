/*
 * Mutable record of one photo cell, or of the camera tile when type is -1; the activity tracks
 * picking in checked and selectionOrder, 0 meaning unpicked.
 */
package kr.co.velvelor.additional.photo;

import android.graphics.Rect;

public class PhotoItem
{
    public static final int PHOTO_TYPE_CAMERA = -1;
    public static final int PHOTO_TYPE_IMAGE = 1;

    public int type;
    public long id;
    public long size;

    public String path;
    public String label;
    public String mimeType;
    public int orientation;
    public Rect bounds;

    public int selectionOrder;

    public boolean checked;

    public PhotoItem()
    {}
	
	public String getFileName()
	{
		if ( path == null || path.isEmpty() == true)
		{
			return null;
		}
		
		String [] splits = path.split("/");
		
		return splits[splits.length - 1];
	}
	
	/**
	 * Appends a suffix to the last path segment, so /a/b.jpg gives b.jpg.thumbnail.jpg; a null or
	 * empty path gives null.
	 */
	public String getThumbnailName()
	{
		if ( path == null || path.isEmpty() == true)
		{
			return null;
		}		

		String [] splits = path.split("/");
		
		return splits[splits.length - 1] + ".thumbnail.jpg";
	}
}
