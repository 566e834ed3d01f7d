/*
 * Wi-Fi helpers that read from the application's WifiManager, plus a DNS lookup that runs on its
 * own thread and reports back on the main thread. getInstance hands out one lazily made instance;
 * the DNS check is static and needs none.
 */
package com.tornero.idogpotty.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Network checks and the phone's Wi-Fi state.
 */
public class NetWorkUtils {
    private static NetWorkUtils netWorkUtils;

    public static synchronized NetWorkUtils getInstance() {
        if (netWorkUtils == null) {
            netWorkUtils = new NetWorkUtils();
        }
        return netWorkUtils;
    }

    /**
     * Resolves host on a worker thread; the answer (resolved or not) is handed to
     * callback.compareTo later, on the main thread.
     */
    public static void isNetWorkAvailableOfDNS(final String host, final Comparable<Boolean> callback) {
        // The Handler is bound to the main looper, not the caller's thread, so the method may be
        // called from any thread and the callback still runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean available;
                // A host that fails to resolve throws, for example UnknownHostException, and is
                // reported as false; each call starts a fresh thread.
                try {
                    available = InetAddress.getByName(host) != null;
                } catch (Exception e) {
                    available = false;
                }
                final boolean result = available;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.compareTo(result);
                    }
                });
            }
        }).start();
    }

    public WifiManager getmWifiManager(Context context) {
        // The application context is used so that the service lookup does not hold on to an
        // Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID of the Wi-Fi the phone is on, as Android gives it (may be quoted); "" when none.
     */
    public String getSSID(Context context) {
        WifiInfo info = getmWifiManager(context).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // "<unknown ssid>" is the placeholder Android reports when it has no SSID to give; it and
        // "0x" both count as not connected.
        if (ssid == null || ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
            return "";
        }
        return ssid;
    }

    public List<ScanResult> getWifiScanResult(Context context) {
        List<ScanResult> results = getmWifiManager(context).getScanResults();
        // A copy is returned so callers may change the list; a null result becomes an empty list.
        return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
    }

    public String getLocalMacAddressFromWifiInfo(Context context) {
        WifiInfo info = getmWifiManager(context).getConnectionInfo();
        return info == null ? "" : info.getMacAddress();
    }
}
