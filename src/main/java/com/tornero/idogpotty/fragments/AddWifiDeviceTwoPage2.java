/*
 * Pre-step for AP-mode set-up. The user joins the device's own Wi‑Fi network, ticks a checkbox and
 * presses Next. The tip text and the connect link both open the system Wi‑Fi settings. Next checks
 * the SSID the phone is connected to before asking the host delegate for fragment 4; otherwise it
 * shows a toast. The close button returns to fragment 1.
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.SpannableStringUtils;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;

/**
 * AP模式配置，前置页面
 */

public class AddWifiDeviceTwoPage2 extends BaseFragment {
    private Button btnNext;

    /**
     * Fetched once in initView and read only when Next is pressed, to check the current
     * connection.
     */
    private WifiManager mWifiManager;

    public static AddWifiDeviceTwoPage2 newInstance() {
        return new AddWifiDeviceTwoPage2();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_two2;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        ImageButton close = rootView.findViewById(R.id.close);
        TextView tv_tip2 = rootView.findViewById(R.id.tv_tip_2);
        TextView tv_connect = rootView.findViewById(R.id.tv_connect);
        btnNext = rootView.findViewById(R.id.next_step);
        CheckBox cbNext = rootView.findViewById(R.id.cb_next);

        // The ClickableSpan opens the system Wi‑Fi settings and draws its text bold in the accent
        // color.
        SpannableStringUtils.getInstance(mActivity).setSpannableContent(tv_tip2, R.string.ap_config_second_tips2,
                R.string.ap_config_second_tips2, new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(mActivity, R.color.colorAccent));
                        ds.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(1, null);
                }
            }
        });

        mWifiManager = NetWorkUtils.getInstance().getmWifiManager(mActivity);

        // Next starts disabled at half alpha until the checkbox is ticked.
        setNextStep();

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a manager, Wi‑Fi switched on, and a connected SSID that starts with the
                // code's device prefix. The platform reports the SSID in quotes, so they are
                // removed first; for example, "\"X\"" becomes X.
                if (mWifiManager != null && mWifiManager.isWifiEnabled()
                        && mWifiManager.getConnectionInfo().getSSID().replace("\"", "").startsWith("I-Dogpotty-H")) {
                    if (mActivity instanceof AddWifiDeviceDelegate) {
                        ((AddWifiDeviceDelegate) mActivity).showFragment(4, null);
                    }
                } else {
                    //提示先连接设备WiFi
                    ToastUtil.showShortToastByString(mActivity, "请先连接设备wifi");
                }
            }
        });

        // The checkbox alone enables Next; the SSID check runs only on the click.
        cbNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnNext.setEnabled(isChecked);
                btnNext.setAlpha(isChecked ? 1.0f: 0.5f);
            }
        });

        tv_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A yes/no dialog; only yes opens the Wi‑Fi settings.
                CustomDialog dialog = new CustomDialog(mActivity);
                dialog.setTitleText(R.string.hint)
                        .setContentText(R.string.setup_choose_wifi)
                        .setConfirmText(android.R.string.yes)
                        .setCancelText(android.R.string.no)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));//跳转至wifi设置界面
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Puts Next in its initial locked state: half alpha and disabled.
     */
    private void setNextStep() {
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);
    }

    public interface OnNetworkChangeListener {
        void onNetWorkDisConnect();

        void onNetWorkConnect();
    }

}
