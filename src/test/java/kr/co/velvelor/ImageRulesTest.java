/*
 * Checks two image rules by worked numbers. BitmapUtils.cropBitmap maps a guide rectangle drawn on
 * a preview into source pixels, clamps it to the source and caps each side at 1024, and
 * AppUtils.calculateInSampleSize picks a power-of-two reduction for a requested size. crop builds
 * a blank source of the given size, so only output sizes are checked.
 */
package kr.co.velvelor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import app.util.AppUtils;
import kr.co.velvelor.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ImageRulesTest {

    private static Bitmap crop(int sourceWidth, int sourceHeight, Rect preview, Rect guide) {
        Bitmap source = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        return BitmapUtils.getInstance().cropBitmap(source, preview, guide);
    }

    @Test
    public void cropTakesTheGuideInSourcePixels() {
        // A 500x400 preview over a 1000x800 source scales by 2, so the 200x200 guide becomes
        // 400x400.
        Bitmap cropped = crop(1000, 800, new Rect(0, 0, 500, 400), new Rect(100, 100, 300, 300));
        assertEquals(400, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
    }

    @Test
    public void cropClampsToTheSource() {
        // Past the right edge the crop shifts left and keeps its width.
        Bitmap shifted = crop(1000, 800, new Rect(0, 0, 500, 400), new Rect(400, 0, 600, 200));
        // Guide x 400..600 is 800..1200 in source; past the 1000 edge it shifts to 600..1000 and
        // stays 400 wide.
        assertEquals(400, shifted.getWidth());
        // A guide before the left edge is cut at 0 and narrows.
        Bitmap narrowed = crop(1000, 800, new Rect(100, 0, 600, 400), new Rect(0, 0, 200, 200));
        // The guide lies 100 left of the preview's x origin, so x maps to -200..200 and is cut to
        // 0..200, while y 0..200 doubles to 0..400.
        assertEquals(200, narrowed.getWidth());
        assertEquals(400, narrowed.getHeight());
        // A guide larger than the source on both sides is clamped to the whole source.
        Bitmap whole = crop(600, 500, new Rect(0, 0, 300, 250), new Rect(-50, -50, 350, 300));
        // Doubled, the guide is -100..700 by -100..600, cut to the 600x500 source.
        assertEquals(600, whole.getWidth());
        assertEquals(500, whole.getHeight());
    }

    @Test
    public void cropCapsBothSidesAt1024() {
        Bitmap wide = crop(2048, 1536, new Rect(0, 0, 2048, 1536), new Rect(0, 0, 2048, 1536));
        // 2048x1536 halves to 1024x768, keeping the aspect.
        assertEquals(1024, wide.getWidth());
        assertEquals(768, wide.getHeight());
        Bitmap tall = crop(1000, 3000, new Rect(0, 0, 1000, 3000), new Rect(0, 0, 1000, 3000));
        // 1000x3000: the height goes to 1024 and the width to 1000*1024/3000 = 341.3, truncated to
        // 341.
        assertEquals(341, tall.getWidth());
        assertEquals(1024, tall.getHeight());
    }

    @Test
    public void inSampleSizeIsAPowerOfTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For a 4000x3000 image, a 500x500 request expects 8 and the full size 1.
        assertEquals(8, AppUtils.calculateInSampleSize(options, 500, 500));
        assertEquals(1, AppUtils.calculateInSampleSize(options, 4000, 3000));
        // One pixel under full width already halves.
        assertEquals(2, AppUtils.calculateInSampleSize(options, 3999, 3000));
        assertEquals(4, AppUtils.calculateInSampleSize(options, 1000, 1000));
    }
}
