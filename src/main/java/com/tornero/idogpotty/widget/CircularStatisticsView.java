/*
 * Draws a two-colour ring whose arc lengths come from the fraction passed to setRest, scaled by a
 * factor that startAnimation sweeps from 0 to 1. Both setRest and the animator only store a value
 * and invalidate. All geometry is worked out in onDraw from the current size, so the ring follows
 * any resize.
 */
package com.tornero.idogpotty.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tornero.idogpotty.R;

/**
 * Ring chart of the pads: the remaining share in colorAccentM, the used share in chartreuse.
 * setRest takes the remaining fraction (0..1); NaN (no pads at all) draws an empty grey ring.
 */
public class CircularStatisticsView extends View {

    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * NaN until setRest is called, so a fresh view draws the faded ring.
     */
    private float rest = Float.NaN;
    /**
     * Fraction of each arc to draw. It starts at 1 so the ring is complete even when
     * startAnimation is never called.
     */
    private float shown = 1f;

    public CircularStatisticsView(Context context) {
        this(context, null);
    }

    public CircularStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        restPaint.setStyle(Paint.Style.STROKE);
        usedPaint.setStyle(Paint.Style.STROKE);
        restPaint.setColor(ContextCompat.getColor(context, R.color.colorAccentM));
        usedPaint.setColor(ContextCompat.getColor(context, R.color.chartreuse));
    }

    public void setRest(float rest) {
        this.rest = rest;
        invalidate();
    }

    /** Draws the rings growing from 0 to full in half a second. */
    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is an eighth of the shorter side, and the oval is inset by a full stroke so
        // the stroke, which straddles the arc, stays inside the view. For example, a 200x160 view
        // gives stroke 20 and an oval of 20..180 by 20..140.
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        restPaint.setStrokeWidth(stroke);
        usedPaint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float size = Math.min(oval.width(), oval.height());
        // Centres a square in the oval so the arc is a circle. In the example, width 160 and
        // height 120 give size 120 and a horizontal inset of 20 on each side.
        oval.inset((oval.width() - size) / 2, (oval.height() - size) / 2);
        if (Float.isNaN(rest)) {
            // Alpha 60 marks the no-data ring. The paint is shared, so the normal path below sets
            // it back to 255.
            usedPaint.setAlpha(60);
            canvas.drawArc(oval, -90, 360 * shown, false, usedPaint);
            return;
        }
        usedPaint.setAlpha(255);
        // rest is clamped to 0..1. For example, rest 0.25 with shown 1 sweeps 90 degrees from the
        // top for the remaining share, and the used arc then starts at 0 and sweeps 270.
        float restSweep = 360 * Math.max(0f, Math.min(1f, rest)) * shown;
        canvas.drawArc(oval, -90, restSweep, false, restPaint);
        canvas.drawArc(oval, -90 + restSweep, (360 - 360 * Math.max(0f, Math.min(1f, rest))) * shown, false, usedPaint);
    }
}
