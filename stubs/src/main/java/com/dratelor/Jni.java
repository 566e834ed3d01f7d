/*
 * Stand-in for the camera vendor's native SDK (com.dratelor.Jni): a plain Java device, not the real library.
 * No video, audio or network: nine fixed devices H20190001..H20190009 (H20190009 is the unit being set up,
 * reached by an AP connect and hearing the Wi-Fi payloads) keep the state the app's pages read and change.
 * Answers go to MainApplication.onJniNotify(what, channel index, status, text) on the main looper; snapshots,
 * records and downloads write small placeholder files where they are asked for.
 */
package com.dratelor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dratelor.base.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Jni {

    private static final int CONNECT = 0xA1, DEVICE_INFO = 0xA2, VOICE_CALL = 0xA4, TEXT_DATA = 0xA5,
            DOWNLOAD = 0xA6, SEARCH = 0xA8, PLAYING = 0xA9;
    private static final int TEXT = 0x51, TEXT_CHAT = 0x52, DONE = 0x22, FAILED = 0x23;

    /** The unit being set up: reached by an AP connect, it receives the Wi-Fi payloads. */
    public static final String AP_ID = "H20190009";

    /** Milliseconds between the "cleaning" and "done" answers to a clean frame. */
    public static int cleanMillis = 2000;

    public static class Dev {
        public final String id;
        public final String ip;
        public final int port = 9101;
        public int pads = 10;
        public boolean bound;
        public int cleanCount;
        public int cleanings;
        public String mcuVersion = "1.0";
        public String wifi;
        public String wifiVia;
        public int frames;
        public byte[] image;
        private int imageBytes;

        Dev(String id, String ip) {
            this.id = id;
            this.ip = ip;
        }
    }

    private static final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
    private static final Map<Integer, Dev> channels = new HashMap<Integer, Dev>();
    private static final Map<Integer, String> records = new HashMap<Integer, String>();
    private static final Map<Integer, Boolean> audio = new HashMap<Integer, Boolean>();
    private static final Map<Integer, Boolean> talking = new HashMap<Integer, Boolean>();
    private static final Map<Integer, Integer> quality = new HashMap<Integer, Integer>();
    private static final Object SEARCH_TOKEN = new Object();
    private static boolean elian;
    private static Handler handler;

    static {
        for (int i = 1; i <= 8; i++) {
            devices.put("H2019000" + i, new Dev("H2019000" + i, "192.168.1.10" + i));
        }
        devices.put(AP_ID, new Dev(AP_ID, "10.10.0.1"));
    }

    public static synchronized Dev device(String id) {
        return devices.get(id);
    }

    public static synchronized String connectedId(int ch) {
        Dev dev = channels.get(ch);
        return dev == null ? null : dev.id;
    }

    public static synchronized boolean isAudioOn(int ch) {
        return Boolean.TRUE.equals(audio.get(ch));
    }

    public static synchronized boolean isTalking(int ch) {
        return Boolean.TRUE.equals(talking.get(ch));
    }

    public static synchronized int streamQuality(int ch) {
        Integer q = quality.get(ch);
        return q == null ? 3 : q;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    /** A device by cloud number (group + ystNo), else by LAN ip, else the AP unit for an AP connect. */
    public static synchronized boolean connect(int ch, String ip, int port, String group, int ystNo,
                                               String user, String pwd, boolean isAp) {
        Dev dev = null;
        if (ystNo > 0) {
            dev = devices.get(group + ystNo);
        } else if (isAp) {
            dev = devices.get(AP_ID);
        } else {
            for (Dev d : devices.values()) {
                if (d.ip.equals(ip) && d.port == port) {
                    dev = d;
                }
            }
        }
        if (dev == null) {
            post(CONNECT, ch, 2, null, 0);
            return false;
        }
        channels.put(ch, dev);
        quality.put(ch, 3);
        post(CONNECT, ch, 1, null, 0);
        post(DEVICE_INFO, ch, 0, "{\"device_type\":4,\"is_jfh\":true,\"audio_bit\":16}", 0);
        post(PLAYING, ch, 0, null, 0);
        return true;
    }

    public static synchronized void disconnect(int ch) {
        channels.remove(ch);
        records.remove(ch);
        audio.remove(ch);
        talking.remove(ch);
    }

    public static synchronized boolean resume(int ch) {
        if (!channels.containsKey(ch)) {
            return false;
        }
        post(PLAYING, ch, 0, null, 0);
        return true;
    }

    public static synchronized void requestTextChat(int ch) {
        if (channels.containsKey(ch)) {
            post(TEXT_DATA, ch, TEXT_CHAT, null, 0);
        }
    }

    public static synchronized void requestStreamData(int ch) {
        if (channels.containsKey(ch)) {
            JSONObject json = new JSONObject();
            json.put("flag", 3);
            json.put("extend_type", 0);
            json.put("msg", "MobileQuality=" + quality.get(ch) + ";bSntp=1;RecFileLength=600;bRecEnable=1;"
                    + "bAlarmEnable=1;bMDEnable=1;nMDSensitivity=50;");
            post(TEXT_DATA, ch, TEXT, json.toJSONString(), 0);
        }
    }

    public static synchronized boolean changeStream(int ch, int q) {
        if (!channels.containsKey(ch)) {
            return false;
        }
        quality.put(ch, q);
        return true;
    }

    public static synchronized void setAudio(int ch, boolean on) {
        audio.put(ch, on && channels.containsKey(ch));
    }

    public static synchronized void setTalking(int ch, boolean on) {
        talking.put(ch, on && channels.containsKey(ch));
    }

    public static synchronized void voiceCall(int ch, boolean on) {
        if (channels.containsKey(ch)) {
            post(VOICE_CALL, ch, on ? 0x42 : 0x43, null, 0);
        }
    }

    public static synchronized boolean screenshot(int ch, String path, int q) {
        return channels.containsKey(ch) && writePicture(path, q);
    }

    public static synchronized boolean startRecord(int ch, String path) {
        if (!channels.containsKey(ch) || !writeVideo(path)) {
            return false;
        }
        records.put(ch, path);
        return true;
    }

    public static synchronized void stopRecord(int ch) {
        records.remove(ch);
    }

    public static synchronized boolean isRecording(int ch) {
        return records.containsKey(ch);
    }

    /** Copies a file of the device's card to savePath: a picture for an image name, else a clip. */
    public static synchronized void download(int ch, byte[] remotePath, String savePath) {
        String lower = savePath == null ? "" : savePath.toLowerCase();
        boolean ok = channels.containsKey(ch) && remotePath != null && remotePath.length > 0
                && (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                ? writePicture(savePath, 90) : writeVideo(savePath));
        post(DOWNLOAD, ch, ok ? DONE : FAILED, null, 0);
    }

    /** One answer per LAN device, after one from a unit without a number; the last has timeout 1. */
    public static synchronized void search() {
        List<Dev> found = new ArrayList<Dev>();
        for (Dev d : devices.values()) {
            if (!d.id.equals(AP_ID) || d.wifi != null) {
                found.add(d);
            }
        }
        post(SEARCH, 0, 0, searchResult("", 0, "192.168.1.100", 0), 0);
        for (int i = 0; i < found.size(); i++) {
            Dev d = found.get(i);
            post(SEARCH, 0, 0, searchResult("H", Integer.parseInt(d.id.substring(1)), d.ip,
                    i == found.size() - 1 ? 1 : 0), 0);
        }
    }

    public static synchronized void stopSearch() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(SEARCH_TOKEN);
        }
    }

    private static String searchResult(String gid, int no, String ip, int timeout) {
        JSONObject json = new JSONObject();
        json.put("gid", gid);
        json.put("no", no);
        json.put("ip", ip);
        json.put("port", 9101);
        json.put("count", 1);
        json.put("timeout", timeout);
        return json.toJSONString();
    }

    /** Wi-Fi credentials played as sound: heard by the unit being set up. */
    public static synchronized void soundWave(String payload, boolean newWay) {
        setWifi(payload, newWay ? "sound-new" : "sound-old");
    }

    public static synchronized void setElian(boolean on) {
        elian = on;
    }

    public static synchronized void sendElian(String ssid, String pwd, byte authMode) {
        if (elian) {
            setWifi(ssid + ";" + pwd + ";", "elian");
        }
    }

    private static void setWifi(String payload, String via) {
        Dev dev = devices.get(AP_ID);
        dev.wifi = payload;
        dev.wifiVia = via;
    }

    public static synchronized boolean sendString(int ch, byte type, boolean isExtend, int packetType,
                                                  int extendType, String text) {
        Dev dev = channels.get(ch);
        if (dev == null) {
            return false;
        }
        if (extendType == 11) {
            dev.wifi = text;
            dev.wifiVia = "ap";
        }
        return true;
    }

    /** A serial frame AA cmd len payload 55 for the MCU; each is answered with an FE ... FF frame. */
    public static synchronized boolean sendSuperBytes(int ch, byte type, boolean isExtend, int packetType,
                                                      int extendType, int a, int b, int len, byte[] data,
                                                      int dataLen) {
        final Dev dev = channels.get(ch);
        if (dev == null || data == null || dataLen < 4 || (data[0] & 0xff) != 0xAA
                || (data[dataLen - 1] & 0xff) != 0x55 || (data[2] & 0xff) + 4 != dataLen) {
            return false;
        }
        dev.frames++;
        int n = data[2] & 0xff;
        int p0 = n > 0 ? data[3] & 0xff : 0;
        switch (data[1] & 0xff) {
            case 0x01:
                if (dev.pads <= 0) {
                    reply(ch, 0x01, 2);
                } else {
                    reply(ch, 0x01, 0);
                    post(TEXT_DATA, ch, TEXT, null, cleanMillis, dev);
                }
                break;
            case 0x02:
                dev.pads = p0;
                reply(ch, 0x02, p0);
                break;
            case 0x03:
                dev.cleanCount = n > 1 ? data[4] & 0xff : 0;
                reply(ch, 0x03, 1);
                break;
            case 0x04:
                dev.bound = p0 == 1;
                reply(ch, 0x04, p0);
                break;
            case 0x06:
                byte[] text = dev.mcuVersion.getBytes();
                int[] payload = new int[text.length + 1];
                for (int i = 0; i < text.length; i++) {
                    payload[i] = text[i] & 0xff;
                }
                reply(ch, 0x06, payload);
                break;
            case 0x07:
                dev.pads = 10;
                dev.bound = false;
                dev.cleanCount = 0;
                reply(ch, 0x07, 1);
                break;
            case 0x30:
                reply(ch, 0x30, 1);
                break;
            case 0x32:
                dev.image = null;
                reply(ch, 0x31, 1);
                break;
            case 0x33:
                dev.image = new byte[(p0 << 16) | ((data[4] & 0xff) << 8) | (data[5] & 0xff)];
                dev.imageBytes = 0;
                reply(ch, 0x31, 3);
                break;
            case 0x34:
                reply(ch, 0x31, block(dev, data, n) ? 4 : 5);
                break;
            case 0x35:
                boolean whole = dev.image != null && dev.imageBytes == dev.image.length;
                if (whole) {
                    dev.mcuVersion = "1.1";
                }
                reply(ch, 0x31, whole ? 6 : 7);
                break;
            case 0x50:
                reply(ch, 0x55, 1);
                break;
            default:
                break;
        }
        return true;
    }

    /** An upgrade block: part (2 bytes), payload XORed with the image length, checksum of bytes 3..n+1. */
    private static boolean block(Dev dev, byte[] data, int n) {
        if (dev.image == null || n < 3) {
            return false;
        }
        int sum = 0;
        for (int i = 3; i < n + 2; i++) {
            sum += data[i];
        }
        int part = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
        int size = n - 3;
        if ((byte) sum != data[n + 2] || part * 128 + size > dev.image.length) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            dev.image[part * 128 + i] = (byte) (data[5 + i] ^ (byte) dev.image.length);
        }
        dev.imageBytes = Math.max(dev.imageBytes, part * 128 + size);
        return true;
    }

    /** FE, length, 0, BB, type, payload length, payload, XOR of [2 .. last payload byte], FF. */
    private static void reply(int ch, int type, int... payload) {
        int n = payload.length;
        int[] frame = new int[n + 8];
        frame[0] = 0xFE;
        frame[1] = n + 4;
        frame[3] = 0xBB;
        frame[4] = type;
        frame[5] = n;
        System.arraycopy(payload, 0, frame, 6, n);
        int xor = 0;
        for (int i = 2; i < n + 6; i++) {
            xor ^= frame[i];
        }
        frame[n + 6] = xor;
        frame[n + 7] = 0xFF;
        StringBuilder msg = new StringBuilder();
        for (int value : frame) {
            msg.append(msg.length() == 0 ? "" : "-").append(value);
        }
        post(TEXT_DATA, ch, TEXT, serial(msg.toString()), 0);
    }

    private static String serial(String msg) {
        JSONObject json = new JSONObject();
        json.put("flag", 0);
        json.put("extend_type", 39);
        json.put("msg", msg);
        return json.toJSONString();
    }

    private static void post(int what, int ch, int status, String obj, long delay) {
        post(what, ch, status, obj, delay, null);
    }

    /** With cleaning set, the answer is the end of that device's clean, if it is still on the channel. */
    private static void post(final int what, final int ch, final int status, final String obj, long delay,
                             final Dev cleaning) {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (cleaning != null) {
                    synchronized (Jni.class) {
                        if (channels.get(ch) != cleaning) {
                            return;
                        }
                        cleaning.pads--;
                        cleaning.cleanings++;
                        reply(ch, 0x01, 1);
                    }
                } else if (MainApplication.getInstance() != null) {
                    MainApplication.getInstance().onJniNotify(what, ch, status, obj);
                }
            }
        }, what == SEARCH ? SEARCH_TOKEN : null, android.os.SystemClock.uptimeMillis() + delay);
    }

    private static boolean writePicture(String path, int q) {
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3a6ea5);
        OutputStream out = null;
        try {
            out = open(path);
            return bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, q, out);
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    /** The first box of an MP4 file only: a placeholder clip. */
    private static boolean writeVideo(String path) {
        OutputStream out = null;
        try {
            out = open(path);
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '2'});
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    private static OutputStream open(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return new FileOutputStream(file);
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
