/*
 * Puts a clear icon in the end compound-drawable slot whenever the text is non-empty, using a text
 * watcher, and treats a touch release over that icon as a request to empty the field. The touch
 * check reads the slot back from getCompoundDrawables, so it only reacts while the icon is shown.
 */
package com.tornero.idogpotty.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An EditText with a clear icon at its end while it holds text; tapping the icon empties it.
 */
public class ClearableEditText extends AppCompatEditText {
    private final Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds must be set here because setCompoundDrawables draws each drawable with the bounds
        // it already has.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        showClearIcon(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showClearIcon(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showClearIcon(boolean show) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the start, top and bottom drawables and replaces only the right slot.
        setCompoundDrawables(drawables[0], drawables[1], show ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit test is horizontal only: the release must fall within the icon's width, measured
        // in from the right padding edge.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            // Setting empty text fires the watcher, which hides the icon again.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
