/*
 * Device settings screen that drives a connected potty device over a command channel and also
 * talks to a REST backend. On create it loads the auto-clean presets, the push flag and the
 * version strings from the server. Once the device link is up it pushes the stored clean count
 * and, for a first-time admin, a bind command. Most actions send a device command first; the
 * device's reply, delivered to onSubscriptionEventReceived, then triggers the matching server call
 * (clean count, bind, factory reset). It also runs an MCU firmware upgrade by downloading and
 * checking an image file and feeding it to the device block by block, one block per device reply,
 * and it starts 3518E upgrades by sending the device a download URL with four check bytes.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.AutoSettingBean;
import com.tornero.idogpotty.domain.VersionBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ComDataHelper;
import com.tornero.idogpotty.utils.Md5Utils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIStatusBarHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.SwitchButton;
import com.dratelor.AppConsts;
import com.xiaowei.core.rx.RxBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * devNum, handler, pDialog, sendCMD, showProgress, dismissProgress and disconnect are used here
 * but not declared in this class, so they come from ConnectBaseActivity or the implemented
 * interface. Device replies reach this page twice: as raw strings in uartCallback, and as typed
 * DataBeanEvents in onSubscriptionEventReceived.
 */
public class DevSettingPage extends ConnectBaseActivity implements View.OnClickListener, TransformDataWithDevice {

    public static final String TAG = "idogpotty";
    /**
     * Rebuilt on every call to showCustomOptionPicker. The picker's own submit button reads it
     * back through this field, so it must be assigned before the picker is shown.
     */
    private OptionsPickerView mOptionsPickerView;
    // 开关按钮
    private SwitchButton mSwitchButton, mSbAI, mBb_switch;
    // 清洁类型
    private RadioGroup mRadioGroup;
    /**
     * Index i pairs with autoSettingBeans.get(i): 0 often, 1 expensive, 2 cheap, 3 custom. The
     * click handlers and deal() depend on this fixed order.
     */
    private RadioButton[] mRadioButtons = new RadioButton[4];
    /**
     * Picker choices "1" to "10", filled in initSettings. A picker index n stands for a clean
     * count of n + 1.
     */
    private ArrayList<String> cardItem = new ArrayList<>();

    /**
     * Both values are read from the launching Intent and default to 0. isAdmin == 1 enables the
     * first-connect bind in onConnected.
     */
    private int share_notice;
    private int isAdmin;
    private ComDataHelper mComDataHelper;

    // 升级状态
    public static final int NOT_START = 0;
    public static final int STARTED = 1;
    public static final int FINISH = 2;

    /**
     * Moves to STARTED on the device's start-upgrade reply and to FINISH on UPDATE_END. An
     * UPDATE_END_ERROR sets it back to STARTED.
     */
    private int state = NOT_START;
    /**
     * MCU upgrade transfer state. datas holds the whole image file, datalen counts the bytes the
     * device has acknowledged, part is the index of the next block, and senddatalen is the size of
     * the last block sent. datalen and part move forward only on BLOCK_OK, so a BLOCK_ERROR
     * resends the same block.
     */
    byte[] datas;
    int datalen = 0;
    int part = 0;
    int senddatalen = 0;

    /**
     * Status in the second data byte of a MSG_UPGRADE_STEP_SECOND (1006) event.
     */
    public static final byte MCUUPDATE_STATUS_READY_FILESIZE = 1;
    public static final byte MCUUPDATE_STATUS_FILESIZE_ERROR = 2;
    public static final byte MCUUPDATE_STATUS_READY_FILEBLOCK = 3;
    public static final byte MCUUPDATE_STATUS_BLOCK_OK = 4;
    public static final byte MCUUPDATE_STATUS_BLOCK_ERROR = 5;
    public static final byte MCUUPDATE_STATUS_UPDATE_END = 6;
    public static final byte MCUUPDATE_STATUS_UPDATE_END_ERROR = 7;

    /**
     * Clean count as a decimal string, parsed with Integer.valueOf before each send; "0" means
     * auto-clean off. Click handlers and the picker set it, and devAutoCleanSet reports it to the
     * server once the device acknowledges.
     */
    private String setCount = "0";
    private ArrayList<AutoSettingBean> autoSettingBeans = new ArrayList<>();
    /**
     * Stays -1 until deal() runs; onConnected only pushes a count after that. deal sets it to 0
     * when auto-clean is off, otherwise to the count of the preset whose isDefault is 1.
     */
    private int count = -1;
    /**
     * True until the first clean-count command this page sends itself. The first
     * MSG_CLEAN_FREQUENCY reply, which answers the count pushed on connect, is swallowed without a
     * server update or toast while this is true.
     */
    private boolean initCount = true;
    /**
     * Mirrors the server's isStartup flag from deal(). The switch handlers toggle it, and
     * devAutoCleanSet uses it to set the switch after a successful save.
     */
    private boolean isStartup;
    private boolean isStartAI;
    private String isPush;
    /**
     * Set when a 3518E upgrade command is sent; the next disconnect is reported as upgrade
     * complete and clears it.
     */
    private boolean isUpgrade3518E;

    /**
     * ver_mcu and ver_3518 feed the combined tv_device_version text. Each writer fills it as
     * Mmcu<mcu>, E3518e<3518> or Mmcu<mcu>/E3518e<3518>, depending on which parts are non-empty.
     */
    private String ver_mcu;
    private String ver_3518;
    /**
     * newversion_3518, url_3518 and checkCode_3518 come from get3518eVersion and are used when the
     * version row is tapped.
     */
    private String newversion_3518;
    private String url_3518;
    private String checkCode_3518;
    private ImageView iv_new;
    private TextView tv_version2;
    /**
     * Set from isUpdateEquipment codes "01"/"04" (true) or "02" (false). With false, tapping the
     * version row only shows a no-new-version toast.
     */
    private boolean isUpgradeNeed;

    @Override
    protected void initSettings() {
        super.initSettings();
        share_notice = this.getIntent().getIntExtra("share_notice", 0);
        isAdmin = this.getIntent().getIntExtra("isAdmin", 0);
        // Fills cardItem with "1" through "10"; i runs from 1 to 10 inclusive.
        for (int i = 1; i < 11; i++) {
            cardItem.add("" + i);
        }
        mComDataHelper = ComDataHelper.getInstance();
    }

