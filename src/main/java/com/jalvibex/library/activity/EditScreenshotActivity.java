/*
 * Lets the user draw red strokes over the stored report screenshot and writes the marked-up copy
 * back to the store. onCreate loads the bitmap, quits with RESULT_CANCELED when storage or the
 * image is missing, and wires the cancel, clear and done buttons. The inner DrawView maps touches
 * from view to bitmap coordinates into the shared Path, and done() burns that same Path with the
 * same Paint into a copy, so the saved image matches the preview.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.resourcestore.ScreenshotStore;

/**
 * Freehand marking of the report's screenshot. The image comes from and goes back to the
 * screenshot store (a bitmap is too large for an intent); RESULT_OK tells the report screen to
 * reload it as edited.
 */
public class EditScreenshotActivity extends Activity {

    private ScreenshotStore mStore;
    private Bitmap mScreenshot;
    // Strokes are kept in bitmap coordinates, so they land where drawn whatever the view size.
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawView mDrawView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JalvibexCore core = JalvibexCore.getInstance();
        // The store is only asked for when storage is ready; otherwise the null store leads to the
        // cancel path below.
        mStore = core.isStorageReady() ? core.getScreenshotStore() : null;
        mScreenshot = mStore == null ? null : mStore.loadScreenshot();
        if (mScreenshot == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width scales with the image: a 1080x2400 screenshot gets 24 px strokes in bitmap
        // space, which the view then shrinks along with the image.
        mPaint.setStrokeWidth(Math.max(mScreenshot.getWidth(), mScreenshot.getHeight()) / 100f);

        setContentView(R.layout.jalvibex_activity_edit_screenshot);
        mDrawView = new DrawView(this);
        ((FrameLayout) findViewById(R.id.jalvibex_canvas)).addView(mDrawView);
        // Cancel finishes without setResult, so the caller gets the default RESULT_CANCELED and
        // the stored screenshot is left as it was.
        findViewById(R.id.jalvibex_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.jalvibex_clear).setOnClickListener(v -> {
            // Clear drops every stroke at once, not just the last one.
            mPath.reset();
            mDrawView.invalidate();
        });
        findViewById(R.id.jalvibex_done).setOnClickListener(v -> done());
    }

    private void done() {
        // The loaded bitmap may be immutable, so the strokes go onto a mutable ARGB_8888 copy.
        Bitmap edited = mScreenshot.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(edited).drawPath(mPath, mPaint);
        mStore.saveScreenshot(edited);
        setResult(RESULT_OK);
        finish();
    }

    /** Shows the screenshot fitted and centred, and turns touches into strokes. */
    private class DrawView extends View {
        private float mScale = 1f;
        private float mLeft;
        private float mTop;

        DrawView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fit-inside scale: a 1080x2400 image in a 1080x1800 view gives min(1.0, 0.75) = 0.75,
            // so it is drawn 810 px wide with 135 px margins left and right and none at top and
            // bottom.
            mScale = Math.min((float) w / mScreenshot.getWidth(), (float) h / mScreenshot.getHeight());
            mLeft = (w - mScreenshot.getWidth() * mScale) / 2;
            mTop = (h - mScreenshot.getHeight() * mScale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Translate before scale, so the bitmap and the Path, both in bitmap pixels, are drawn
            // fitted; onTouchEvent applies the exact inverse.
            canvas.translate(mLeft, mTop);
            canvas.scale(mScale, mScale);
            canvas.drawBitmap(mScreenshot, 0, 0, null);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Inverse of onDraw's transform: with scale 0.75 and left 135, a touch at x=540 maps
            // to (540-135)/0.75 = 540 in the bitmap; touches in the margins land outside the
            // bitmap, and drawing there is clipped on save.
            float x = (event.getX() - mLeft) / mScale;
            float y = (event.getY() - mTop) / mScale;
            // Each ACTION_DOWN starts a new subpath, so earlier strokes are kept; UP and CANCEL
            // add nothing past the last MOVE point.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mPath.moveTo(x, y);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mPath.lineTo(x, y);
            }
            invalidate();
            // Returning true claims the gesture, so the following MOVE events keep arriving here.
            return true;
        }
    }
}
