package com.tornero.idogpotty.domain;

/**
 * One device of the account, as the device list call (myequipment.php) returns it. isAdmin is 1
 * for the account the device is bound to and 0 for a device shared to it; alarmCount is the
 * number of unread alarms, shown as the badge text.
 */
public class DeviceInfo implements Comparable<DeviceInfo> {
    private String mac;
    private int isAdmin;
    private String surplus_aps_count;
    private String stock_aps_count;
    private String aps_count;
    private String alarmCount;
    private int share_notice;
    private String deviceChannel = "1";
    private String size;

    /**
     * Own devices first, then shared ones, each in device number order.
     */
    @Override
    public int compareTo(DeviceInfo o) {
        if (isAdmin != o.isAdmin) {
            return o.isAdmin - isAdmin;
        }
        return String.valueOf(mac).compareTo(String.valueOf(o.mac));
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getSurplus_aps_count() {
        return surplus_aps_count;
    }

    public void setSurplus_aps_count(String surplus_aps_count) {
        this.surplus_aps_count = surplus_aps_count;
    }

    public String getStock_aps_count() {
        return stock_aps_count;
    }

    public void setStock_aps_count(String stock_aps_count) {
        this.stock_aps_count = stock_aps_count;
    }

    public String getAps_count() {
        return aps_count;
    }

    public void setAps_count(String aps_count) {
        this.aps_count = aps_count;
    }

    public String getAlarmCount() {
        return alarmCount;
    }

    public void setAlarmCount(String alarmCount) {
        this.alarmCount = alarmCount;
    }

    public int getShare_notice() {
        return share_notice;
    }

    public void setShare_notice(int share_notice) {
        this.share_notice = share_notice;
    }

    public String getDeviceChannel() {
        return deviceChannel;
    }

    public void setDeviceChannel(String deviceChannel) {
        this.deviceChannel = deviceChannel;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
