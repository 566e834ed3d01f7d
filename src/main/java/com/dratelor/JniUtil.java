/*
 * A static layer between the pages and the native Jni class, keyed by channel index. Each method
 * forwards to one Jni call, adding at most a file path or the device's connect fields.
 * connectDevice starts a connection for a Channel. The other calls then address that same
 * connection only by the channel's getIndex(). Capture and record files go into the AppConsts
 * folders, named by the current time as Utilities.getFormatDate formats it.
 */
package com.dratelor;

import android.app.Application;
import android.view.Surface;

import com.dratelor.bean.Channel;
import com.dratelor.bean.Device;
import com.tornero.idogpotty.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * The calls the pages make on the camera SDK, by channel index. Device answers come back through
 * MainApplication.onJniNotify.
 */
public class JniUtil {

    public static void initSDK(Application application, String logPath, String param) throws IOException {
        // mkdirs returns false both when it fails and when the folder already exists, so its
        // result is not used; isDirectory below decides instead.
        createDirectory(logPath);
        // The IOException comes only when the path is still not a directory afterwards, for
        // example when a plain file of that name is in the way.
        if (!new File(logPath).isDirectory()) {
            throw new IOException("cannot create " + logPath);
        }
    }

    public static void createDirectory(String path) {
        // Creates every missing parent folder as well; an existing folder is left untouched.
        new File(path).mkdirs();
    }

    /** Connects the channel's device: by cloud number, by ip:port, or the unit whose hotspot the phone is on. */
    public static boolean connectDevice(Channel channel, Surface surface, String param, boolean isApConnect) {
        // The connect fields are read from the owning Device, so the channel's parent must be
        // non-null or this throws NullPointerException.
        Device device = channel.getParent();
        // The channel index passed here is the key that every later call in this class uses for
        // the same connection.
        return Jni.connect(channel.getIndex(), device.getIp(), device.getPort(), device.getGroup(),
                device.getYstNo(), device.getUser(), device.getPwd(), isApConnect);
    }

    public static void disconnectChannel(int index) {
        Jni.disconnect(index);
    }

    public static boolean resumeVideo(int index, Surface surface) {
        return Jni.resume(index);
    }

    public static boolean resumeSurface(int index, Surface surface) {
        return Jni.connectedId(index) != null;
    }

    public static void requestTextChat(int index) {
        Jni.requestTextChat(index);
    }

    public static void requestStreamData(int index) {
        Jni.requestStreamData(index);
    }

    /** "k=v;k=v;" from a device message as a map. */
    public static HashMap<String, String> genMsgMap(String msg) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null message gives an empty map rather than an exception.
        if (msg != null) {
            for (String pair : msg.split(";")) {
                int i = pair.indexOf('=');
                // Example: "a=1; b = 2;x;=3" gives {a=1, b=2}. "x" has no '=', and "=3" has it at
                // position 0, so both are skipped. Only the first '=' splits a pair, and a
                // repeated key keeps its last value.
                if (i > 0) {
                    map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
                }
            }
        }
        return map;
    }

    public static void startRecordSendAudio(int index) {
        Jni.setTalking(index, true);
    }

    public static void stopRecordSendAudio(int index) {
        Jni.setTalking(index, false);
    }

    public static void resumeAudio(int index) {
        Jni.setAudio(index, true);
    }

    public static void startAudioMonitor(int index) {
        Jni.setAudio(index, true);
    }

    public static void stopAudioMonitor(int index) {
        Jni.setAudio(index, false);
    }

    public static boolean isPlayAudio(int index) {
        return Jni.isAudioOn(index);
    }

    public static void startVoiceCall(int index, boolean isDouble) {
        Jni.voiceCall(index, true);
    }

    public static void stopVoiceCall(int index) {
        Jni.voiceCall(index, false);
    }

    /** A snapshot into the capture folder. */
    public static boolean capture(int index) {
        // CAPTURE_PATH already ends with a separator, so the formatted time and ".jpg" are
        // appended directly.
        return Jni.screenshot(index, AppConsts.CAPTURE_PATH + Utilities.getFormatDate(new Date()) + ".jpg", 100);
    }

    public static boolean checkRecord(int index) {
        return Jni.isRecording(index);
    }

    /** A recording into the video folder, until stopRecord. */
    public static void startRecord(int index, boolean isTwoRecord) {
        // The same naming as capture, under VIDEO_PATH with ".mp4".
        Jni.startRecord(index, AppConsts.VIDEO_PATH + Utilities.getFormatDate(new Date()) + ".mp4");
    }

    public static void stopRecord(int index) {
        Jni.stopRecord(index);
    }

    public static boolean changeStream(int index, int quality) {
        return Jni.changeStream(index, quality);
    }

    /** Fetches a file from the device's card to savePath; the end is reported as what 166. */
    public static void startRemoteDownload(int index, byte[] remotePath, String savePath) {
        // remotePath is raw bytes; JVRemotePlayBackActivity produces them with String.getBytes(),
        // which uses the platform default charset.
        Jni.download(index, remotePath, savePath);
    }

    /** A new search session drops the answers still pending from an earlier one. */
    public static void startSearchLan(String param) {
        Jni.stopSearch();
    }

    public static void stopSearchLan() {
        Jni.stopSearch();
    }

    public static void searchLanDev() {
        Jni.search();
    }

    public static void searchAllLanDev() {
        Jni.search();
    }

    public static void oldSendSoundWave(String payload, int count) {
        Jni.soundWave(payload, false);
    }

    public static void newSendSoundWave(String payload, int count) {
        Jni.soundWave(payload, true);
    }

    public static void initElian() {
        Jni.setElian(true);
    }

    public static void stopElian() {
        Jni.setElian(false);
    }

    public static void sendElian(String ssid, String pwd, byte authMode) {
        Jni.sendElian(ssid, pwd, authMode);
    }
}
