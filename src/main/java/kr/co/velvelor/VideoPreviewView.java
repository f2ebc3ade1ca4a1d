/*
 * Plays one video through a MediaPlayer onto the view's surface texture and, for CENTER_CROP, sets
 * a transform so the picture covers the view without distortion. The player is attached to the
 * texture when the texture becomes available and detached when it is destroyed. setDataSource
 * prepares synchronously, and start plays only after a successful prepare. The video size and the
 * view size arrive in no fixed order, so applyScale runs on a video size change, on texture
 * available and on texture resize, and does nothing until all four sizes are nonzero.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video file into a TextureView. With CENTER_CROP the video fills the view, keeping its
 * aspect, and the overflow is cut evenly on both sides.
 */
public class VideoPreviewView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * The only scale type; a null scaleType, the default, leaves the texture stretched to the
     * view.
     */
    public enum ScaleType { CENTER_CROP }

    /**
     * One player lives as long as the view; setDataSource resets and reuses it.
     */
    private final MediaPlayer player = new MediaPlayer();
    private ScaleType scaleType;
    /**
     * Set only once prepare has returned; a failed load leaves it false, so start does nothing.
     */
    private boolean prepared;
    /**
     * Zero until the player reports a size, which keeps applyScale from dividing by zero.
     */
    private int videoWidth;
    private int videoHeight;

    public VideoPreviewView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setDataSource(String path) {
        // Cleared first so that a failure partway through leaves the view unable to start, even if
        // an earlier source had prepared.
        prepared = false;
        try {
            player.reset();
            player.setDataSource(path);
            // Blocks the calling thread until the file is ready to play.
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            // Every failure is logged and swallowed; the caller sees it only in that start does
            // nothing.
            Log.e("VELVELOR", "cannot play " + path, e);
        }
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void start() {
        if (prepared) {
            player.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        applyScale();
    }

    private void applyScale() {
        if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The texture is stretched to the view; scale it back to the video's aspect, enlarged
        // until both sides cover the view.
        float scale = Math.max((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        Matrix matrix = new Matrix();
        // Example: a 1000x500 view and a 640x480 video give scale = max(1.5625, 1.0417) = 1.5625,
        // so x = 1.5625*640/1000 = 1.0 and y = 1.5625*480/500 = 1.5. Around the centre the texture
        // keeps its width and grows to 750 high, cutting 125 from the top and from the bottom.
        matrix.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // From here the player draws into a Surface on this texture; applyScale follows because
        // the view now has a size.
        player.setSurface(new Surface(surface));
        applyScale();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is detached before the texture goes; returning true lets the view release the
        // texture itself.
        player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
