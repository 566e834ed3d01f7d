package com.dratelor;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. Each path ends with "/" because callers append a file name.
 */
public class AppConsts {

    public static final String APP_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "Android/data/com.tornero.idogpotty/files/";

    public static final String LOG_PATH = APP_PATH + "log/";

    public static final String CAPTURE_PATH = APP_PATH + "capture/";

    public static final String VIDEO_PATH = APP_PATH + "video/";

    public static final String DOWNLOAD_PATH = APP_PATH + "download/";

    public static final String ALARM_PATH = APP_PATH + "alarm/";
}
