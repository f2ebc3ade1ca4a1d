/*
 * Crops a guide region out of a photo onto a white canvas no more than 1024 pixels per side, turns
 * camera frames into bitmaps with an optional matrix transform, and writes bitmaps as JPEG or PNG
 * files into a Pictures subfolder. Each method stands alone, and the only shared state is the
 * lazily created singleton.
 */
package kr.co.velvelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;

import androidx.camera.core.ImageProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

// Bitmap관련 유틸
public class BitmapUtils {

    private static BitmapUtils instance;
    /**
     * Creates the shared instance on the first call; the class has no other fields, so every
     * caller gets the same stateless helper.
     */
    public static BitmapUtils getInstance() {
        if(instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }


    // 완료 사진 만들기 : 미리보기 영역(Rect p) 기준으로 가이드라인(Rect guide) 영역을 잘라낸다
    public Bitmap cropBitmap(Bitmap source, Rect p, Rect guide) {
        // p and guide must use the same coordinate space, with p marking where the whole source
        // bitmap is shown; the guide's offset and size within p are scaled by the ratio of source
        // size to p size.
        Rect rect = new Rect();

        Point pt = new Point();
        int x1 = p.left; // 원본의 left
        int y1 = p.top; // 원본의 top
        int x2 = p.width()+x1; // (가로길이+원본x1좌표) x2
        int y2 = p.height()+y1; // (세로길이+원본의 y1 좌표) y2

        // create center point
        int width = x2 - x1;
        int height = y2 - y1;
        int cx = width / 2;
        int cy = height / 2;
        // Subtracting cx and cy again below gives back exactly x1 and y1, so rect ends up with the
        // same bounds as p.
        pt.set(x1 + cx, y1 + cy);


        // 중심점 기준으로 좌표 계산
        int nx1 = pt.x - cx;
        int ny1 = pt.y - cy;
        int nx2 = nx1 + width;
        int ny2 = ny1 + height;

        // make rect
        rect.set(nx1, ny1, nx2, ny2);

        // Example: source 2000 wide, p from 0 to 1000, guide left 100 and width 500 gives pos_x =
        // 2000*100/1000 = 200 and pos_r = 2000*500/1000 + 200 = 1200.
        Rect srcRect = new Rect();

        // 가이드라인 영역을 원본 비트맵 좌표로 변환
        int pos_x = (int) (source.getWidth() * ((float) (guide.left - rect.left) / (float) rect.width()));
        int pos_y = (int) (source.getHeight() * ((float) (guide.top - rect.top) / (float) rect.height()));
        int pos_r = (int) ((float) (source.getWidth() * guide.width()) / (float) rect.width())+pos_x;
        int pos_b = (int) ((float) (source.getHeight() * guide.height()) / (float) rect.height())+pos_y;

        // 원본 범위를 넘지 않도록 보정
        if(pos_x<0) pos_x = 0;
        if(pos_y<0) pos_y = 0;
        // When the right edge overflows, the crop moves left by the overflow to keep its width, or
        // is pinned at 0 and narrowed if it can't move that far; e.g. pos_x 300 and pos_r 2100 on
        // a 2000 wide source become 200 to 2000.
        if(pos_r>source.getWidth()) {
            if(pos_x>=(pos_r-source.getWidth())) {
                pos_x = pos_x-(pos_r-source.getWidth());
            } else {
                pos_x = 0;
            }
            pos_r = source.getWidth();
        }
        // The bottom edge is handled the same way, moving or pinning the crop vertically.
        if(pos_b>source.getHeight()) {
            if (pos_y >= (pos_b - source.getHeight())) {
                pos_y = pos_y-(pos_b-source.getHeight());
            } else {
                pos_y = 0;
            }
            pos_b = source.getHeight();
        }

        srcRect.set(pos_x, pos_y, pos_r, pos_b);
        Rect dstRect = new Rect(0, 0, srcRect.width(), srcRect.height());

        // 너비가 1024를 넘을경우 줄여줍니다
        if(dstRect.width() > 1024) {
            // Dividing by this ratio keeps the aspect: 2000 by 1500 becomes 1024 by
            // (int)(1500/1.953125) = 768.
            float r = dstRect.width() / 1024f;
            dstRect.right = 1024;
            dstRect.bottom = (int) (dstRect.height() / r);
        }

        // Runs after the width step and sees its result, so 800 by 3000 becomes 273 by 1024;
        // afterwards both sides are at most 1024.
        if(dstRect.height() > 1024) {
            float r = dstRect.height() / 1024f;
            dstRect.bottom = 1024;
            dstRect.right = (int) (dstRect.width() / r);
        }

        // Stays null if createBitmap throws, and that null is what the method returns.
        Bitmap bmp = null;

        try {
            bmp = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // White is painted first so transparent source pixels show as white;
            // FILTER_BITMAP_FLAG smooths the scaling in drawBitmap.
            canvas.drawRect(dstRect, paint);
            canvas.drawBitmap(source, srcRect, dstRect, paint);
        }
        catch(OutOfMemoryError oom) {
            System.gc();
        }
        catch(Exception ex) {
            // ignore
        }

        return bmp;
    }

    public Bitmap toBitmap(ImageProxy image) {
        // Decodes plane 0 as compressed image bytes, so it yields a bitmap only when that plane
        // holds encoded data such as JPEG; decodeByteArray returns null otherwise. The read starts
        // at the buffer's current position and takes its full capacity.
        ByteBuffer yBuffer = image.getImage().getPlanes()[0].getBuffer();
        byte[] frame = new byte[yBuffer.capacity()];
        yBuffer.get(frame, 0, yBuffer.capacity());
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    public Bitmap toRotatedBitmap(ImageProxy image, Matrix matrix) {
        Bitmap bmp = toBitmap(image);
        // Filtering is on, and the result takes the transformed bounds, so a 90 degree rotation
        // swaps width and height.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    // 공개디렉토리 얻기
    public File getAlbumDirectory() {
        // mkdir creates only the last folder level, and the File is returned whether or not that
        // succeeded.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoBox");
        if(!dir.exists()) { dir.mkdir(); }

        return dir;
    }

    // 비트맵 이미지 저장
    public String saveJpeg(Bitmap bitmap, File dir, String fileName) {
        // Writes at JPEG quality 60 and returns the absolute path, or null if creating, writing or
        // closing throws; an existing file is overwritten.
        File dstFile = new File(dir, fileName);
        FileOutputStream fos;

        try {
            dstFile.createNewFile();
            fos = new FileOutputStream(dstFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.close();

            return dstFile.getAbsolutePath();
        }
        catch (Exception e) {
        }

        return null;
    }

    // 비트맵 이미지 저장
    public boolean savePng(Bitmap bitmap, File dir, String fileName) {
        // PNG is lossless, so the quality value 60 has no effect; returns true once the stream is
        // closed and false on any exception.
        File dstFile = new File(dir, fileName);
        FileOutputStream fos;

        try {
            dstFile.createNewFile();
            fos = new FileOutputStream(dstFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
            fos.close();

            return true;
        }
        catch (Exception e) {
        }

        return false;
    }

}
