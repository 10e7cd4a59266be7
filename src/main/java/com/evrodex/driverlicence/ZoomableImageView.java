/*
 * Zooms and pans an image by editing one Matrix that the view owns and pushing it back with
 * setImageMatrix after every change. The scale detector's listener and onTouchEvent share that
 * matrix. Pinches post a scale around the gesture's focus. One-finger moves post a translation
 * measured from the coordinates kept from the previous event. Every event passes through the
 * detector before the drag logic runs.
 */
package com.evrodex.driverlicence;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that zooms with a two-finger pinch and moves the zoomed image with a one-finger drag.
 * The image starts fitted to the view; the first touch takes over its fitted matrix.
 */
public class ZoomableImageView extends AppCompatImageView {
    /**
     * The image transform. Every pinch and drag is posted onto it, so the changes build on each
     * other.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private boolean mDragging = false;
    private float mLastX;
    private float mLastY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling around the focus keeps the point between the fingers still. For example,
                // a factor of 1.1 with focus x 160 moves content at x 260 to 160 + 1.1 × 100 =
                // 270.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // The copy is taken before the switch so the matrix starts from the fitted transform
            // rather than the identity the field was built with.
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(mMatrix);
        }
        // The detector sees each event first, so isInProgress below already reflects this event.
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag moves the image only between two one-finger events.
                if (mDragging && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // After a second finger lifts, the default branch clears the flag. The next
                // one-finger move then only sets it again and records its position, so the image
                // does not jump by the distance the fingers travelled.
                mDragging = event.getPointerCount() == 1;
                break;
            default:
                mDragging = false;
        }
        // Kept for every event, including down and up, so each move's delta is measured from the
        // event just before it. getX reads pointer index 0.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
