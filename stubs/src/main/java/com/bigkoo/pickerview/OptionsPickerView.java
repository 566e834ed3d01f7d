/*
 * Replacement for Android-PickerView's OptionsPickerView (small, does the real work; only the
 * members the app calls). A dialog that inflates the app's custom layout, uses the first
 * android.widget.NumberPicker in it as the wheel, and hands the chosen option to the listener on
 * returnData().
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.List;

public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final Builder builder;
    private final Dialog dialog;
    private final View content;
    private final NumberPicker wheel;

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
        wheel = findWheel(content);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        dialog.setContentView(content);
        // Outside dialog mode this stub still opens a Dialog, only pinned to the bottom of the
        // screen; the library instead lays the picker over the activity's decor view.
        if (!builder.isDialog && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        if (builder.customListener != null) {
            builder.customListener.customLayout(content);
        }
    }

    private static NumberPicker findWheel(View v) {
        if (v instanceof NumberPicker) {
            return (NumberPicker) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                NumberPicker p = findWheel(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public <T> void setPicker(List<T> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            // Each item shows as its String.valueOf text; the library's wheel would show an item
            // that implements IPickerViewData by its getPickerViewText instead.
            names[i] = String.valueOf(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, names.length - 1));
        wheel.setDisplayedValues(names.length > 0 ? names : null);
        wheel.setWrapSelectorWheel(false);
    }

    public void setSelectOptions(int option1) {
        wheel.setValue(option1);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Hands the wheel's current option to the listener. */
    public void returnData() {
        if (builder.listener != null) {
            builder.listener.onOptionsSelect(wheel.getValue(), 0, 0, content);
        }
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int layoutRes;
        private CustomListener customListener;
        private boolean isDialog;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLayoutRes(int res, CustomListener customListener) {
            this.layoutRes = res;
            this.customListener = customListener;
            return this;
        }

        public Builder isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }
}
