package com.tornero.idogpotty.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratelor.base.MainApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings and login state, kept in one SharedPreferences file of the application.
 * A missing string reads as "", a missing boolean as false, a missing string set as a new empty
 * HashSet that the caller may fill.
 */
public class PreferenceUtil {
    private static final String FILE_NAME = "idogpotty_share_data";
    private static PreferenceUtil preferenceUtil;

    private PreferenceUtil() {
    }

    public static synchronized PreferenceUtil getInstance() {
        if (preferenceUtil == null) {
            preferenceUtil = new PreferenceUtil();
        }
        return preferenceUtil;
    }

    private SharedPreferences getSp() {
        return MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getShareData(String key) {
        return getShareData(key, "");
    }

    public String getShareData(String key, String defValue) {
        return getSp().getString(key, defValue);
    }

    public void putShareData(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    public boolean getBooleanShareData(String key) {
        return getBooleanShareData(key, false);
    }

    public boolean getBooleanShareData(String key, boolean defValue) {
        return getSp().getBoolean(key, defValue);
    }

    public void putBooleanShareData(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }

    /**
     * Always a new HashSet: the set SharedPreferences hands back must not be changed in place.
     */
    public Set<String> getStringSetShareData(String key) {
        return new HashSet<String>(getSp().getStringSet(key, new HashSet<String>()));
    }

    public void putStringSetShareData(String key, Set<String> value) {
        getSp().edit().putStringSet(key, value).apply();
    }
}
