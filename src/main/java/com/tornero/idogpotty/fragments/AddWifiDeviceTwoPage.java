/*
 * Collects a router SSID and password, hands them to the native JniUtil sender, and moves on to
 * the device search screen. initView wires the controls and starts a repeating scan timer. The
 * receiver registered in onResume replaces wifiList with sorted scan results. The popup list's
 * adapter reads that list by position, and a tapped row copies its SSID into the name field.
 * startConfiguration saves the entered values and dims the form while sending. onDestroyView
 * cancels the timer and stops sending.
 */
package com.tornero.idogpotty.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.DevSearchPage;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.SoundPlayer;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.RippleBackground;
import com.dratelor.JniUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Second step of adding a Wi‑Fi device. The user enters the router SSID and password, JniUtil
 * broadcasts them with Elian (the page stays locked for 8 s), and Next (once the checkbox is
 * ticked) stops the broadcast and opens DevSearchPage; leaving the page stops it too. The last SSID
 * and password are saved in preferences and filled in again here.
 */
public class AddWifiDeviceTwoPage extends BaseFragment implements View.OnClickListener {
    private EditText wifiName1;
    private EditText wifiPwd1;
    private LinearLayout ll_container;
    private LinearLayout ll_main;
    private Button sendNewBtn;
    private RippleBackground sendback;
    private Button nextStep;
    private CheckBox cb_next;
    private ImageButton wifiListBtn;
    private ImageButton pwdBtn;

    /**
     * Non-null only while the Wi‑Fi list popup is open; dismissWifiListWindow clears it after
     * dismissing.
     */
    private PopupWindow popupWindow;
    /**
     * Rebuilt for every popup; the receiver notifies it only when it is non-null, so results that
     * arrive before the first popup just update wifiList.
     */
    private WifiListAdapter mWifiListAdapter;
    private WifiListComparator mWifiListComparator;
    private WifiManager mWifiManager;
    /**
     * A new receiver is made in each onResume and unregistered in onPause, so scan results are
     * handled only while the page is resumed.
     */
    private WifiBroadcastReceiver wifiReceiver;
    private SoundPlayer mSoundPlayer;
    private Timer timer;

    /**
     * Toggled by the eye button; true means the password is shown as plain text.
     */
    private boolean isShowPwd;

    /**
     * Matched in onRequestPermissionsResult to pick out the location permission request.
     */
    private final int WIFI_SCAN_PERMISSION_CODE = 101;
    /**
     * Replaced as a whole, not edited, each time scan results arrive; the adapter indexes into
     * whatever list this field holds.
     */
    private List<ScanResult> wifiList = new ArrayList<>();

    /**
     * Auth mode codes for sendElian; of these, startConfiguration passes only AuthModeWPA.
     */
    private static final byte AuthModeOpen = 0;
    private static final byte AuthModeShared = 1;
    private static final byte AuthModeAutoSwitch = 2;
    private static final byte AuthModeWPA = 3;
    private static final byte AuthModeWPAPSK = 4;
    private static final byte AuthModeWPANone = 5;
    private static final byte AuthModeWPA2 = 6;
    private static final byte AuthModeWPA2PSK = 7;
    private static final byte AuthModeWPA1WPA2 = 8;
    private static final byte AuthModeWPA1PSKWPA2PSK = 9;

    public static AddWifiDeviceTwoPage newInstance() {
        return new AddWifiDeviceTwoPage();
    }

