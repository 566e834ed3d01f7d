package com.tornero.idogpotty.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.idogpotty.R;

/**
 * The design library's BottomNavigationView with the setters the main page calls, each handing on
 * to the library's own.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Icon size in dp; the library draws square icons, so the larger side is used.
     */
    public void setIconSize(int width, int height) {
        setItemIconSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(width, height),
                getResources().getDisplayMetrics()));
    }

    public void setTypeface(Typeface typeface) {
        setTypeface(this, typeface);
    }

    private static void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    /**
     * Without animation the selected label keeps the size of the others, so nothing scales.
     */
    public void enableAnimation(boolean enable) {
        if (!enable) {
            setItemTextAppearanceActive(R.style.BottomNavigationLabel);
            setItemTextAppearanceInactive(R.style.BottomNavigationLabel);
        }
    }

    /**
     * Without shifting mode every item shows its label.
     */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /**
     * Without item shifting the selected item does not move its neighbours.
     */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }
}
