/*
 * Flies an ImageView from a start point to an end point across the activity window, then removes
 * it. setAnim adds a full-size overlay to the window's decor view, places the image at the start
 * by margins, and runs a combined horizontal and vertical move. The optional listener is told when
 * the flight starts and when it ends. The overlay is removed after the end callback.
 */
package com.tornero.idogpotty.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * "加入购物车" animation: an image flies from one window position to another over the activity, then is removed.
 */
public class AniManager {
    /**
     * Optional; every callback checks it for null.
     */
    private AnimListener mAnimListener;

    public void setAnim(Activity activity, final ImageView view, int[] startLocation, int[] endLocation) {
        // The decor view is used so the image can cross the whole window, above any layout.
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout layer = new FrameLayout(activity);
        // -1 is MATCH_PARENT: the layer covers the window so margins act as window coordinates.
        root.addView(layer, new ViewGroup.LayoutParams(-1, -1));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.leftMargin = startLocation[0];
        lp.topMargin = startLocation[1];
        // The image must not already have a parent, or addView throws IllegalStateException. -2 is
        // WRAP_CONTENT.
        layer.addView(view, lp);

        // X moves at a constant rate while Y speeds up, so the image follows a curve rather than a
        // straight line.
        TranslateAnimation moveX = new TranslateAnimation(0, endLocation[0] - startLocation[0], 0, 0);
        moveX.setInterpolator(new LinearInterpolator());
        TranslateAnimation moveY = new TranslateAnimation(0, 0, 0, endLocation[1] - startLocation[1]);
        moveY.setInterpolator(new AccelerateInterpolator());
        // false lets each child keep its own interpolator instead of one shared by the set.
        AnimationSet set = new AnimationSet(false);
        // Without fill-after the image snaps back when the animation ends, which is why it is
        // hidden then.
        set.setFillAfter(false);
        set.addAnimation(moveX);
        set.addAnimation(moveY);
        // The set's 800 ms applies to both moves, so they finish together.
        set.setDuration(800);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                if (mAnimListener != null) {
                    mAnimListener.setAnimBegin(AniManager.this);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                // Removal is posted so the layer leaves the view tree after this callback returns,
                // not during the animation's draw pass.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        root.removeView(layer);
                    }
                });
                if (mAnimListener != null) {
                    mAnimListener.setAnimEnd(AniManager.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(set);
    }

    public void setOnAnimListener(AnimListener animListener) {
        mAnimListener = animListener;
    }

    /**
     * Each callback receives the AniManager that ran the animation.
     */
    public interface AnimListener {
        void setAnimBegin(AniManager animManager);

        void setAnimEnd(AniManager animManager);
    }
}
