/*
 * Records each uncaught exception to a log file under the app's files/crash folder, named by the
 * second, and then passes it on to the handler that was installed before. init must run first,
 * since it sets logDir and installs the one shared instance as the default handler.
 */
package com.tornero.idogpotty.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the stack trace of an uncaught exception into files/crash/ of the app, then lets the
 * handler that was there before (the system's) end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler crashHandler;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private File logDir;

    public static synchronized CrashHandler getInstance() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void init(Context context) {
        logDir = new File(context.getFilesDir(), "crash");
        // Skipping when already installed keeps defaultHandler from pointing at this instance,
        // which would make uncaughtException call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            logDir.mkdirs();
            // The name has one-second resolution, so a second crash in the same second overwrites
            // the earlier file, because FileWriter truncates.
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            PrintWriter writer = new PrintWriter(new FileWriter(new File(logDir, "crash-" + name + ".log")));
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e("idogpotty", "crash log not saved", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
