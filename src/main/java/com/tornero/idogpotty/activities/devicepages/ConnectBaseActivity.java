/*
 * Builds a Device and one Channel from intent extras, opens a native connection for that channel
 * on a new SurfaceView, and sends and receives pass-through command frames over it. connect() uses
 * the channel that initSettings creates, so initSettings has to run first. onNotify posts each
 * native event to handler, and onHandler receives it there. Connect results update the channel's
 * connected, connecting and paused flags and then either call onConnected or show a reconnect
 * dialog. Subclasses send payloads with sendCMD and get replies by overriding uartCallback, which
 * handleTextData calls. isDoDisconnect and isActivityRunning decide whether the failure dialog
 * appears.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.Jni;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;
import com.dratelor.bean.Channel;
import com.dratelor.bean.Device;

//断开设备连接使用:JniUtil.disconnectChannel(channelIndex);
@SuppressLint("Registered")
public class ConnectBaseActivity extends BaseActivity {

    private static final String TAG = "ConnectBaseActivity";

    protected Device device;
    protected Channel channel;
    protected String devNum;
    /**
     * Copied from channel.getIndex() in initSettings and used by disconnect.
     */
    protected int channelIndex;

    protected boolean isApConnect;
    /**
     * Set when the channel is closed on purpose or the progress dialog is cancelled, so that later
     * failure events do not pop the reconnect dialog; connect() clears it.
     */
    private boolean isDoDisconnect;
    /**
     * True only between onResume and onPause; onDisConnected shows its dialog only while this is
     * set.
     */
    private boolean isActivityRunning;

    protected SurfaceView playSurface = null;// 视频播放控件
    protected SurfaceHolder surfaceHolder;   // 视频播放Holder
    private CustomDialog dialog = null;

    static final int RC_EX_COMTRANS = 0x12;

    private static final int EX_COMTRANS_SEND = 0x26;
    /**
     * The extend_type value that handleTextData treats as a reply and hands to uartCallback.
     */
    protected static final int EX_COMTRANS_RESV = 0x27;


    /**
     * Sends only on a connected channel and only when the command has a non-zero, even length:
     * "A1B2" goes out, "A1B" is dropped without notice. The characters are sent as the bytes
     * getBytes() returns, so "A1B2" becomes four bytes, not two hex-decoded values.
     */
    public void sendCMD(String command) {
        if (channel != null && channel.isConnected() && !TextUtils.isEmpty(command)
                && command.length() > 0 && command.length() % 2 == 0) {
            byte[] cmd = command.getBytes();
            Jni.sendSuperBytes(channel.getIndex(),
                    (byte) 0x51,
                    true,
                    RC_EX_COMTRANS,
                    EX_COMTRANS_SEND,
                    0,
                    0,
                    cmd.length,
                    cmd,
                    cmd.length);
        }
    }

    /**
     * Unlike the String overload, this has no even-length rule; cmd must not be null because its
     * length is read.
     */
    public void sendCMD(byte[] cmd) {
        if (channel != null && channel.isConnected() && cmd.length > 0) {
            Jni.sendSuperBytes(channel.getIndex(),
                    (byte) 0x51,
                    true,
                    RC_EX_COMTRANS,
                    EX_COMTRANS_SEND,
                    0,
                    0,
                    cmd.length,
                    cmd,
                    cmd.length);
        }
    }

    @Override
    protected void initSettings() {
        isApConnect = getIntent().getBooleanExtra("isApConnect", false);

        String ip = getIntent().getStringExtra("ip");
        // port, devChannelCount and connectChannel arrive as strings and must be numeric;
        // DevAddMethodsPage passes "9101", "1" and "1".
        int port = Integer.parseInt(getIntent().getStringExtra("port"));

        this.devNum = getIntent().getStringExtra("devNum");
        String devUser = getIntent().getStringExtra("devUser");
        String devPwd = getIntent().getStringExtra("devPwd");
        int devChannelCount = Integer.parseInt(getIntent().getStringExtra("devChannelCount"));

        int connectChannel = Integer.parseInt(getIntent().getStringExtra("connectChannel"));

        String group = "";
        int num = -1;
        // Splits the device number, e.g. "H123" gives group "H" and num 123; with a null or empty
        // devNum, group stays "" and num stays -1.
        if (devNum != null && !devNum.equalsIgnoreCase("")) {

            group = getGroup(devNum);
            num = getYST(devNum);
        }

        device = new Device(ip, port, group, num, devUser, devPwd, false, devChannelCount);
        // connectChannel counts from 1, so "1" picks list index 0.
        channel = device.getChannelList().get(connectChannel - 1);
        channelIndex = channel.getIndex();

    }

    /**
     * Each call makes a new SurfaceView. Nothing starts unless the channel exists and is not
     * connected. The outcome arrives later through onNotify as a 161 event in onHandler.
     */
    protected void connect() {
        isDoDisconnect = false;

        playSurface = new SurfaceView(this);
        surfaceHolder = playSurface.getHolder();

        if (channel != null && !channel.isConnected()) {
            channel.setConnecting(true);
            this.showConnectProgress();
            JniUtil.connectDevice(
                    channel,
                    surfaceHolder.getSurface(),
                    "",
                    isApConnect);
        }
    }

    // group为设备号中的字母部分
    public static String getGroup(String devNum) {
        // Keeps the letters in their order, e.g. "AB12C3" gives "ABC".
        StringBuffer yst = new StringBuffer();
        if (!"".equalsIgnoreCase(devNum)) {
            for (int i = 0; i < devNum.length(); i++) {
                if (Character.isLetter(devNum.charAt(i))) {
                    yst = yst.append(devNum.charAt(i));
                }
            }
        }
        return yst.toString();
    }

    // no为设备号中的数字部分
    public static int getYST(String devNum) {
        // Joins all the digits, e.g. "AB12C3" gives 123; with no digits it returns 0; a digit run
        // beyond int range makes parseInt throw.
        int yst = 0;
        StringBuffer ysb = new StringBuffer();
        if (!"".equalsIgnoreCase(devNum)) {
            for (int i = 0; i < devNum.length(); i++) {
                if (Character.isDigit(devNum.charAt(i))) {
                    ysb = ysb.append(devNum.charAt(i));
                }
            }
        }
        if ("".equalsIgnoreCase(ysb.toString())) {
            yst = 0;
        } else {
            yst = Integer.parseInt(ysb.toString());
        }
        return yst;
    }

    protected void disconnect() {
        // Set before the native disconnect, so a failure event it causes does not show the
        // reconnect dialog.
        isDoDisconnect = true;

        channel.setConnected(false);
        JniUtil.disconnectChannel(channelIndex);
    }

    @Override
    protected void initUi() {

        connect();
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

        switch (what) {
            case 161:
                // Every 161 result clears the progress dialog and the connecting flag. arg2 1
                // marks success; 2, 4, 5, 6, 7 and 8 share one failure path; any other arg2 leaves
                // the connected flags unchanged.
                dismissProgress();

                channel.setConnecting(false);

                switch (arg2) {
                    case 5:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);

                        break;
                    case 2:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);

                        break;
                    case 7:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);
                        break;
                    case 4:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);
                        break;
                    case 8:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);
                        break;
                    case 6:
                        onDisConnected(getString(R.string.connect_failed));
                        channel.setConnected(false);
                        channel.setPaused(true);
                        break;
                    case 1:
                        ToastUtil.showShortToast(this, R.string.connect_ok);
                        channel.setConnected(true);

                        // Runs after the channel is marked connected, so subclass code can send at
                        // once.
                        onConnected();
                        break;
                }

                break;

            case 162:
                // obj holds JSON. device_type and is_jfh are stored on the parent device, and type
                // 4 also requests text chat for channel arg1.
                JSONObject jobj = JSON.parseObject(obj.toString());
                int type = jobj.getIntValue("device_type");
                channel.getParent().setDeviceType(type);
                channel.getParent().setJFH(jobj.getBoolean("is_jfh"));

                if (type == 4) {
                    JniUtil.requestTextChat(arg1);
                }
                break;
            case 165:
                // arg2 81 carries device data that is parsed by handleTextData; arg2 82 triggers a
                // stream-data request for channel arg1.
                switch (arg2) {
                    case 81:
                        // 设备端数据,根据上层协议进行相关解析处理
                        String allStr = obj.toString();
                        handleTextData(what, arg1, arg2, obj, allStr);
                        break;
                    case 82:
                        JniUtil.requestStreamData(arg1);
                        break;
                }
                break;
            case 169:
                channel.setConnected(true);
                channel.setPaused(false);
                channel.setConnecting(false);
                break;
        }
    }

    /**
     * Only frames whose flag is 0 and whose extend_type equals EX_COMTRANS_RESV reach
     * uartCallback; all others are ignored.
     */
    protected void handleTextData(int what, int arg1, int arg2, Object obj, String allStr) {

        JSONObject dataObj = JSON.parseObject(allStr);

        int flag = dataObj.getIntValue("flag");
        switch (flag) {

            case 0:
                int commandType = dataObj.getIntValue("extend_type");

                if (commandType == EX_COMTRANS_RESV) {
                    uartCallback(dataObj);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Empty hook for subclasses that want the parsed reply frames.
     */
    protected void uartCallback(JSONObject dataObj) {

    }


    protected void showConnectProgress() {

        this.showProgress(this.getString(R.string.connecting), true);
    }

    protected void onConnected() {

    }

    /**
     * The dialog is built once and reused, so the message from the first call stays for all later
     * calls. Confirm reconnects only if the channel is still down.
     */
    protected void onDisConnected(String msg) {
        if (null == dialog) {
            dialog = new CustomDialog(this, 0);
            dialog.setContentText(msg)
                    .setConfirmText(R.string.do_reconnect)
                    .setCancelText(getResources().getString(android.R.string.cancel))
                    .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                        @Override
                        public void onClick(CustomDialog customDialog) {

                            // Reconnects unless the channel came back in the meantime.
                            if (!channel.isConnected()) {
                                connect();
                            }
                        }
                    });
        }

        if ((!isDoDisconnect) & isActivityRunning) {
            dialog.show();
        }
    }

    @Override
    protected void onProgressDialogCanceled() {

        // Cancelling the connect progress counts as leaving on purpose, so a later failure does
        // not show the dialog until connect() runs again.
        isDoDisconnect = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActivityRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActivityRunning = true;
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

        this.disconnect();
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        // Posts the event to handler, so onHandler runs on the handler's thread and not on the
        // thread of the caller.
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }
}
