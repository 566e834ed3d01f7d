/*
 * Passes every touch to a scale gesture detector. Its callback multiplies a running scale, clamps
 * it, and applies it as the view's scale around the gesture focus. While more than one pointer is
 * down or a scale is in progress, the touch is consumed and parents are told not to intercept it.
 * Otherwise the touch goes to normal ImageView handling, so taps still click.
 */
package com.tornero.idogpotty.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a two-finger pinch (1x to 4x, about the pinch centre); a single tap
 * still reaches its click listener.
 */
public class PinchImageView extends ImageView {

    private final ScaleGestureDetector detector;
    private float scale = 1f;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The running product is clamped to 1..4. For example, at 3.5 a factor of 1.5
                // gives 5.25, which is held at 4.
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                // The pivot moves to each frame's focus, so the zoom follows the fingers.
                setPivotX(d.getFocusX());
                setPivotY(d.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || detector.isInProgress()) {
            // Keeps a scrolling or paging parent from taking over the pinch.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
