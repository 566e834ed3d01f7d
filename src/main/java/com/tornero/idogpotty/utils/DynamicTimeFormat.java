package com.tornero.idogpotty.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time into a text such as "上次更新 %s", the time shown as briefly as it allows:
 * "HH:mm" today, "M-d HH:mm" this year, else "yyyy-M-d HH:mm". Used by the refresh header.
 */
public class DynamicTimeFormat extends DateFormat {
    private final String mFormat;

    public DynamicTimeFormat(String format) {
        mFormat = format;
        calendar = Calendar.getInstance();
        numberFormat = NumberFormat.getInstance();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "yyyy-M-d HH:mm";
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "M-d HH:mm";
        } else {
            pattern = "HH:mm";
        }
        String time = new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        return toAppendTo.append(String.format(mFormat, time));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return null;
    }
}
