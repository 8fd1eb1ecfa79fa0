/*
 * Draws into a bitmap in two steps: beginDraw returns a recording Canvas sized to the target,
 * finishDraw renders the recording into the target, and close recycles the intermediate bitmaps.
 * Calls must come in that order, since finishDraw needs the picture that beginDraw creates.
 */
package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;

import java.io.Closeable;

/**
 * Draws into a Picture, which accepts hardware bitmaps, and then renders the recording into the
 * target bitmap.
 */
public class BitmapCanvas implements Closeable {
    private Bitmap mTarget;
    private Picture mPicture;
    private Bitmap mHardware;
    private Bitmap mCopy;

    public BitmapCanvas() {
    }

    public Canvas beginDraw(Bitmap target) {
        mTarget = target;
        mPicture = new Picture();
        return mPicture.beginRecording(target.getWidth(), target.getHeight());
    }

    public void finishDraw() {
        mPicture.endRecording();
        Canvas canvas = new Canvas(mTarget);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the picture is rendered to an intermediate bitmap, then copied to a
            // software ARGB_8888 bitmap that can be drawn onto the target. Older versions replay
            // the picture directly.
            mHardware = Bitmap.createBitmap(mPicture);
            mCopy = mHardware.copy(Bitmap.Config.ARGB_8888, false);
            canvas.drawBitmap(mCopy, 0, 0, null);
        } else {
            mPicture.draw(canvas);
        }
    }

    @Override
    public void close() {
        // Only the intermediates are recycled. The target remains the caller's.
        if (mHardware != null) mHardware.recycle();
        if (mCopy != null) mCopy.recycle();
        mHardware = null;
        mCopy = null;
        mPicture = null;
        mTarget = null;
    }
}
