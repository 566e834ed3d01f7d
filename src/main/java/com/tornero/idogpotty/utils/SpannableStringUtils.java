/*
 * Builds a SpannableString from one string resource and attaches the given ClickableSpan to the
 * first place where a second string resource occurs in it. getInstance makes a new object on each
 * call, which holds the Context only for string lookup.
 */
package com.tornero.idogpotty.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * Sets a text whose part clickRes (found inside textRes) is a clickable link.
 */
public class SpannableStringUtils {
    private final Context context;

    private SpannableStringUtils(Context context) {
        this.context = context;
    }

    public static SpannableStringUtils getInstance(Context context) {
        return new SpannableStringUtils(context);
    }

    public void setSpannableContent(TextView textView, @StringRes int textRes, @StringRes int clickRes, ClickableSpan span) {
        String text = context.getString(textRes);
        String click = context.getString(clickRes);
        SpannableString content = new SpannableString(text);
        // Only the first match becomes a link; if clickRes's text is absent, start is -1 and the
        // text is shown with no link.
        int start = text.indexOf(click);
        if (start >= 0) {
            content.setSpan(span, start, start + click.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(content);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
