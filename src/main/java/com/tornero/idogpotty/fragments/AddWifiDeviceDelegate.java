package com.tornero.idogpotty.fragments;

/**
 * Implemented by the activities that host the add-device wizard; the wizard fragments call it to
 * move to another step. data is what that step needs (step five: AddWifiDeviceFivePage2.DataBean).
 */
public interface AddWifiDeviceDelegate {
    void showFragment(int position, Object data);
}
