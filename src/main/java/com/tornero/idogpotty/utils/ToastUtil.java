/*
 * Every public method goes through show, which calls Toast.makeText directly on the main thread
 * and posts it to the main looper from any other thread.
 */
package com.tornero.idogpotty.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread: each is shown on the main thread.
 */
public class ToastUtil {
    public static void showShortToast(Context context, int resId) {
        // The resource is resolved on the calling thread; only the toast itself moves to the main
        // thread.
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showShortToastByString(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToastByString(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String text, final int duration) {
        // Comparing loopers tells whether the caller is already on the main thread; a thread with
        // no looper gets null and takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
