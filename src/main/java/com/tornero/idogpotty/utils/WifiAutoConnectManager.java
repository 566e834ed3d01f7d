package com.tornero.idogpotty.utils;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tornero.idogpotty.fragments.AddWifiDeviceTwoPage2;

/**
 * Joins the phone to a scanned Wi-Fi network with a password and reports to the listener whether
 * the network could be joined.
 */
public class WifiAutoConnectManager {
    private final WifiManager wifiManager;
    private final AddWifiDeviceTwoPage2.OnNetworkChangeListener listener;

    public WifiAutoConnectManager(WifiManager wifiManager, AddWifiDeviceTwoPage2.OnNetworkChangeListener listener) {
        this.wifiManager = wifiManager;
        this.listener = listener;
    }

    public void connect2(ScanResult scanResult, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + scanResult.SSID + "\"";
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (capabilities.contains("WPA")) {
            config.preSharedKey = "\"" + pwd + "\"";
        } else {
            // Open and WEP networks: no key management, the WEP key when there is one.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (capabilities.contains("WEP")) {
                config.wepKeys[0] = "\"" + pwd + "\"";
                config.wepTxKeyIndex = 0;
            }
        }
        int netId = wifiManager.addNetwork(config);
        if (netId != -1 && wifiManager.enableNetwork(netId, true) && wifiManager.reconnect()) {
            listener.onNetWorkConnect();
        } else {
            listener.onNetWorkDisConnect();
        }
    }
}
