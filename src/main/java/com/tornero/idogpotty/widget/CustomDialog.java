/*
 * Builds a dialog from one layout and offers chainable setters that fill in and reveal its title,
 * content, custom container and two buttons. The constructor looks up every view, so the setters
 * can be called in any order. A null text hides its view through the shared show helper. Both
 * buttons go to the single onClick, which dismisses the dialog and then picks the confirm or
 * cancel listener by comparing the clicked view.
 */
package com.tornero.idogpotty.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornero.idogpotty.R;

/**
 * The app's dialog. Type 0 (the default) is an alert: title, content or a custom view, and up to
 * two buttons; type 1 is a progress dialog whose title is the message. Parts that are never set
 * stay hidden. Each button closes the dialog first, then calls its listener, if any.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
    public static final int NORMAL_TYPE = 0;
    public static final int PROGRESS_TYPE = 1;

    private TextView mTitle;
    private TextView mContent;
    private FrameLayout mCustom;
    private Button mConfirm;
    private Button mCancel;
    private OnMyDialogClickListener mConfirmListener;
    private OnMyDialogClickListener mCancelListener;

    public interface OnMyDialogClickListener {
        void onClick(CustomDialog dialog);
    }

    public CustomDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public CustomDialog(Context context, int type) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mContent = (TextView) findViewById(R.id.dialog_content);
        mCustom = (FrameLayout) findViewById(R.id.dialog_custom);
        mConfirm = (Button) findViewById(R.id.dialog_confirm);
        mCancel = (Button) findViewById(R.id.dialog_cancel);
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        // Any type other than 1 is treated as the normal alert. The progress view is only ever
        // made visible here, never hidden.
        if (type == PROGRESS_TYPE) {
            findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
        }
    }

    public CustomDialog setTitleText(int resId) {
        return setTitleText(getContext().getString(resId));
    }

    public CustomDialog setTitleText(String text) {
        show(mTitle, text);
        return this;
    }

    public CustomDialog setContentText(int resId) {
        // getText rather than getString keeps any styling in the resource text.
        return setContentText(getContext().getText(resId));
    }

    public CustomDialog setContentText(CharSequence text) {
        show(mContent, text);
        return this;
    }

    public CustomDialog setConfirmText(int resId) {
        return setConfirmText(getContext().getString(resId));
    }

    public CustomDialog setConfirmText(String text) {
        show(mConfirm, text);
        return this;
    }

    public CustomDialog setCancelText(int resId) {
        return setCancelText(getContext().getString(resId));
    }

    public CustomDialog setCancelText(String text) {
        show(mCancel, text);
        return this;
    }

    public CustomDialog setConfirmClickListener(OnMyDialogClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public CustomDialog setCancelClickListener(OnMyDialogClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    /**
     * Shows the view in place of the content text (edit fields, a result picture).
     */
    public CustomDialog setCustomView(View view) {
        // A view still attached elsewhere is detached first, since addView rejects a child that
        // already has a parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Only one custom view is held at a time; a second call replaces the first.
        mCustom.removeAllViews();
        mCustom.addView(view);
        mCustom.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    private void show(TextView view, CharSequence text) {
        view.setText(text);
        // An empty string still shows the view; only null hides it.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on either button, even when no listener is set.
        dismiss();
        // Any view other than the confirm button counts as cancel; only the two buttons are wired
        // to this handler.
        OnMyDialogClickListener listener = v == mConfirm ? mConfirmListener : mCancelListener;
        if (listener != null) {
            listener.onClick(this);
        }
    }
}
