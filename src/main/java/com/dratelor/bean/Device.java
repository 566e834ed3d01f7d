/*
 * Holds the connect parameters of one device and builds all its channels in the constructor, each
 * pointing back at this device. JniUtil.connectDevice reads ip, port, group, ystNo, user and pwd
 * from here through a Channel.
 */
package com.dratelor.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A device as the pages address it: cloud number (group letters + ystNo digits) or ip:port, with its channels.
 */
public class Device {

    private String ip;
    private int port;
    private String group;
    private int ystNo;
    private String user;
    private String pwd;
    private boolean isHomeProduct;
    private int deviceType;
    private boolean isJFH;
    /**
     * Created with the object, so it is never null. getChannelList hands out this same list, so a
     * caller's changes to it change the device's channels.
     */
    private List<Channel> channelList = new ArrayList<Channel>();

    public Device(String ip, int port, String group, int ystNo, String user, String pwd,
                  boolean isHomeProduct, int channelCount) {
        this.ip = ip;
        this.port = port;
        this.group = group;
        this.ystNo = ystNo;
        this.user = user;
        this.pwd = pwd;
        this.isHomeProduct = isHomeProduct;
        // Channel n (1-based, as the pages count) has index n - 1.
        for (int i = 0; i < channelCount; i++) {
            // A channelCount of 0 or less leaves the list empty, so callers that fetch channel 1
            // by get(0) would fail.
            channelList.add(new Channel(this, i));
        }
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getGroup() {
        return group;
    }

    public int getYstNo() {
        return ystNo;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public List<Channel> getChannelList() {
        return channelList;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setJFH(boolean JFH) {
        isJFH = JFH;
    }
}