    @Override
    protected void initData() {
        // Elian set-up starts with the fragment's data and is stopped in onDestroyView or when
        // Next is pressed.
        JniUtil.initElian();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_two;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        ll_container = rootView.findViewById(R.id.content);
        ll_main = rootView.findViewById(R.id.ll_main);
        wifiName1 = rootView.findViewById(R.id.wifi_name1);
        wifiPwd1 = rootView.findViewById(R.id.wifi_pwd1);
        pwdBtn = rootView.findViewById(R.id.wifi_pwd_hidden);
        wifiListBtn = rootView.findViewById(R.id.wifi_list);
        // The password is restored once, when the view is built, while the SSID is restored on
        // every onResume.
        wifiPwd1.setText(PreferenceUtil.getInstance().getShareData("config_pwd"));
        sendNewBtn = rootView.findViewById(R.id.send_new_btn);
        sendback = rootView.findViewById(R.id.sendback);
        ImageButton close = rootView.findViewById(R.id.close);
        cb_next = rootView.findViewById(R.id.cb_next);
        nextStep = rootView.findViewById(R.id.next_step);

        sendNewBtn.setOnClickListener(this);
        pwdBtn.setOnClickListener(this);
        close.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        wifiListBtn.setOnClickListener(this);

        // Next starts disabled at half alpha; only the checkbox listener below enables it.
        nextStep.setAlpha(0.5f);
        nextStep.setEnabled(false);
        cb_next.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nextStep.setAlpha(isChecked ? 1f : 0.5f);
                nextStep.setEnabled(isChecked);
            }
        });

        mWifiListComparator = new WifiListComparator();
        mWifiManager = NetWorkUtils.getInstance().getmWifiManager(mActivity);

        // Requests a scan at once and then every 10000 ms (10 s). Results arrive only as
        // SCAN_RESULTS_AVAILABLE_ACTION broadcasts, so the list refreshes only while the receiver
        // is registered, from onResume to onPause. onDestroyView cancels the timer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mWifiManager != null)
                    mWifiManager.startScan();
            }
        }, 0, 10000);

        // Plays the audio cue for this step as soon as the view is ready.
        mSoundPlayer = SoundPlayer.getInstance(mActivity);
        mSoundPlayer.playStep4Sound();
    }

    @Override
    public void onResume() {
        super.onResume();
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mActivity.registerReceiver(wifiReceiver, filter);

        // The field is filled only when a non-empty SSID was saved, and focus then moves to the
        // password, the field still to fill.
        if (!TextUtils.isEmpty(PreferenceUtil.getInstance().getShareData("config_ssid"))) {
            wifiName1.setText(PreferenceUtil.getInstance().getShareData("config_ssid"));
            wifiPwd1.requestFocus();
        }

        if (mSoundPlayer != null) {
            mSoundPlayer.resumeAudio();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // paused.
        mActivity.unregisterReceiver(wifiReceiver);

        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan timer and the Elian set-up begin with the view, so both end with it, whether or
        // not Next was pressed.
        timer.cancel();
        JniUtil.stopElian();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The shared player is released only when the fragment itself is destroyed, after the view
        // is gone.
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the cue. Showing the page again fetches the player and replays the step
        // sound.
        if (hidden && mSoundPlayer != null) {
            //当前页面不显示的时候
            mSoundPlayer.stopAudio();
        } else {
            //当前页面显示的时候
            mSoundPlayer = SoundPlayer.getInstance(mActivity);
            mSoundPlayer.playStep4Sound();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.send_new_btn:
                // The field texts are passed as typed, without trimming.
                startConfiguration(wifiName1.getText().toString(), wifiPwd1.getText().toString());
                break;

            case R.id.next_step:
                // The broadcast is stopped before leaving, so the search screen does not run
                // alongside it.
                JniUtil.stopElian();
                startActivity(new Intent(mActivity, DevSearchPage.class));
                break;
            case R.id.close://返回
                // Asks the host to show fragment 1; nothing happens if the host is not an
                // AddWifiDeviceDelegate.
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(1, null);
                }
                break;

            case R.id.wifi_list:
                // On API 23 and above, the location permission is requested if fine location is
                // missing. The request is asynchronous, so the code goes on to the location check
                // without waiting for the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE}, WIFI_SCAN_PERMISSION_CODE);
                }

                // Scan results are not shown while location is off, so a dialog offers to open the
                // location settings instead of the list.
                if (!isGPSOPen()) {
                    new CustomDialog(mActivity)
                            .setContentText("位置服务未打开，无法显示WiFi")
                            .setConfirmText("打开位置开关")
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    Intent serviceIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(serviceIntent);
                                }
                            })
                            .setCancelText(android.R.string.cancel).show();
                } else {
                    // A fresh scan is requested, but the popup first shows the current wifiList;
                    // the receiver refreshes it when the results come in.
                    if (mWifiManager != null)
                        mWifiManager.startScan();
                    showWifiListWindow();
                }
                break;

            case R.id.wifi_pwd_hidden:
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    pwdBtn.setImageResource(R.mipmap.ic_password_show);
                    wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdBtn.setImageResource(R.mipmap.ic_password_hidden);
                    wifiPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor at the end of the trimmed text. For example, "abc " has length 4
                // but trims to 3, so the cursor lands at 3.
                wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WIFI_SCAN_PERMISSION_CODE:
                // On grant, a scan starts and the method returns, so no toast is shown. An empty
                // result array, such as a cancelled request, or a denial shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWifiManager.startScan();
                    return;
                }
                ToastUtil.showLongToast(mActivity, R.string.permisstion_deny);
                break;
            default:
                break;
        }
    }

    /**
     * Binds rows straight from the outer wifiList field, so a list swapped in by the receiver
     * shows after notifyDataSetChanged.
     */
    class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View mainView = LayoutInflater.from(mActivity).inflate(
                    R.layout.item_simple_with_imageview, parent, false);

            return new MyViewHolder(mainView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {

            viewHolder.tvItemWifiName.setText(wifiList.get(position).SSID);

            viewHolder.itemview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copies the tapped SSID, moves the cursor to its end and closes the popup.
                    // Closing runs the dismiss listener, which rotates the arrow back.
                    wifiName1.setText(wifiList.get(position).SSID);
                    wifiName1.setSelection(wifiList.get(position).SSID.length());
                    dismissWifiListWindow();
                }
            });

        }

        @Override
        public int getItemCount() {
            return wifiList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View itemview;
            TextView tvItemWifiName;

            MyViewHolder(View itemView) {
                super(itemView);
                itemview = itemView;
                tvItemWifiName = itemView
                        .findViewById(R.id.tv_item);
            }
        }
    }

    /**
     * Stops the cue and rotates the list arrow from 0 to 180 degrees over 500 ms. The dismiss
     * listener turns it on from 180 to 360, so it ends where it began.
     */
    private void showWifiListWindow() {
        if (mSoundPlayer != null) {
            mSoundPlayer.stopAudio();
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 0, 180).setDuration(500);
        animator.start();

        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_wifilist, null, false);
        SmartRefreshLayout ptr = view.findViewById(R.id.list_view_frame);
        // Only pull-to-refresh is used. It requests a scan and ends the refresh animation at once;
        // the new rows arrive later through the receiver.
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                if (mWifiManager != null)
                    mWifiManager.startScan();
                refreshLayout.finishRefresh();
            }
        });
        RecyclerView mWifiRecyclerView = view.findViewById(R.id.recycler_view);
        // The new adapter is stored in the field so the receiver can notify it while this popup is
        // open.
        mWifiRecyclerView.setAdapter(mWifiListAdapter = new WifiListAdapter());
        mWifiRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A background, together with outside-touchable and focusable, lets a tap outside the
        // popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.slide_animation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 180, 360).setDuration(500);
                animator.start();
            }
        });
        popupWindow.showAtLocation(ll_container, Gravity.CENTER, -1, -1);
    }

    private void dismissWifiListWindow() {
        // The null check makes a second call harmless once the popup has been dismissed and
        // cleared.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private void startConfiguration(String ssid, String pwd) {
        switchViewOnConfiguration(true);
        sendback.startRippleAnimation();

        // After 8000 ms the form is restored and the ripple stops. A second send cannot overlap,
        // because the send button stays disabled until then.
        sendNewBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchViewOnConfiguration(false);
                sendback.stopRippleAnimation();
            }
        }, 8000);

        // These two keys are read back in initView and onResume to refill the form.
        PreferenceUtil.getInstance().putShareData("config_ssid", ssid);
        PreferenceUtil.getInstance().putShareData("config_pwd", pwd);

        // The SSID is added to the saved history set, which is written back as a new HashSet; an
        // SSID already present is not stored twice.
        HashSet<String> ssidSet = (HashSet<String>) PreferenceUtil.getInstance().getStringSetShareData("config_ssids");
        ssidSet.add(ssid);
        PreferenceUtil.getInstance().putStringSetShareData("config_ssids", new HashSet<>(ssidSet));

        // The native sender is called after the values are saved, with the WPA auth mode whatever
        // the router uses.
        JniUtil.sendElian(ssid, pwd, AuthModeWPA);
    }

    private void switchViewOnConfiguration(boolean isActing) {
        // Every child of ll_main except the RippleBackground is dimmed to 0.1 and made unclickable
        // while sending, then restored to 1 and clickable, so the ripple stays fully visible.
        for (int i = 0; i < ll_main.getChildCount(); i++) {
            View child = ll_main.getChildAt(i);
            if (!(child instanceof RippleBackground)) {
                child.setAlpha(isActing ? 0.1f : 1f);
                child.setClickable(!isActing);
            }
        }

        wifiPwd1.setCursorVisible(!isActing);

        // Next's alpha is set after the loop from the checkbox alone: 1.0 when ticked, else 0.5,
        // including while sending.
        nextStep.setAlpha(cb_next.isChecked() ? 1.0f : 0.5f);

        sendback.setAlpha(1.0f);

        // The selected state gives the send button its in-progress look, and disabling it blocks
        // new sends until the 8000 ms callback.
        sendNewBtn.setSelected(isActing);
        sendNewBtn.setEnabled(!isActing);
    }

    private boolean isGPSOPen() {
        LocationManager locationManager
                = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager.
                isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean network = locationManager.
                isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Location counts as on if either the GPS or the network provider is enabled.
        return gps || network;

    }

    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // The list is fetched anew and sorted strongest first before the adapter, if a
                // popup is open, redraws.
                wifiList = NetWorkUtils.getInstance().getWifiScanResult(mActivity);
                Collections.sort(wifiList, mWifiListComparator);
                if (mWifiListAdapter != null) {
                    mWifiListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    class WifiListComparator implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult o1, ScanResult o2) {
            // Sorts by level, strongest first. For levels -40 and -70, compare gives -70 - (-40) =
            // -30, so -40 comes first.
            return o2.level - o1.level;
        }

    }
}
