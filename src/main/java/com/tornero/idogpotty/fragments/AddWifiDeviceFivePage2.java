/*
 * Drives the setup step that sends the chosen SSID and password to the device and then waits for
 * it. Pressing the send button saves the credentials to preferences, asks the host activity to
 * send the config command and starts a 15-second timer. The next button is enabled only when that
 * timer fires. Next calls connect2 when the bean holds a scan result, then shows a yes/no dialog
 * that either opens the device search screen or closes the activity. Every handler reads the
 * static dataBean that newInstance stores.
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.AddWifiDevicePage2;
import com.tornero.idogpotty.activities.devicepages.DevSearchPage;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.SoundPlayer;
import com.tornero.idogpotty.utils.WifiAutoConnectManager;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.RippleBackground;

import java.util.HashSet;

public class AddWifiDeviceFivePage2 extends BaseFragment {

    /**
     * Takes the SSID first and then the password; for example "Home" and "abc123" give
     * wifi_ssid=Home;wifi_pwd=abc123;.
     */
    public static final String FORMATTER_AP_WIFI_SET = "wifi_ssid=%s;wifi_pwd=%s;";
    /**
     * This field is static, so every instance of this fragment shares it and it stays set beyond
     * any one instance; newInstance writes it.
     */
    private static DataBean dataBean;
    private SoundPlayer mSoundPlayer;
    private RippleBackground sendback;
    private Button sendNewBtn;
    private Button btnNext;
    private WifiAutoConnectManager mWifiAutoConnectManager;
    /**
     * Set by the send button, and read by the close button to choose between ending the activity
     * and going back to step 4.
     */
    public boolean isSendButtonClicked;

    public static AddWifiDeviceFivePage2 newInstance(DataBean mDataBean) {
        AddWifiDeviceFivePage2 mAddWifiDeviceFivePage = new AddWifiDeviceFivePage2();
        // A null argument leaves the previously stored bean in place rather than clearing it.
        if (mDataBean != null) {
            dataBean = mDataBean;
        }
        return mAddWifiDeviceFivePage;
    }

    @Override
    protected void initData() {
        isSendButtonClicked = false;
        // The listener field is initialized when the fragment is constructed, so it is already
        // non-null by the time it is passed here.
        mWifiAutoConnectManager = new WifiAutoConnectManager(NetWorkUtils.getInstance().getmWifiManager(mActivity), mOnNetworkChangeListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_five2;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {

        ImageButton back = (ImageButton) view.findViewById(R.id.close);
        btnNext = (Button) view.findViewById(R.id.next_step);
        sendback = (RippleBackground) view.findViewById(R.id.sendback);
        sendNewBtn = (Button) view.findViewById(R.id.send_new_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once credentials have been sent, the close button does not go back a step; it
                // finishes the whole activity instead.
                if (isSendButtonClicked) {
                    mActivity.finish();
                }else {
                    if (mActivity instanceof AddWifiDeviceDelegate) {
                        ((AddWifiDeviceDelegate) mActivity).showFragment(4, null);
                    }
                }
            }
        });
        // Stays dimmed and disabled until the delayed runnable in startConfiguration enables it 15
        // seconds after a send.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a bean that carries a ScanResult triggers connect2; a bean without one goes
                // straight to the dialog.
                if (dataBean.getmScanResult() != null) {
                    mWifiAutoConnectManager.connect2(dataBean.getmScanResult(), dataBean.getPwd());
                }
                new CustomDialog(mActivity)
                        .setContentText(getResources().getString(R.string.has_lisened_sound))
                        .setCancelText(R.string.no)
                        .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // Answering no ends the flow with a long toast instead of moving
                                // on.
                                Toast.makeText(mActivity, "请重置设备,再连接wifi重试!", Toast.LENGTH_LONG).show();
                                mActivity.finish();
                            }
                        })
                        .setConfirmText(R.string.yes)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                Intent intent = new Intent(mActivity, DevSearchPage.class);
                                // The SSID is passed along so the search screen gets the network
                                // that was just configured.
                                intent.putExtra("ssid", dataBean.getSsid());
                                startActivity(intent);
                                mActivity.finish();
                            }
                        }).show();

            }
        });

        sendNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSendButtonClicked = true;
                sendback.startRippleAnimation();
                startConfiguration(dataBean.getSsid(), dataBean.getPwd());
            }
        });

        mSoundPlayer = SoundPlayer.getInstance(mActivity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The else branch runs whenever the fragment is shown, and also when it is hidden while no
        // player exists yet; in both cases it fetches the shared player again.
        if (hidden && mSoundPlayer != null) {
            mSoundPlayer.stopAudio();
        } else {
            mSoundPlayer = SoundPlayer.getInstance(mActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }

    /**
     * The host activity must be an AddWifiDevicePage2, because it is cast to that type to send the
     * config command; any other host throws ClassCastException.
     */
    private void startConfiguration(String ssid, String pwd) {

        // The send button is disabled for the whole wait, so it cannot be pressed again during it.
        // Re-enabling it, enabling next and stopping the ripple all happen together in the
        // runnable below.
        sendNewBtn.setSelected(true);
        sendNewBtn.setEnabled(false);
        // postDelayed runs the runnable on the UI thread after 15000 ms, that is 15 seconds, so it
        // may change views directly.
        sendNewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNewBtn.setSelected(false);
                sendNewBtn.setEnabled(true);
                btnNext.setAlpha(1f);
                btnNext.setEnabled(true);
                sendback.stopRippleAnimation();
                if (dataBean.getmScanResult() != null) {
                    mWifiAutoConnectManager.connect2(dataBean.getmScanResult(), dataBean.getPwd());
                }
            }
        }, 15000);

        // AddWifiDeviceFourPage2 reads these two values back to prefill its fields the next time
        // it is shown.
        PreferenceUtil.getInstance().putShareData("config_ssid", ssid);
        PreferenceUtil.getInstance().putShareData("config_pwd", pwd);
        // Adds the SSID to the stored set and writes back a new HashSet copy of it. Sending the
        // same SSID twice leaves the set unchanged.
        HashSet<String> ssidSet = (HashSet<String>) PreferenceUtil.getInstance().getStringSetShareData("config_ssids");
        ssidSet.add(ssid);
        PreferenceUtil.getInstance().putStringSetShareData("config_ssids", new HashSet<>(ssidSet));

        ((AddWifiDevicePage2) mActivity).sendConfigCMD(ssid, pwd);

    }

    /**
     * Holds the network chosen in the previous step. mScanResult stays null unless setmScanResult
     * is called, and the connect2 calls above check for that.
     */
    public static class DataBean {
        private String ssid, pwd;
        private ScanResult mScanResult;

        public ScanResult getmScanResult() {
            return mScanResult;
        }

        public void setmScanResult(ScanResult mScanResult) {
            this.mScanResult = mScanResult;
        }

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

    }

    /**
     * Both callbacks are empty, so network changes reported through WifiAutoConnectManager trigger
     * nothing on this page.
     */
    private AddWifiDeviceTwoPage2.OnNetworkChangeListener mOnNetworkChangeListener = new AddWifiDeviceTwoPage2.OnNetworkChangeListener() {
        @Override
        public void onNetWorkDisConnect() {
        }

        @Override
        public void onNetWorkConnect() {
        }
    };

}
