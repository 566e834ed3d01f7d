/*
 * Turns dates into file-name stamps and lists the saved photos and videos from the app's capture
 * and video folders.
 */
package com.tornero.idogpotty.utils;

import com.dratelor.AppConsts;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Utilities {

    /**
     * A date as a file name: no "/" or ":", milliseconds included so that two files in one second differ.
     */
    public static String getFormatDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(date);
    }

    public static ArrayList<String> loadPhotoList() {
        return loadFiles(AppConsts.CAPTURE_PATH, ".jpg");
    }

    public static ArrayList<String> loadVideoList() {
        return loadFiles(AppConsts.VIDEO_PATH, ".mp4");
    }

    /**
     * Full paths of the folder's files with that ending, newest first.
     */
    private static ArrayList<String> loadFiles(String dir, final String ending) {
        ArrayList<String> paths = new ArrayList<String>();
        // listFiles gives null when the folder is missing or cannot be read, and an empty list is
        // returned then.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts newest first; files with equal times fall back to
                // descending names, so a_1.jpg comes after a_2.jpg.
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        for (File file : files) {
            // Folders are skipped, and the ending is matched without regard to case using
            // Locale.ROOT, so "IMG.JPG" counts as a photo.
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(ending)) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }
}
