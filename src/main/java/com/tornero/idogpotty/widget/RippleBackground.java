/*
 * Runs a repeating 1.5 s animator whose fraction drives a circle drawn in onDraw: the radius grows
 * from 0 to half the shorter side while alpha falls from 160 to 0. The animator field doubles as
 * the running flag. start does nothing while it is set, stop cancels and clears it, and onDraw
 * draws only while it is non-null.
 */
package com.tornero.idogpotty.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tornero.idogpotty.R;

/**
 * A layout that draws a growing, fading circle behind its children while the ripple animation
 * runs (the send buttons of the Wi-Fi steps sit inside it).
 */
public class RippleBackground extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Layouts skip onDraw by default; without this the circle would never be drawn.
        setWillNotDraw(false);
    }

    public void startRippleAnimation() {
        if (animator != null) {
            // A second start would otherwise add another animator; this guard keeps only one.
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Redraws even when nothing was running, so a leftover circle is cleared.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the circle sits above the background but beneath
        // them.
        super.onDraw(canvas);
        if (animator != null) {
            // For example, fraction 0.5 gives alpha 80 and, in a 200x100 view, radius 25.
            paint.setAlpha((int) (160 * (1 - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fraction * Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
