/*
 * Replacement for Android-PickerView's CustomListener (small, does the real work; only the members
 * the app calls). Hands the inflated custom layout to the app so it can wire its own buttons.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
