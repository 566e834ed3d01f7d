/*
 * Draws a round progress indicator for a loading image. Setters store the style, colors and
 * progress and ask for a redraw. onDraw then paints, from one shared Paint, a faint full ring, the
 * progress arc or filled sector, and the centred percentage text. Progress is clamped to 0..100
 * before it is stored.
 */
package com.tornero.idogpotty.glide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar of an image being loaded: a faint circle with the progress (0..100) drawn
 * over it as an arc (style 0) or as a filled sector (style 1), and the percentage in the middle.
 */
public class RoundProgressBar extends View {

    /**
     * One Paint and one RectF are reused for every draw, so onDraw allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * 1 means filled sector; any other value draws an arc.
     */
    private int style;
    private int cricleColor = Color.LTGRAY;
    private int cricleProgressColor = Color.DKGRAY;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
        invalidate();
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
        invalidate();
    }

    public void setProgress(int progress) {
        // Values are clamped: 130 becomes 100 and -5 becomes 0. postInvalidate lets a loader
        // thread call this off the UI thread.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side: a 120x96 view gets an 8 px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        // The oval is inset by the stroke width on every side, so the thick line stays inside the
        // view's bounds.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(cricleColor);
        // setColor also sets alpha from the color, so the fade must follow it; 80 of 255 makes the
        // background ring faint.
        paint.setAlpha(80);
        canvas.drawOval(oval, paint);
        paint.setAlpha(255);
        paint.setColor(cricleProgressColor);
        paint.setStyle(style == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
        // Starting at -90 degrees puts zero at the top; progress 25 sweeps 360*25/100 = 90 degrees
        // clockwise. useCenter true in style 1 closes the arc through the middle into a sector.
        canvas.drawArc(oval, -90, 360f * progress / 100, style == 1, paint);
        paint.setStyle(Paint.Style.FILL);
        // The text is white over a filled sector so it stays readable, and uses the progress color
        // over a thin arc.
        paint.setColor(style == 1 ? Color.WHITE : cricleProgressColor);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is shifted by half of (descent + ascent). Ascent is negative, so this moves
        // the text down and centres it vertically; a 96 px tall view gets 24 px text.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
