/*
 * Holds the setup that every fragment repeats. It keeps the host Activity, inflates the subclass's
 * layout, then hands control to initData and initView in that order. It also manages at most one
 * progress dialog at a time for the subclass.
 */
package com.tornero.idogpotty.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.idogpotty.widget.CustomDialog;

/**
 * Base of the app's fragments: inflates getLayoutId(), then calls initData() and initView().
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach, so it is null before the fragment is attached.
     */
    protected Activity mActivity;
    protected boolean isUserOnline;
    private CustomDialog pDialog;

    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initView(View view, Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host Context is not an Activity.
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        // initData runs before initView, so objects it creates (MainDevicePage's adapter, for
        // example) are ready when the views are wired.
        initData();
        initView(view, savedInstanceState);
        return view;
    }

    protected void showProgress(String msg, boolean cancelable) {
        // Any dialog already showing is closed first, so a second call replaces the dialog instead
        // of stacking another one.
        dismissProgress();
        pDialog = new CustomDialog(mActivity, 1).setTitleText(msg);
        pDialog.setCancelable(cancelable);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }

    protected void dismissProgress() {
        if (pDialog != null) {
            pDialog.dismiss();
            // Clearing the reference makes another dismissProgress call do nothing.
            pDialog = null;
        }
    }
}
