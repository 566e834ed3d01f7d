/*
 * Stacks a pinch-zoomable image under a 70dp circular progress ring, both centred in this layout,
 * so progress can be shown over the picture. Every constructor calls setViews, which adds the
 * image first and the ring second, so the ring draws on top. Callers push percentages into
 * setProgress and load the picture through getImageView.
 */
package com.tornero.idogpotty.glide;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.widget.PinchImageView;

public class ProgressImageView extends RelativeLayout {

    private RoundProgressBar mRoundProgressBar;
    private PinchImageView mImageView;

    public ProgressImageView(Context context) {
        super(context);
        setViews(context);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViews(context);
    }

    private void setViews(Context context) {
        mImageView = new PinchImageView(context);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        ivLp.addRule(CENTER_IN_PARENT);
        mImageView.setLayoutParams(ivLp);
        mImageView.setAdjustViewBounds(true);
        addView(mImageView);

        mRoundProgressBar = new RoundProgressBar(context);
        // Starts hidden so that no empty ring covers the image before the first setProgress call.
        mRoundProgressBar.setVisibility(INVISIBLE);
        mRoundProgressBar.setStyle(1);
        mRoundProgressBar.setCricleColor(ContextCompat.getColor(context, R.color.colorAccentM));
        mRoundProgressBar.setCricleProgressColor(ContextCompat.getColor(context, R.color.colorAccentM));
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(QMUIDisplayHelper.dp2px(context, 70), QMUIDisplayHelper.dp2px(context, 70));
        tvLp.addRule(CENTER_IN_PARENT);
        mRoundProgressBar.setLayoutParams(tvLp);
        addView(mRoundProgressBar);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setViews(context);
    }

    /**
     * Every call first shows the ring and then hides it again once progress reaches 99. So 98
     * leaves it visible, while 99 or 100 hides it. A later call with a lower value makes it
     * visible again.
     */
    public void setProgress(int progress) {
        mRoundProgressBar.setVisibility(VISIBLE);
        mRoundProgressBar.setProgress(progress);
        if (progress >= 99) {
            mRoundProgressBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns the PinchImageView typed as a plain ImageView, so callers need a cast for any
     * pinch-specific methods.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
