/*
 * Lets the user enter a Wi-Fi name and password and sends them to a device over the inherited
 * channel as a formatted "wifi_ssid=...;wifi_pwd=...;" string through Jni.sendString. A Timer
 * requests Wi-Fi scans, and the receiver registered in onResume collects the results. It sorts
 * them strongest first into wifiList and refreshes the popup list if one has been opened. Picking
 * a row in the popup fills the name field and closes the popup. The last SSID and password, plus a
 * set of every SSID sent, are kept in preferences, so the fields and the name suggestions are
 * prefilled on later visits. After a send, an 8 s wait reveals the next-step button, which leads
 * to DevSearchPage.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.RippleBackground;
import com.dratelor.Jni;
import com.dratelor.JniUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DevConfigAPPage extends ConnectBaseActivity implements View.OnClickListener {
    /**
     * startConfiguration fills the two slots with the SSID and then the password, e.g. ssid "Home"
     * and pwd "abc" give "wifi_ssid=Home;wifi_pwd=abc;".
     */
    public static final String FORMATTER_AP_WIFI_SET = "wifi_ssid=%s;wifi_pwd=%s;";
    private AutoCompleteTextView wifiName1, wifiPwd1;
    private ImageButton pwdBtn, wifiListBtn;
    private RippleBackground sendback;
    private boolean isShowPwd;
    private Button nextStep, sendNewBtn;
    private WifiManager mWifiManager;
    /**
     * Holds the latest scan results, replaced wholesale by the receiver on each
     * SCAN_RESULTS_AVAILABLE_ACTION and read by position in WifiListAdapter. It starts empty, so
     * the popup shows no rows until the first scan result arrives.
     */
    private List<ScanResult> wifiList = new ArrayList<>();
    /**
     * Stays null until the popup is first opened; the receiver checks it before notifying, so
     * results that arrive earlier only update wifiList.
     */
    private WifiListAdapter mWifiListAdapter;
    private WifiListComparator mWifiListComparator;
    private WifiBroadcastReceiver wifiReceiver;
    private PopupWindow popupWindow;
    private LinearLayout ll_container;
    /**
     * Drives the repeating scan requests set up in initUi and is cancelled in freeMe.
     */
    private Timer timer;

    @Override
    protected void initSettings() {
        super.initSettings();
        JniUtil.initElian();
    }

    @Override
    protected void initUi() {
        super.initUi();
        setContentView(R.layout.page_device_ap_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ll_container = (LinearLayout) findViewById(R.id.content);
        wifiName1 = (AutoCompleteTextView) findViewById(R.id.wifi_name1);
        wifiPwd1 = (AutoCompleteTextView) findViewById(R.id.wifi_pwd1);
        pwdBtn = (ImageButton) findViewById(R.id.wifi_pwd_hidden);
        wifiListBtn = (ImageButton) findViewById(R.id.wifi_list);
        sendback = (RippleBackground) findViewById(R.id.sendback);

        // The field starts with the password saved by the last startConfiguration.
        wifiPwd1.setText(PreferenceUtil.getInstance().getShareData("config_pwd"));
        sendNewBtn = (Button) findViewById(R.id.send_new_btn);
        nextStep = (Button) findViewById(R.id.next_step);
        nextStep.setVisibility(View.INVISIBLE);

        // SSIDs from every earlier send become the name field's autocomplete suggestions. The
        // adapter holds an ArrayList copy, so SSIDs added by later sends do not appear until
        // initUi runs again.
        Set<String> historySSIDs = PreferenceUtil.getInstance().getStringSetShareData("config_ssids");
        wifiName1.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(historySSIDs)));

        pwdBtn.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        wifiListBtn.setOnClickListener(this);
        sendNewBtn.setOnClickListener(this);

        mWifiListComparator = new WifiListComparator();
        mWifiManager = NetWorkUtils.getInstance().getmWifiManager(this);

        // Requests a scan at once and then every 10 s on the timer's own thread, until freeMe
        // cancels it. Results come back later through SCAN_RESULTS_AVAILABLE_ACTION, not from
        // this call.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (mWifiManager != null)
                    mWifiManager.startScan();
            }
        };
        timer.schedule(task, 0L, 10000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, so scan
        // results only reach wifiList while the page is in front.
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, filter);

        // A saved SSID from the last send replaces whatever the name field holds, and focus moves
        // to the password field.
        if (!TextUtils.isEmpty(PreferenceUtil.getInstance().getShareData("config_ssid"))) {
            wifiName1.setText(PreferenceUtil.getInstance().getShareData("config_ssid"));
            wifiPwd1.requestFocus();
        }
        // channel and connect come from ConnectBaseActivity; reconnecting on resume restores the
        // link that startConfiguration sends over.
        if (!channel.isConnected()) {
            connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_new_btn:
                // Sends at once only when Wi-Fi is on and the current SSID, with its quotes
                // stripped, starts with "I-Dogpotty-H". Otherwise a dialog offers to send anyway
                // through the cancel button or to open the system Wi-Fi settings through the
                // confirm button.
                if (mWifiManager != null && mWifiManager.isWifiEnabled() && mWifiManager.getConnectionInfo().getSSID().replace("\"", "").startsWith("I-Dogpotty-H")) {
                    startConfiguration();
                } else {
                    new CustomDialog(this)
                            .setContentText(getResources().getString(R.string.device_ap_wifi_connected))
                            .setCancelText(R.string.device_continue)
                            .setDialogCancelable(true)
                            .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    startConfiguration();
                                }
                            })
                            .setConfirmText("去设置")
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            })
                            .show();
                }
                break;
            case R.id.next_step:
                // Only the confirm button starts DevSearchPage, passing the SSID currently in the
                // name field; cancel just closes the dialog.
                new CustomDialog(this)
                        .setContentText(getResources().getString(R.string.has_lisened_sound))
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(getResources().getString(android.R.string.ok))
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                Intent intent = new Intent(DevConfigAPPage.this, DevSearchPage.class);
                                intent.putExtra("ssid", wifiName1.getText().toString());
                                startActivity(intent);
                            }
                        }).show();
                break;
            case R.id.wifi_list:
                showWifiListWindow();
                ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 0, 180).setDuration(500);
                animator.start();
                break;
            case R.id.wifi_pwd_hidden:
                // Toggles between plain and masked text, then puts the caret at the end of the
                // trimmed text; "abc " gives length 3, so the caret sits after "abc".
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    pwdBtn.setImageResource(R.mipmap.ic_password_show);
                    wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdBtn.setImageResource(R.mipmap.ic_password_hidden);
                    wifiPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    /**
     * The send happens right away, after the values are saved. The button stays locked and the
     * ripple runs for 8 s; after that the button is unlocked and the next-step button appears.
     */
    private void startConfiguration() {
        sendback.startRippleAnimation();
        sendNewBtn.setSelected(true);
        sendNewBtn.setEnabled(false);
        sendNewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNewBtn.setSelected(false);
                sendNewBtn.setEnabled(true);
                nextStep.setVisibility(View.VISIBLE);
                sendback.stopRippleAnimation();
            }
        }, 8000L);

        String ssid = wifiName1.getText().toString();
        String pwd = wifiPwd1.getText().toString();
        PreferenceUtil.getInstance().putShareData("config_ssid", ssid);
        PreferenceUtil.getInstance().putShareData("config_pwd", pwd);

        // Reads the saved SSID set, adds the new name and stores a fresh HashSet copy. A repeated
        // SSID leaves the set's contents unchanged.
        HashSet<String> ssidSet = (HashSet<String>) PreferenceUtil.getInstance().getStringSetShareData("config_ssids");
        ssidSet.add(ssid);
        PreferenceUtil.getInstance().putStringSetShareData("config_ssids", new HashSet<>(ssidSet));

        // When channel is null nothing is sent, but the values are still saved and the 8 s
        // callback still reveals the next step.
        String param = String.format(FORMATTER_AP_WIFI_SET, ssid, pwd);
        if (channel != null)
            Jni.sendString(channel.getIndex(), (byte) 81, true, 2, 11/*关于wifi的设置*/, param);
    }

    /**
     * 显示WIFI列表
     */
    private void showWifiListWindow() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 0, 180).setDuration(500);
        animator.start();
        // The keyboard is hidden, using the window token of the focused view, before the
        // full-screen popup covers the form.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_wifilist, null);
        SmartRefreshLayout ptr = (SmartRefreshLayout) view.findViewById(R.id.list_view_frame);
        // Pulling up requests a new scan and ends the load animation at once; the rows change
        // later, when the receiver gets results. Pull-to-refresh does nothing.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (mWifiManager != null)
                    mWifiManager.startScan();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

            }
        });
        RecyclerView mWifiRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Each opening makes a new adapter and stores it in mWifiListAdapter, so the receiver
        // notifies the list opened last. The adapter reads wifiList directly, so results already
        // scanned show at once.
        mWifiRecyclerView.setAdapter(mWifiListAdapter = new WifiListAdapter());
        mWifiRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The background drawable, together with outside-touchable and focusable, lets a touch
        // outside or the back key dismiss the popup. Dismissing runs the listener that turns the
        // arrow from 180 to 360 degrees.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.slide_animation);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 180, 360).setDuration(500);
                animator.start();
            }
        });
        popupWindow.showAtLocation(ll_container, Gravity.CENTER, 0, 0);
    }

    /**
     * Called after a row is picked; nulling the field makes a second call do nothing.
     */
    private void dismissWifiListWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    protected void freeMe() {
        // Stops the periodic scan requests before the base cleanup runs.
        timer.cancel();
        super.freeMe();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Orders by signal level, strongest first: levels -40 and -70 give -70 - (-40) = -30, which is
     * below 0, so -40 sorts ahead.
     */
    class WifiListComparator implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult o1, ScanResult o2) {
            return o2.level - o1.level;//采用降序
        }
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only scan-result broadcasts change anything. A network change that reaches CONNECTED
            // takes no action, and WIFI_STATE_CHANGED_ACTION matches neither branch.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (NetworkInfo.State.CONNECTED == info.getState()) {

                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // The list is replaced with a fresh result from NetWorkUtils and sorted in place
                // before the adapter is told to redraw.
                wifiList = NetWorkUtils.getInstance().getWifiScanResult(DevConfigAPPage.this);
                Collections.sort(wifiList, mWifiListComparator);
                if (mWifiListAdapter != null)
                    mWifiListAdapter.notifyDataSetChanged();
            }
        }
    }

    class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(DevConfigAPPage.this).inflate(R.layout.item_simple_with_imageview, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Binds the row for this position. A tap copies that SSID into the name field, puts
            // the caret after it and closes the popup.
            holder.tvItemWifiName.setText(wifiList.get(position).SSID);
            holder.itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wifiName1.setText(wifiList.get(position).SSID);
                    wifiName1.setSelection(wifiList.get(position).SSID.length());
                    dismissWifiListWindow();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows wifiList, which the receiver replaces, so the notify after
            // each replacement keeps the count and the rows in step.
            return wifiList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View itemview;
            TextView tvItemWifiName;

            public MyViewHolder(View itemView) {
                super(itemView);
                itemview = itemView;
                tvItemWifiName = (TextView) itemView.findViewById(R.id.tv_item);
            }
        }
    }
}