    @Override
    protected void initUi() {
        super.initUi();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_dev_setting);

        // The light status bar and toolbar title are set before any view lookups. The title
        // TextView gets the text and the Activity title is blanked.
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_config);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iv_new = (ImageView) findViewById(R.id.iv_new);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version2 = (TextView) findViewById(R.id.tv_version2);
        tv_device_version = (TextView) findViewById(R.id.tv_device_version);
        btnUnbind = (Button) findViewById(R.id.btn_unbind);
        btn_reset = (Button) findViewById(R.id.btn_reset);
        RelativeLayout bt_upgrade = (RelativeLayout) findViewById(R.id.layout_3518E_upgrade);
        layout_version = (RelativeLayout) findViewById(R.id.layout_version);
        RelativeLayout layout_firmware_upgrade = (RelativeLayout) findViewById(R.id.layout_firmware_upgrade);

        mRadioGroup = (RadioGroup) findViewById(R.id.set_clean);
        mRadioButtons[0] = (RadioButton) findViewById(R.id.set_clean_often);
        mRadioButtons[1] = (RadioButton) findViewById(R.id.set_clean_expen);
        mRadioButtons[2] = (RadioButton) findViewById(R.id.set_clean_cheap);
        mRadioButtons[3] = (RadioButton) findViewById(R.id.set_clean_custom);
        mSwitchButton = (SwitchButton) findViewById(R.id.switchButton);
        mSbAI = (SwitchButton) findViewById(R.id.sb_AI);
        mBb_switch = (SwitchButton) findViewById(R.id.bb_switch);

        layout_firmware_upgrade.setOnClickListener(this);
        layout_version.setOnClickListener(this);
        // Every checked change on the auto-clean switch runs bbSwitch, which flips isStartup
        // itself rather than reading isChecked.
        mBb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged " + buttonView.isPressed());
                bbSwitch();
            }
        });
        // The push switch maps its checked state straight to an "open" or "close" server action.
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 开启推送
                    setPushSwitch("open");
                } else {
                    // 关闭推送
                    setPushSwitch("close");
                }
            }
        });
        // The AI switch is forced back off, with no event, and shows a coming-soon toast whatever
        // the user picks.
        mSbAI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 还未开放
                mSbAI.setCheckedNoEvent(false);
                ToastUtil.showShortToastByString(DevSettingPage.this, "即将开放");
            }
        });
        btnUnbind.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        bt_upgrade.setOnClickListener(this);
        mRadioButtons[0].setOnClickListener(this);
        mRadioButtons[1].setOnClickListener(this);
        mRadioButtons[2].setOnClickListener(this);
        mRadioButtons[3].setOnClickListener(this);

        // Factory reset stays disabled and half-transparent until onConnected enables it, because
        // the reset is sent to the device first.
        btn_reset.setEnabled(false);
        btn_reset.setAlpha(0.5f);

        // Three independent server calls run in parallel at startup. Their replies can come back
        // in any order, which is why each version writer re-checks which of ver_mcu and ver_3518
        // is already set.
        queryAutoCleanSettings();
        getVersion();
        isUpdateEquipment();

        setShowReset();
    }

    /**
     * Shows the reset button only when the stored user_tel equals one of two fixed account values.
     * It is never hidden here, so its layout default applies to everyone else.
     */
    private void setShowReset() {
        String account = PreferenceUtil.getInstance().getShareData("user_tel", "");
        if (account.equals("10000000000") || account.equals("10000000001")) {
            btn_reset.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void uartCallback(JSONObject dataObj) {
        // Passes the raw message string to each ComDataHelper routine in turn, then tries to read
        // a firmware version reply from it here.
        super.uartCallback(dataObj);
        String msg = dataObj.getString("msg");
        mComDataHelper.getAddLooCallback(msg);
        mComDataHelper.getCleanSetCallback(msg);
        mComDataHelper.getBindCallback(msg);
        mComDataHelper.getStartUpgrade(msg);
        mComDataHelper.iapUpdateStep(msg);
        mComDataHelper.factoryDataReset(msg);
        mComDataHelper.deviceUpgrade3518(msg);
        getFirmwareVersion(msg);
    }

    private void getFirmwareVersion(String msg) {
        // The message is converted to an int array. A version reply must have fixed values at
        // indexes 3 and 4, and buf[5] is a length field. The version text is the buf[5] - 1 bytes
        // starting at index 6. Example: buf[5] = 6 needs buf.length >= 11 and copies buf[6..10] as
        // five characters.
        int[] buf = ComDataHelper.toInteger(msg);
        if (buf.length > 5 && buf[3] == 0xBB && buf[4] == 0x06
                && buf[5] >= 1 && buf[5] + 5 <= buf.length) {
            byte[] arr = new byte[buf[5] - 1];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = (byte) buf[i + 6];
            }
            Log.d(TAG, "Version: " + new String(arr));
            tv_version.setText(new String(arr));
            ver_mcu = new String(arr);
            if (TextUtils.isEmpty(ver_3518)) {
                // If the 3518 version is not known yet, only the MCU part is shown; otherwise both
                // parts are shown together.
                tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s", ver_mcu));
            } else {
                tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s/E3518e%s", ver_mcu, ver_3518));
            }
            // Once a version has been parsed, stops mTimer if one is set.
            cancelQueFirVer();
        }
    }

    @Override
    public void onSubscriptionEventReceived(DataBeanEvent event) {
        super.onSubscriptionEventReceived(event);
        switch (event.getMsgType()) {
            case ComDataHelper.MSG_CLEAN_FREQUENCY:
                // 自动清洁设置
                if (initCount) {
                    // 如果是初始设置，不需要提示
                    initCount = false;
                    break;
                }
                int[] data = event.getMsgData();
                // data[1] == 1 is taken as the device accepting the count. Only then is the server
                // updated through devAutoCleanSet. If auto-clean is off, setCount is forced to "0"
                // first so the server records the off state.
                if (data.length > 1 && data[1] == 0x01) {
                    if (!isStartup) {
                        setCount = "0";
                    }
                    devAutoCleanSet();
                }
                break;
            case ComDataHelper.MSG_BIND:
                // 绑定
                handler.removeCallbacks(mRunnable);
                if (isBind) {
                    PreferenceUtil.getInstance().putBooleanShareData(devNum, true);
                } else {
                    PreferenceUtil.getInstance().putBooleanShareData(devNum, false);
                    deleteDev();
                }
                break;
            case ComDataHelper.MSG_START_UPGRADE:
                // Device answered the start-upgrade command. On data[1] == 1 all counters return
                // to zero and the image is loaded again from disk before sending the ready
                // command.
                state = STARTED;
                int[] data2 = event.getMsgData();
                if (data2.length > 1 && data2[1] == 0x01) {
                    Log.d(TAG, "MCU发送0x30(0x01)回应");
                    datalen = 0;
                    part = 0;
                    senddatalen = 0;
                    sendUpdateOK();
                }
                break;
            case ComDataHelper.MSG_UPGRADE_STEP_SECOND:
                int[] data3 = event.getMsgData();
                if (data3.length > 1) {
                    // Each status byte triggers the next step of the transfer: READY_FILESIZE
                    // sends the size, and READY_FILEBLOCK sends the first block.
                    if (data3[1] == MCUUPDATE_STATUS_READY_FILESIZE) {
                        Log.d(TAG, "MCU发送0x31回应FileSize Ready");
                        sendFileSize();
                    } else if (data3[1] == MCUUPDATE_STATUS_FILESIZE_ERROR) {
                        Log.d(TAG, "MCU发送0x31回应FileSize Error");
                    } else if (data3[1] == MCUUPDATE_STATUS_READY_FILEBLOCK) {
                        Log.d(TAG, "MCU发送0x31回应Block Ready");
                        sendFileData();
                    } else if (data3[1] == MCUUPDATE_STATUS_BLOCK_OK) {
                        Log.d(TAG, "MCU发送0x31回应Block OK");
                        // On BLOCK_OK the acknowledged block is counted and the next one is
                        // requested. When datalen reaches the image length, sendFileData sends
                        // nothing and the finish command goes out. Example: a 300-byte image is
                        // sent as 128 + 128 + 44 bytes; after the third OK, datalen is 300 and
                        // sendFinish runs.
                        datalen += senddatalen;
                        part += 1;
                        sendFileData();
                        if (datas != null && datalen >= datas.length) {
                            sendFinish();
                        }
                        if (pDialog != null && datas != null) {
                            // Percent uses a double divisor so the division isn't
                            // integer-truncated to 0. Example: 256 of 300 bytes gives 85.33, shown
                            // as 85%.
                            double length = datas.length;
                            int percent = (int) (datalen / length * 100);
                            pDialog.setTitleText("升级中(" + percent + "%)");
                            if (!pDialog.isShowing()) {
                                pDialog.show();
                            }
                        }
                    } else if (data3[1] == MCUUPDATE_STATUS_BLOCK_ERROR) {
                        Log.d(TAG, "MCU发送0x31回应Block Error");
                        // A failed block is resent unchanged, because datalen and part were not
                        // advanced.
                        sendFileData();
                    } else if (data3[1] == MCUUPDATE_STATUS_UPDATE_END) {
                        // After a successful end the page asks the device for its firmware
                        // version, and getFirmwareVersion then refreshes the shown version.
                        sendCMD(mComDataHelper.getFirmwareVersionCMD());
                        state = FINISH;
                        Log.d(TAG, "升级成功");
                        dismissProgress();
                        ToastUtil.showShortToastByString(this, "升级成功");
                    } else if (data3[1] == MCUUPDATE_STATUS_UPDATE_END_ERROR) {
                        Log.d(TAG, "MCU发送0x31回应UPDATE_END_ERROR");
                        // On an end error the whole transfer restarts from the ready step with
                        // counters at zero. The size and block steps then repeat as the device
                        // answers.
                        state = STARTED;
                        datalen = 0;
                        part = 0;
                        senddatalen = 0;
                        sendUpdateOK();
                    }
                }
                break;
            case ComDataHelper.MSG_FACTORY_DATA_RESET:
                // 恢复出厂设置
                handler.removeCallbacks(mRunnableReset);
                resetDevice(devNum);
                break;
            case ComDataHelper.MSG_UPGRADE_3518:
                int[] data3518 = event.getMsgData();
                if (data3518.length > 1) {
                    // Maps the 3518E upgrade result code in data[1] to a toast. Codes outside -1
                    // and 1 to 5 are ignored.
                    if (data3518[1] == -1) {
                        ToastUtil.showShortToastByString(this, "下载失败");
                    } else if (data3518[1] == 1) {
                        ToastUtil.showShortToastByString(this, "升级成功");
                    } else if (data3518[1] == 2) {
                        ToastUtil.showShortToastByString(this, "升级失败");
                    } else if (data3518[1] == 3) {
                        ToastUtil.showShortToastByString(this, "最新版本");
                    } else if (data3518[1] == 4) {
                        ToastUtil.showShortToastByString(this, "校验失败");
                    } else if (data3518[1] == 5) {
                        ToastUtil.showShortToastByString(this, "烧写失败");
                    }
                }
                break;
        }
    }

    /**
     * Set true in onConnected. It gates every action that needs the device: clean counts, AI and
     * both upgrade entries.
     */
    private boolean isConnected;
    @Override
    protected void onConnected() {
        super.onConnected();
        // Binding runs only for an admin whose device has no stored bound flag, keyed by devNum.
        // The one-second delay and isBind = true make the later MSG_BIND reply store the flag
        // instead of opening unbind.
        if (isAdmin == 1 && !PreferenceUtil.getInstance().getBooleanShareData(devNum)) {
            // 创建者并且首次连接，开启绑定
            btnUnbind.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBind = true;
                    sendCMD(mComDataHelper.buildBingStateCMD(1));
                }
            }, 1000);
        }
        // Pushes the server's default count to the device 1.5 seconds after connecting. This is
        // skipped until deal() has run (count == -1) and after the user has already sent a count
        // (initCount false).
        if (count != -1 && initCount) {
            btnUnbind.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCMD(mComDataHelper.buildCleanSetCMD(3, count));
                    Log.d(TAG, "count: " + count);
                }
            }, 1500);
        }
        btn_reset.setEnabled(true);
        btn_reset.setAlpha(1.0f);

        isConnected = true;
    }


    @Override
    protected void onDisConnected(String msg) {
        // A 3518E upgrade ends with the device dropping the link, so a disconnect while the flag
        // is set is reported as finished.
        if (isUpgrade3518E) {
            isUpgrade3518E = false;
            ToastUtil.showShortToastByString(this, "升级完成");
        }
        super.onDisConnected(msg);
    }

    /**
     * Stops and clears mTimer if set, so calling it again is harmless.
     */
    private void cancelQueFirVer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private TextView tv_device_version;
    private TextView tv_version;
    private Button btnUnbind;
    private Button btn_reset;
    private boolean isBind;
    private boolean isCustom;
    private Timer mTimer;
    private RelativeLayout layout_version;

    @Override
    public void onClick(View v) {
        // Both flags are cleared before every click. isCustom therefore stays true only for a
        // custom-preset click until the next click, and a stray bind reply after a click is
        // treated as an unbind.
        isCustom = false;
        isBind = false;
        switch (v.getId()) {
            case R.id.bb_switch:
                // Same logic as bbSwitch. Turning off sends count 0. Turning on selects preset 0
                // and sends its count, but only if all four presets loaded; otherwise isStartup
                // flips with nothing sent.
                if (isConnected) {
                    isStartup = !isStartup;
                    if (!isStartup) {
                        setCount = "0";
                        try {
                            showProgress(getResources().getString(R.string.loading), true);
                            initCount = false;
                            sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                        } catch (NumberFormatException e) {
                        }
                    } else {
                        if (autoSettingBeans.size() == 4) {
                            // 默认选择第一个
                            setCount = autoSettingBeans.get(0).getCount();
                            setAuto_setting_id = autoSettingBeans.get(0).getAuto_setting_id();
                            mRadioGroup.check(mRadioButtons[0].getId());
                            try {
                                showProgress(getResources().getString(R.string.loading), true);
                                initCount = false;
                                sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                            } catch (NumberFormatException e) {
                            }
                        }
                        if (isStartAI) {
                            setAISwitch("CLOSE");
                        }
                    }
                } else {
                    ToastUtil.showShortToast(this, R.string.disconnect);
                }
                break;
            case R.id.set_clean_often:
                // Each preset button first checks that all four presets loaded. It then records
                // the preset's server id and asks for confirmation with that preset's count.
                if (autoSettingBeans.size() == 4) {
                    AutoSettingBean bean = autoSettingBeans.get(0);
                    setAuto_setting_id = bean.getAuto_setting_id();
                    hintDialog(mRadioButtons[0], bean.getCount());
                }
                break;
            case R.id.set_clean_expen:
                if (autoSettingBeans.size() == 4) {
                    AutoSettingBean bean2 = autoSettingBeans.get(1);
                    setAuto_setting_id = bean2.getAuto_setting_id();
                    hintDialog(mRadioButtons[1], bean2.getCount());
                }
                break;
            case R.id.set_clean_cheap:
                if (autoSettingBeans.size() == 4) {
                    AutoSettingBean bean3 = autoSettingBeans.get(2);
                    setAuto_setting_id = bean3.getAuto_setting_id();
                    hintDialog(mRadioButtons[2], bean3.getCount());
                }
                break;
            case R.id.set_clean_custom:
                if (autoSettingBeans.size() == 4) {
                    // isCustom marks that a successful save should copy the picked count into
                    // preset 3 and make it the default.
                    isCustom = true;
                    AutoSettingBean bean4 = autoSettingBeans.get(3);
                    setAuto_setting_id = bean4.getAuto_setting_id();
                    showCustomOptionPicker();
                }
                break;
            case R.id.sb_AI:
                if (!isConnected) {
                    ToastUtil.showShortToast(this, R.string.disconnect);
                    return;
                }
                // Turning AI on also sends count 0 to the device and marks auto-clean off locally
                // when auto-clean was on.
                if (isStartAI) {
                    // 关闭ai功能
                    setAISwitch("CLOSE");
                } else {
                    // 启动ai功能
                    setAISwitch("OPEN");
                    if (isStartup) {
                        setCount = "0";
                        try {
                            initCount = false;
                            sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                        } catch (NumberFormatException e) {
                        }
                        // 关闭自动便便
                        isStartup = false;
                    }
                }
                break;
            case R.id.switchButton:
                if (mSwitchButton.isChecked()) {
                    // 开启推送
                    setPushSwitch("open");
                } else {
                    // 关闭推送
                    setPushSwitch("close");
                }
                break;
            case R.id.layout_firmware_upgrade:
                if (!isConnected) {
                    ToastUtil.showShortToastByString(this, "设备未连接");
                    return;
                }
                // Requires a live connection. The firmware check then compares the server version
                // with the text in tv_version.
                String s = tv_version.getText().toString();
                if (TextUtils.isEmpty(s)) {
                }
                checkUpgrade();
                break;
            case R.id.layout_3518E_upgrade:
                if (!isConnected) {
                    ToastUtil.showShortToastByString(this, "设备未连接");
                    return;
                }
                upgrade();
                break;
            case R.id.layout_version:
                // Taps with no pending update only toast. A version value of "updating" blocks a
                // second upgrade.
                if (isUpgradeNeed) {
                    if (!TextUtils.isEmpty(ver_3518) && ver_3518.equals("updating")) {
                        ToastUtil.showShortToastByString(this, "设备正在升级3518E");
                    } else {
                        double v_3518;
                        try {
                            // ver_3518 must parse as a number. A null or non-numeric value, such
                            // as a failed load, shows a busy toast and stops.
                            v_3518 = Double.parseDouble(ver_3518);
                        } catch (NumberFormatException | NullPointerException e) {
                            ToastUtil.showShortToastByString(this, "服务器繁忙,请稍后再试");
                            break;
                        }
                        // Versions up to 3.12 are upgraded by sending the device the stored URL
                        // and check bytes; newer ones go through the server's
                        // equipmentUpdateControl.
                        if (!TextUtils.isEmpty(ver_3518) && v_3518 <= 3.12) {
                            // checkCode must be at least 10 characters. Characters 2 to 9 are read
                            // as four hex pairs and the first two are skipped. Example:
                            // "XX1A2B3C4D" gives 0x1A, 0x2B, 0x3C and 0x4D. A pair above 7F wraps
                            // in the byte cast, so "FF" becomes -1.
                            if (TextUtils.isEmpty(checkCode_3518) || checkCode_3518.length() < 10) {
                                ToastUtil.showShortToastByString(this, "服务器繁忙,请稍后再试");
                                return;
                            }
                            String hex1 = checkCode_3518.substring(2, 4);
                            String hex2 = checkCode_3518.substring(4, 6);
                            String hex3 = checkCode_3518.substring(6, 8);
                            String hex4 = checkCode_3518.substring(8, 10);

                            final byte check1 = (byte)Integer.parseInt(hex1, 16);
                            final byte check2 = (byte) Integer.parseInt(hex2, 16);
                            final byte check3 = (byte) Integer.parseInt(hex3, 16);
                            final byte check4 = (byte) Integer.parseInt(hex4, 16);
                            new CustomDialog(DevSettingPage.this)
                                    .setTitleText("3518E更新")
                                    .setContentText("发现新版本Ver" + newversion_3518)
                                    .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                        @Override
                                        public void onClick(CustomDialog customDialog) {
                                            showProgress("升级中", false);
                                            isUpgrade3518E = true;
                                            sendCMD(mComDataHelper.upgrade3518CMD(url_3518.getBytes(), check1, check2, check3, check4));
                                        }
                                    })
                                    .setConfirmText("升级")
                                    .setCancelText("取消")
                                    .show();
                        } else {
                            new CustomDialog(DevSettingPage.this)
                                    .setTitleText(R.string.device_upgrade_hint)
                                    .setContentText(getString(R.string.device_upgrage_warn))
                                    .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                        @Override
                                        public void onClick(CustomDialog customDialog) {
                                            equipmentUpdateControl();
                                        }
                                    })
                                    .setConfirmText(R.string.sure)
                                    .setCancelText(R.string.cancel)
                                    .show();
                        }
                    }
                } else {
                    ToastUtil.showShortToastByString(this, getString(R.string.no_new_version));
                }
                break;
            case R.id.btn_unbind:
                // 解除绑定
                deleteDev();
                break;
            case R.id.btn_reset:
                // 恢复出厂设置
                resetDev();
                break;
        }
    }

    private void sbAI() {
    }

    /**
     * Called from the auto-clean switch listener. It flips isStartup first and then sends the
     * matching count, so the flag changes even when no command can be sent.
     */
    private void bbSwitch() {
        if (isConnected) {
            isStartup = !isStartup;
            // Switching off always sends count 0 and clears initCount, so the device reply goes on
            // to the server.
            if (!isStartup) {
                setCount = "0";
                try {
                    showProgress(getResources().getString(R.string.loading), true);
                    initCount = false;
                    sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                } catch (NumberFormatException e) {
                }
            } else {
                // Switching on uses preset 0 as the default and checks its radio button. If the
                // four presets never loaded, no command is sent.
                if (autoSettingBeans.size() == 4) {
                    // 默认选择第一个
                    setCount = autoSettingBeans.get(0).getCount();
                    setAuto_setting_id = autoSettingBeans.get(0).getAuto_setting_id();
                    mRadioGroup.check(mRadioButtons[0].getId());
                    try {
                        showProgress(getResources().getString(R.string.loading), true);
                        initCount = false;
                        sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                    } catch (NumberFormatException e) {
                    }
                }
                if (isStartAI) {
                    setAISwitch("CLOSE");
                }
            }
        } else {
            ToastUtil.showShortToast(this, R.string.disconnect);
        }
    }

    /**
     * Asks the server for the 3518E upgrade info of this device and, when the current and new
     * versions differ, offers to send the URL and check bytes to the device.
     */
    private void upgrade() {
        showProgress("检查中", true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_id", devNum);
        // The request runs on a new thread and the observer runs on the main thread, so the UI can
        // be updated inside onNext. Completion and error both close the progress dialog.
        Http.getInstance().getNormalService().upgradeDev(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }
                    @Override
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        // Server replies follow one pattern across this page: "01" means success
                        // with data in param, "03" posts a token-expired event, and any other code
                        // shows the server's message.
                        switch (code) {
                            case "01":
                                JSONArray array = jsonObject.getJSONObject("param").getJSONArray("urlList");
                                if (array.size() > 0) {
                                    JSONObject object = array.getJSONObject(0);
                                    String version = object.getString("version");
                                    tv_version2.setText(version);
                                    String newversion = object.getString("newversion");
                                    final String url = object.getString("url");
                                    String checkCode = object.getString("checkCode");

                                    // A check code shorter than 10 characters ends the handler
                                    // silently; the version text has already been updated above.
                                    if (checkCode.length() < 10) {
                                        return;
                                    }

                                    // Same hex-pair decoding as the version-row path: characters 2
                                    // to 9 become four signed check bytes.
                                    String hex1 = checkCode.substring(2, 4);
                                    String hex2 = checkCode.substring(4, 6);
                                    String hex3 = checkCode.substring(6, 8);
                                    String hex4 = checkCode.substring(8, 10);

                                    final byte check1 = (byte)Integer.parseInt(hex1, 16);
                                    final byte check2 = (byte) Integer.parseInt(hex2, 16);
                                    final byte check3 = (byte) Integer.parseInt(hex3, 16);
                                    final byte check4 = (byte) Integer.parseInt(hex4, 16);

                                    // A plain string comparison: any difference, including format
                                    // only, counts as a new version.
                                    if (!version.equals(newversion)) {
                                        new CustomDialog(DevSettingPage.this)
                                                .setTitleText("3518E更新")
                                                .setContentText("发现新版本Ver" + newversion)
                                                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        showProgress("升级中", false);
                                                        isUpgrade3518E = true;
                                                        sendCMD(mComDataHelper.upgrade3518CMD(url.getBytes(), check1, check2, check3, check4));
                                                    }
                                                })
                                                .setConfirmText("升级")
                                                .setCancelText("取消")
                                                .show();
                                    } else {
                                        ToastUtil.showShortToastByString(DevSettingPage.this, "当前设备3518E版本已是最新");
                                    }
                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Fetches the latest MCU firmware entry. If it differs from the version read from the device
     * and has a URL, the user can confirm a download, which leads into the block transfer.
     */
    private void checkUpgrade() {
        showProgress("检查中", true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Http.getInstance().getNormalService()
                .checkFirmwareUpgrade(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                JSONArray array = obj.getJSONObject("param").getJSONArray("urlList");
                                if (array.size() > 0) {
                                    // The first urlList entry is mapped to VersionBean. fileSize
                                    // is parsed as an int only when the user confirms.
                                    final VersionBean bean = array.getObject(0, VersionBean.class);
                                    String version = tv_version.getText().toString().trim();
                                    // Versions match after trimming both sides, or there is
                                    // nothing to download.
                                    if (version.equals(bean.getVersion().trim()) || TextUtils.isEmpty(bean.getUrl())) {
                                        ToastUtil.showShortToastByString(DevSettingPage.this, "当前固件已是最新版本");
                                    } else {
                                        new CustomDialog(DevSettingPage.this)
                                                .setTitleText("固件更新")
                                                .setContentText("发现新固件，需要升级？")
                                                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        download(bean.getUrl(), bean.getMd5(), Integer.parseInt(bean.getFileSize()));
                                                    }
                                                })
                                                .setConfirmText("确定")
                                                .setCancelText("取消")
                                                .show();
                                    }
                                }
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Stores the preset count at once and shows it in the confirmation text. Confirming while
     * connected sends it to the device and checks the given radio button; setting initCount false
     * lets the device reply reach the server.
     */
    private void hintDialog(final RadioButton view, String count) {
        setCount = count;
        final CustomDialog dialog = new CustomDialog(DevSettingPage.this)
                .setTitleText(R.string.device_auto_clean_set)
                .setContentText(String.format(getString(R.string.automatic_cleaning_after_alarm), count))
                .setConfirmText(R.string.sure)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        if (isConnected) {
                            // Auto-clean counts as on only once the user confirms a preset.
                            isStartup = true;
                            try {
                                showProgress(getResources().getString(R.string.loading), true);
                                initCount = false;
                                sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                                setView(view, 1);
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            ToastUtil.showShortToast(DevSettingPage.this, R.string.disconnect);
                        }
                    }
                });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 推送开关设置
     *
     * @param action
     */
    private void setPushSwitch(String action) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        String token = PreferenceUtil.getInstance().getShareData("user_token");
        obj.put("token", token);
        obj.put("device_mac", devNum);
        obj.put("action", action);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
        // subscribeOn still picks the request thread even though it comes after observeOn, so the
        // callbacks run on the main thread as in the other calls.
        Http.getInstance().getNormalService()
                .devPush(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToast(DevSettingPage.this, R.string.usercenter_set_success);
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * AI设置
     */
    private void setAISwitch(String status) {
    }

    /**
     * Builds a one-column picker of 1 to 10 with a custom layout. Selecting only records the
     * count. The finish button pulls the selection through returnData, sends it if connected, and
     * closes the picker.
     */
    private void showCustomOptionPicker() {
        mOptionsPickerView = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String tx = cardItem.get(options1);
                if (!TextUtils.isEmpty(tx)) {
                    setCount = tx;
                }
            }
        }).setLayoutRes(R.layout.layout_pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData fires onOptionsSelect, so setCount holds the picked value
                        // before the command is built below.
                        mOptionsPickerView.returnData();
                        if (isConnected) {
                            isStartup = true;
                            try {
                                showProgress(getResources().getString(R.string.loading), true);
                                initCount = false;
                                sendCMD(mComDataHelper.buildCleanSetCMD(3, Integer.valueOf(setCount)));
                                setView(mRadioButtons[3], 1);
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            ToastUtil.showShortToast(DevSettingPage.this, R.string.disconnect);
                        }
                        mOptionsPickerView.dismiss();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOptionsPickerView.dismiss();
                    }
                });
            }
        }).isDialog(true).build();
        mOptionsPickerView.setPicker(cardItem);//一级选择器
        // Opens at the saved custom count when preset 3 is the current default. Example: count "4"
        // selects index 3.
        if (autoSettingBeans.size() == 4) {
            AutoSettingBean autoSettingBean = autoSettingBeans.get(3);
            if (autoSettingBean.getIsDefault() == 1) {
                mOptionsPickerView.setSelectOptions(Integer.parseInt(autoSettingBean.getCount()) - 1);
            }
        }
        mOptionsPickerView.show();
    }

    private String setAuto_setting_id;

    // 设置自动清洁
    private void devAutoCleanSet() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);
        jsonObject.put("auto_setting_id", setAuto_setting_id);
        try {
            jsonObject.put("count", Integer.valueOf(setCount));
        } catch (NumberFormatException e) {
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().devAutoCleanSet(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                // On success the switch is set to match isStartup. Turning off
                                // also sets setCount to "0" and clears every radio button.
                                if (!isStartup) {
                                    mBb_switch.setCheckedNoEvent(false);
                                    setViewColse();
                                } else {
                                    mBb_switch.setCheckedNoEvent(true);
                                    if (isStartAI) {
                                        // 关闭ai功能
                                        setAISwitch("CLOSE");
                                    }
                                }
                                // Updates the local preset 3 so the next picker opens at the saved
                                // custom count.
                                if (isCustom) {
                                    AutoSettingBean autoSettingBean = autoSettingBeans.get(3);
                                    autoSettingBean.setCount(setCount);
                                    autoSettingBean.setIsDefault(1);
                                }
                                ToastUtil.showShortToast(DevSettingPage.this, R.string.usercenter_set_success);
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Sends a query with an explicit preset id and count. The reply is parsed and discarded and
     * errors are ignored.
     */
    private void queryAutoCleanSet(String autoSetID, String count) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);
        jsonObject.put("auto_setting_id", autoSetID);
        jsonObject.put("count", count);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().devAutoCleanSetQuery(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        JSON.parseObject(s);
                    }
                });
    }

    // 查询自动清洁设置
    private void queryAutoCleanSettings() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().devAutoCleanSetQuery(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject object = JSON.parseObject(s);
                        String code = object.getString("code");
                        switch (code) {
                            case "01":
                                JSONObject param = object.getJSONObject("param");
                                deal(param);
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, object.getString("message"));
                                break;
                        }
                    }
                });
    }

    private void deal(JSONObject param) {
        // Reads the auto-clean and push flags and the 3518E version. An empty newVersion leaves
        // the version fields as they were.
        isStartup = param.getBoolean("isStartup");
        isPush = param.getString("isPush");
        String newVersion = param.getString("newVersion");
        param.getString("aiControl");
        if (!TextUtils.isEmpty(newVersion)) {
            tv_version2.setText(newVersion);
            ver_3518 = newVersion;
            if (TextUtils.isEmpty(ver_mcu)) {
                tv_device_version.setText(String.format(Locale.getDefault(), "E3518e%s", ver_3518));
            } else {
                tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s/E3518e%s", ver_mcu, ver_3518));
            }
        }

        // With auto-clean off, count becomes 0, so onConnected sends 0 to the device.
        if (!isStartup) {
            mBb_switch.setCheckedNoEvent(false);
            count = 0;
        } else {
            mBb_switch.setCheckedNoEvent(true);
        }

        // Only the exact string "0" turns push off; null or any other value shows it on.
        if ("0".equals(isPush)) {
            mSwitchButton.setCheckedNoEvent(false);
        } else {
            mSwitchButton.setCheckedNoEvent(true);
        }

        JSONArray array = param.getJSONArray("autoSettingList");
        // Appends each preset in server order and labels radio button i with its type. The preset
        // marked default checks its button and sets count, so with several defaults the last one
        // wins.
        for (int i = 0; i < array.size(); i++) {
            AutoSettingBean object = array.getObject(i, AutoSettingBean.class);
            autoSettingBeans.add(object);
            int isDefault = object.getIsDefault();
            if (isDefault == 1) {
                count = Integer.parseInt(object.getCount());
            }
            String type = object.getType();
            mRadioButtons[i].setText(type);
            setView(mRadioButtons[i], isDefault);
        }
    }

    /**
     * Resets the count to off and unchecks all preset buttons.
     */
    private void setViewColse() {
        setCount = "0";
        mRadioGroup.clearCheck();
    }

    private void setView(RadioButton radioButton, int isDefault) {
        if (isDefault == 1) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
    }

    /**
     * 解绑
     */
    private void deleteDev() {
        new CustomDialog(this, 0)
                .setTitleText(R.string.device_unbind)
                .setContentText(getResources().getString(R.string.delete) + "I-Dogpotty-" + devNum + "?")
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        delDev(devNum);
                    }
                })
                .setCancelText(android.R.string.cancel)
                .show();
    }

    /**
     * Deletes the device on the server. On success it asks the device list to refresh and closes
     * this page.
     */
    private void delDev(String guid) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", guid);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().delDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToastByString(DevSettingPage.this, "设备删除成功");
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                finish();
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * 恢复出厂设置
     */
    private void resetDev() {
        new CustomDialog(this, 0)
                .setTitleText(R.string.device_reset)
                .setContentText(getResources().getString(R.string.reset) + "I-Dogpotty-" + devNum + "?")
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() { // 恢复出厂设置
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        showProgress(getResources().getString(R.string.loading), true);
                        handler.postDelayed(mRunnableReset, 10000);
                        sendCMD(mComDataHelper.resetCMD());
                    }
                })
                .setCancelText(android.R.string.cancel)
                .show();
    }

    /**
     * Runs only if the device never confirms the reset within 10 seconds: closes the progress
     * dialog and shows a hint.
     */
    private Runnable mRunnableReset = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
            ToastUtil.showShortToast(DevSettingPage.this, R.string.reset_hint);
        }
    };

    /**
     * Cancelled on MSG_BIND and in onDestroy; it shows the unbind hint if it ever runs.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            ToastUtil.showShortToast(DevSettingPage.this, R.string.unbing_hint);
        }
    };

    /**
     * Resets the server record after the device has confirmed. On success it refreshes the device
     * list and closes the page.
     */
    private void resetDevice(String guid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_id", guid);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().resetDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                ToastUtil.showShortToastByString(DevSettingPage.this, "重置设备成功");
                                finish();
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Downloads the MCU image on an OkHttp worker thread. A failed request or a damaged image
     * closes the progress dialog and tells the user, on the main thread.
     */
    private void download(String url, final String md5, final int fileSize) {
        showProgress("升级中", true);
        //1.建立请求
        Request request = new Request.Builder()
                .url(url)
                .build();

        //2.创建 OkHttpClient 客户端
        OkHttpClient okHttpClient = new OkHttpClient();
        //3. 通过 OkHttpClient 客户端发送请求。(异步请求。不会阻塞当前线程)
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        ToastUtil.showShortToastByString(DevSettingPage.this, "下载失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //创建一个文件
                File dir = new File(AppConsts.APP_PATH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(AppConsts.APP_PATH + "Dogpotty.bin");
                if (file.exists()) {
                    boolean delete = file.delete();
                    Log.d(TAG, "delete: " + delete);
                }
                //这里使用我们建立好的文件，将获取到的输入流转换为字节流，写入到文件中
                byte[] buf = new byte[2048];

                int len = 0;
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = response.body().byteStream();

                long total = response.body().contentLength();
                Log.d(TAG, "total: " + total);

                // Copies the body in 2048-byte chunks until end of stream. The content length is
                // only logged, not checked here.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }


                //关闭流
                fos.flush();
                is.close();
                fos.close();
                Log.d(TAG, "下载文件成功");
                String thisMd5 = Md5Utils.checkMd5(file);
                Log.d(TAG, "md5: " + md5 + " thisMd5: " + thisMd5);
                // The file must match both the expected size and MD5. Only then does the device
                // upgrade start; a mismatch deletes the file and shows an error.
                if (file.length() == fileSize && thisMd5.equals(md5)) {
                    // Called from the worker thread, so the start command is sent from there.
                    sendUpdateStart();
                } else {
                    file.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            ToastUtil.showShortToastByString(DevSettingPage.this, "升级文件损坏，请检查后再试");
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops any version timer, drops the device link and cancels both pending toasts, so none
        // fire after the page is gone.
        super.onDestroy();
        cancelQueFirVer();
        disconnect();
        handler.removeCallbacks(mRunnable);
        handler.removeCallbacks(mRunnableReset);
    }

    /**
     * First step of the MCU transfer. The device answers with MSG_START_UPGRADE.
     */
    public void sendUpdateStart() {
        Log.d(TAG, "App发送0x30启动升级");
        sendCMD(mComDataHelper.startUpgradeCMD());
    }


    private void sendUpdateOK() {
        // Reloads the image from disk at each (re)start. A null result, from a missing or short
        // file, ends the upgrade with a toast instead of sending the ready command.
        datas = getDataFromFile();
        if (datas == null) {
            Log.d(TAG, "升级失败，请重新下载升级文件");
            dismissProgress();
            ToastUtil.showShortToastByString(this, "升级失败，请重新下载升级文件");
        } else {
            Log.d(TAG, "APP发送0x32升级准备OK");
            sendCMD(mComDataHelper.prepareUpgradeCMD());
        }
    }

    private void sendFileSize() {
        // The size command needs a loaded image; with datas null nothing is sent.
        if (datas != null) {
            int filesize = datas.length;
            Log.d(TAG, "APP发送0x33文件大小");
            sendCMD(mComDataHelper.fileSizeCMD(filesize));
        }
    }

    /**
     * Builds one block frame: two fixed leading bytes, a byte of payload length plus 3, a two-byte
     * big-endian block index, up to 128 payload bytes, a checksum, and a fixed trailing byte.
     * Example: part 300 gives index bytes 0x01, 0x2C.
     */
    private void sendFileData() {
        if (datas != null && datalen < datas.length) {
            // Blocks are 128 bytes except the last. Example: 300 bytes at datalen 256 gives
            // senddatalen 44 and a 51-byte frame.
            if (datalen + 128 <= datas.length) {
                senddatalen = 128;
            } else {
                senddatalen = datas.length - datalen;
            }
            byte[] buffer = new byte[senddatalen + 7];
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) 0x34;
            buffer[2] = (byte) (senddatalen + 3);
            buffer[3] = (byte) (part >> 8 & 0xFF);
            buffer[4] = (byte) ((part >> 0) & 0xFF);
            for (int i = 1; i <= senddatalen; i++) {
                // Each payload byte is XORed with the low 8 bits of the image length. Example: a
                // 300-byte image uses 44 (300 mod 256); a 256-byte image uses 0, so the bytes go
                // out unchanged.
                buffer[i + 4] = (byte) (datas[datalen + i - 1] ^ (byte) datas.length);
            }
            // Sums the signed bytes from the index through the last payload byte and keeps the low
            // 8 bits of the total.
            int checksum = 0;
            for (int i = 3; i < senddatalen + 5; i++) {
                checksum += buffer[i];
            }
            buffer[senddatalen + 5] = (byte) checksum;
            buffer[senddatalen + 6] = 0x55;
            Log.d(TAG, "APP发送0x34升级数据帧");
            sendCMD(buffer);
        }
    }

    /**
     * Fixed five-byte command sent once every byte has been acknowledged.
     */
    private void sendFinish() {
        byte buffer[] = {(byte) 0xAA, 0x35, 0x01, 0x00, 0x55};
        Log.d(TAG, "APP发送0x35升级成功");
        sendCMD(buffer);
    }


    /**
     * Reads the whole image into an array sized from the file length. It loops because read may
     * return fewer bytes than asked. A missing file, an I/O error or a short read gives null.
     */
    private byte[] getDataFromFile() {
        File file = new File(AppConsts.APP_PATH + "Dogpotty.bin");
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = new byte[(int) file.length()];
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            int offset = 0;
            int numRead = 0;
            while (offset < buffer.length
                    && (numRead = inputStream.read(buffer, offset,
                    buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            if (offset != buffer.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
            return buffer;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Requests the MCU and 3518E versions in parallel; each reply updates the combined version
     * text.
     */
    private void getVersion() {
        getMCUVersion();
        get3518eVersion();
    }

    private void getMCUVersion() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_id", devNum);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());
        Http.getInstance().getNormalService()
                .checkFirmwareUpgrade(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        Log.d(TAG, "mcu version: " + s);
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                // Here the whole param is taken as the MCU version string, unlike
                                // checkUpgrade, which reads param.urlList.
                                ver_mcu = obj.getString("param");
                                if (TextUtils.isEmpty(ver_3518)) {
                                    tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s", ver_mcu));
                                } else if (TextUtils.isEmpty(ver_mcu)) {
                                    tv_device_version.setText(String.format(Locale.getDefault(), "E3518e%s", ver_3518));
                                } else {
                                    tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s/E3518e%s", ver_mcu, ver_3518));
                                }
                                break;
                            case "03":
                                // Token验证失败，需要重新登录
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Same request as upgrade() without a dialog. It stores version, newversion, url and checkCode
     * for the version-row tap.
     */
    private void get3518eVersion() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_id", devNum);
        Http.getInstance().getNormalService().upgradeDev(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(String jsonString) {
                        Log.d(TAG, "3518e version: " + jsonString);
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                JSONArray array = jsonObject.getJSONObject("param").getJSONArray("urlList");
                                if (array.size() > 0) {
                                    JSONObject object = array.getJSONObject(0);
                                    ver_3518 = object.getString("version");
                                    newversion_3518 = object.getString("newversion");
                                    url_3518 = object.getString("url");
                                    checkCode_3518 = object.getString("checkCode");

                                    if (TextUtils.isEmpty(ver_mcu)) {
                                        tv_device_version.setText(String.format(Locale.getDefault(), "E3518e%s", ver_3518));
                                    } else if (TextUtils.isEmpty(ver_3518)) {
                                        tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s", ver_mcu));
                                    } else {
                                        tv_device_version.setText(String.format(Locale.getDefault(), "Mmcu%s/E3518e%s", ver_mcu, ver_3518));
                                    }
                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Asks whether this device needs an update, sending only the device id. Codes "01" and "04"
     * both show the new-version badge.
     */
    private void isUpdateEquipment() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("device_id", devNum);
        Http.getInstance().getNormalService()
                .isUpdateEquipment(
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(String jsonString) {
                        Log.d(TAG, "isUpdateEquipment: " + jsonString);
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                            case "04":
                                // 显示新版本提示
                                iv_new.setVisibility(View.VISIBLE);
                                isUpgradeNeed = true;
                                break;
                            case "02": //无需更新
                                // 隐藏新版本提示
                                iv_new.setVisibility(View.GONE);
                                isUpgradeNeed = false;
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }


    /**
     * Asks the server to drive the device upgrade, used for 3518E versions above 3.12. Success
     * only shows a long toast.
     */
    private void equipmentUpdateControl() {
        showProgress(getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("device_id", devNum);
        Http.getInstance().getNormalService()
                .equipmentUpdateControl(
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }
                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }
                    @Override
                    public void onNext(String jsonString) {
                        Log.d(TAG, "equipmentUpdateControl: " + jsonString);
                        JSONObject jsonObject = JSON.parseObject(jsonString);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                ToastUtil.showLongToast(DevSettingPage.this, R.string.device_upgrade);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(DevSettingPage.this, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }
}
