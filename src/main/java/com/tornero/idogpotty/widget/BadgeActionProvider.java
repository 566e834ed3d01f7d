/*
 * A toolbar action view that holds an icon and a count badge. A click reports the what value given
 * with the listener, so one listener can tell several providers apart. onCreateActionView inflates
 * the view and must run before setIcon, setBadge or getLocationInWindow, which use its child
 * views.
 */
package com.tornero.idogpotty.widget;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornero.idogpotty.R;

/**
 * Toolbar action with an icon and a count badge (menu_toolbar_badge, action_do).
 */
public class BadgeActionProvider extends ActionProvider {
    private ImageView mIvIcon;
    private TextView mTvBadge;
    private OnClickListener mOnClickListener;
    private int mWhat;

    public BadgeActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // Inflating with a null root drops the layout root's own params; the toolbar supplies its
        // own.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.menu_badge_provider, null);
        mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
        mTvBadge = (TextView) view.findViewById(R.id.tv_badge);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setOnClickListener may come before or
                // after the view is created.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(mWhat);
                }
            }
        });
        return view;
    }

    public void setOnClickListener(int what, OnClickListener onClickListener) {
        mWhat = what;
        mOnClickListener = onClickListener;
    }

    public void setIcon(int icon) {
        mIvIcon.setImageResource(icon);
    }

    /**
     * 0 hides the badge.
     */
    public void setBadge(int count) {
        // The count is set even while the badge is hidden, so the text is current the next time it
        // shows.
        mTvBadge.setText(String.valueOf(count));
        mTvBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void getLocationInWindow(int[] location) {
        // Gives the icon's position, not the position of the whole action view.
        mIvIcon.getLocationInWindow(location);
    }

    public interface OnClickListener {
        void onClick(int what);
    }
}
