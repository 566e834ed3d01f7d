/*
 * A red, rounded badge with white text, placed over a target view. setTargetView detaches it from
 * any old parent, then either joins the target's FrameLayout parent or wraps the target in a new
 * FrameLayout that takes the target's slot. The setText override decides visibility on every text
 * change.
 */
package com.tornero.idogpotty.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count shown over the top end corner of a target view. The target is wrapped in a FrameLayout
 * once; a later badge on the same target takes the place of the earlier one.
 */
public class BadgeView extends TextView {
    private boolean hideOnNull = true;

    public BadgeView(Context context) {
        super(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        // Four dp of side padding, converted to pixels with the screen density.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // A 100 px radius rounds the ends fully whenever it is at least half the badge's height.
        background.setCornerRadius(100);
        setBackground(background);
        // The TextView constructor's own setText ran before hideOnNull was initialised, so the
        // badge is hidden here until the first real setText.
        setVisibility(View.GONE);
    }

    public void setHideOnNull(boolean hideOnNull) {
        this.hideOnNull = hideOnNull;
        // Sets the same text again only so that the override applies the hide rule again.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // null and "0" hide the badge when hideOnNull is set.
        if (hideOnNull && (text == null || text.toString().equals("0"))) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        super.setText(text, type);
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        // The cast holds because the constructor gave the badge FrameLayout params and addView
        // keeps them.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(left, top, right, bottom);
        setLayoutParams(params);
    }

    public void setTargetView(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof FrameLayout) {
            // Walking backwards keeps the remaining indices valid during removal; every BadgeView
            // in the frame goes, so the frame keeps one badge.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (parent.getChildAt(i) instanceof BadgeView) {
                    parent.removeViewAt(i);
                }
            }
            parent.addView(this);
        } else {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(getContext());
            // The frame takes the target's index and layout params, so it sits where the target
            // was; a later call on the same target finds the frame as parent and takes the
            // FrameLayout branch.
            parent.addView(frame, index, targetParams);
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(this);
        }
    }
}
