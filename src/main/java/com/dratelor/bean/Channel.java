/*
 * A plain state holder for one channel. Device creates it with its owner and a 0-based index, and
 * the pages set its flags as the connection, pause, talk and stream state changes.
 */
package com.dratelor.bean;

/**
 * One video channel of a Device and its connection, talk and stream state.
 */
public class Channel {

    /**
     * Fixed at construction; JniUtil.connectDevice reads the device's connect fields through it.
     */
    private Device parent;
    /**
     * 0-based index within the device, and the key passed to every JniUtil call for this channel.
     */
    private int index;
    private boolean connected;
    private boolean connecting;
    private boolean paused;
    private boolean singleVoice;
    private boolean voiceCalling;
    private int streamIndex;

    public Channel(Device parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Device getParent() {
        return parent;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isSingleVoice() {
        return singleVoice;
    }

    public void setSingleVoice(boolean singleVoice) {
        this.singleVoice = singleVoice;
    }

    public boolean isVoiceCalling() {
        return voiceCalling;
    }

    public void setVoiceCalling(boolean voiceCalling) {
        this.voiceCalling = voiceCalling;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public void setStreamIndex(int streamIndex) {
        this.streamIndex = streamIndex;
    }
}
