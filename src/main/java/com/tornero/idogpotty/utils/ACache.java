/*
 * Stores JSON arrays as files under cache/ACache, each with an expiry time. get returns one shared
 * instance per directory path. put writes the deadline line and the JSON. getAsJSONArray reads
 * them back, deleting the file and returning null once the deadline has passed. Every public
 * method is synchronized on the instance, so reads and writes through the same cache do not
 * interleave.
 */
package com.tornero.idogpotty.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A small file cache in the app's cache dir for lists read from the server. Each value is a
 * JSONArray kept for a number of seconds; once that has passed it reads as missing (null).
 * A file holds the time it runs out (ms), a newline, then the JSON.
 */
public class ACache {
    /**
     * Keyed by directory path, so every get call with the same app context shares one instance and
     * its lock.
     */
    private static final Map<String, ACache> caches = new HashMap<String, ACache>();
    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static synchronized ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        ACache cache = caches.get(dir.getPath());
        if (cache == null) {
            cache = new ACache(dir);
            caches.put(dir.getPath(), cache);
        }
        return cache;
    }

    public synchronized void put(String key, JSONArray value, int saveTime) {
        // The directory is recreated on each put, in case clear or the system removed it.
        cacheDir.mkdirs();
        // The long multiplier keeps the product from overflowing int; 3,000,000 s times 1000 would
        // pass Integer.MAX_VALUE.
        long deadline = System.currentTimeMillis() + saveTime * 1000L;
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file(key)), "UTF-8");
            writer.write(deadline + "\n" + value.toJSONString());
        } catch (IOException e) {
            // A failed write deletes the file, so a half-written entry is never read back.
            file(key).delete();
        } finally {
            close(writer);
        }
    }

    public synchronized JSONArray getAsJSONArray(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // A missing or non-numeric first line throws, and the catch below turns that into
            // null.
            long deadline = Long.parseLong(reader.readLine());
            if (System.currentTimeMillis() > deadline) {
                // The reader is closed and cleared before the delete, so the finally block does
                // not close it again.
                close(reader);
                reader = null;
                file.delete();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are put back between lines; fastjson accepts them as whitespace.
                sb.append(line).append('\n');
            }
            return JSON.parseArray(sb.toString());
        } catch (Exception e) {
            // Any read or parse failure is reported the same way as a missing entry.
            return null;
        } finally {
            close(reader);
        }
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    public synchronized void clear() {
        // listFiles returns null when the directory does not exist, which the check covers.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private File file(String key) {
        // The file name is the key's hashCode, so two keys with equal hash codes use the same
        // file.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    /**
     * Close errors are ignored so cleanup never hides the method's own result.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
