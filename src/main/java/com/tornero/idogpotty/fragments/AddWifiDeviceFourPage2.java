/*
 * Lets the user type or pick the Wi-Fi SSID and password that the device will be configured with.
 * A Timer starts a Wi-Fi scan every 10 seconds. The receiver registered in onResume replaces
 * wifiList with the sorted scan results, and the popup's adapter reads that same field, so each
 * refresh shows the latest results. Picking an entry fills the SSID field, and the next button
 * packs both fields into a DataBean and asks the host to show step 5. The fields are prefilled
 * from the config_ssid and config_pwd preferences that AddWifiDeviceFivePage2 saves.
 */
package com.tornero.idogpotty.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.AddWifiDevicePage2;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.SoundPlayer;
import com.tornero.idogpotty.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddWifiDeviceFourPage2 extends BaseFragment implements View.OnClickListener {

    private WifiBroadcastReceiver wifiReceiver;
    private PopupWindow popupWindow;
    private LinearLayout ll_container;
    private EditText wifiName1;
    private EditText wifiPwd1;
    private ImageButton pwdBtn;
    private ImageButton wifiListBtn;
    private ImageButton close;
    private Button nextStep;
    private Button sendNewBtn;
    private boolean isShowPwd;
    private SmartRefreshLayout ptr;
    private RecyclerView mWifiRecyclerView;
    private WifiManager mWifiManager;
    private Timer mTimer;
    private WifiListAdapter mWifiListAdapter;
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult, which matches the
     * result by this value.
     */
    private final int WIFI_SCAN_PERMISSION_CODE = 101;
    /**
     * Replaced rather than updated in place on each scan result. It starts empty, so the popup
     * lists nothing before the first scan arrives.
     */
    private List<ScanResult> wifiList = new ArrayList<>();
    private WifiListComparator mWifiListComparator;
    private SoundPlayer mSoundPlayer;

    public static AddWifiDeviceFourPage2 newInstance() {
        return new AddWifiDeviceFourPage2();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_four2;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {

        ll_container = (LinearLayout) view.findViewById(R.id.content);
        wifiName1 = (EditText) view.findViewById(R.id.wifi_name1);
        wifiPwd1 = (EditText) view.findViewById(R.id.wifi_pwd1);
        pwdBtn = (ImageButton) view.findViewById(R.id.wifi_pwd_hidden);
        wifiListBtn = (ImageButton) view.findViewById(R.id.wifi_list);
        // The password is prefilled here at view creation, while the SSID is prefilled on each
        // onResume.
        wifiPwd1.setText(PreferenceUtil.getInstance().getShareData("config_pwd"));

        sendNewBtn = (Button) view.findViewById(R.id.send_new_btn);
        close = (ImageButton) view.findViewById(R.id.close);
        nextStep = (Button) view.findViewById(R.id.next_step);

        pwdBtn.setOnClickListener(this);
        close.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        wifiListBtn.setOnClickListener(this);

        mWifiListComparator = new WifiListComparator();
        mWifiManager = NetWorkUtils.getInstance().getmWifiManager(mActivity);
        mTimer = new Timer();
        // Runs on the Timer's own thread, first immediately (delay 0) and then every 10000 ms,
        // until onDestroy cancels the Timer.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mWifiManager != null) {
                    mWifiManager.startScan();
                }
            }
        }, 0, 10000);

        mSoundPlayer = SoundPlayer.getInstance(mActivity);
        // Plays the step-4 prompt, then asks the host to connect. The host must be an
        // AddWifiDevicePage2 because of the cast on the next line.
        mSoundPlayer.playStep4Sound();
        ((AddWifiDevicePage2)mActivity).doConnect();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on every resume and unregistered in onPause, so registrations and
        // unregistrations pair one to one.
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mActivity.registerReceiver(wifiReceiver, filter);

        // Only a non-empty saved SSID overwrites the field. Focus then moves to the password,
        // since the network name is already filled in.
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
        mActivity.unregisterReceiver(wifiReceiver);
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the periodic scans; otherwise the Timer thread would keep calling
        // startScan after the fragment is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && mSoundPlayer != null) {
            mSoundPlayer.stopAudio();
        } else {
            // When the fragment is shown again, the step-4 prompt is replayed. This branch also
            // runs when the fragment is hidden and no player exists.
            mSoundPlayer = SoundPlayer.getInstance(mActivity);
            mSoundPlayer.playStep4Sound();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step:
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before switching pages so that it does not stay open over
                // step 5.
                imm.hideSoftInputFromWindow(wifiPwd1.getWindowToken(), 0);
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    // Only the SSID and password are set. The bean carries no ScanResult, so
                    // AddWifiDeviceFivePage2 skips its connect2 calls for it.
                    AddWifiDeviceFivePage2.DataBean dataBean = new AddWifiDeviceFivePage2.DataBean();
                    dataBean.setSsid(wifiName1.getText().toString());
                    dataBean.setPwd(wifiPwd1.getText().toString());
                    ((AddWifiDeviceDelegate) mActivity).showFragment(5, dataBean);
                }

                break;
            case R.id.close:
                if(mActivity instanceof AddWifiDeviceDelegate){
                    ((AddWifiDeviceDelegate) mActivity).showFragment(2,null);
                }
                break;
            case R.id.wifi_list:
                // On Android 6.0 and later, scan results require location permission. The popup
                // opens either way, and a grant triggers a fresh scan in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE}, WIFI_SCAN_PERMISSION_CODE);
                }
                showWifiListWindow();

                break;
            case R.id.wifi_pwd_hidden:
                // Flips between visible and masked password text and swaps the icon to match.
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    pwdBtn.setImageResource(R.mipmap.ic_password_show);
                    wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdBtn.setImageResource(R.mipmap.ic_password_hidden);
                    wifiPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor at the length of the trimmed text after the transformation
                // changes; for example, for "secret" it lands at position 6, after the last
                // character.
                wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WIFI_SCAN_PERMISSION_CODE:
                // Only the first result decides, which belongs to ACCESS_FINE_LOCATION because it
                // was requested first. An empty result array, as when the request is interrupted,
                // is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mWifiManager.startScan();
                } else {
                    // Permission Denied
                    ToastUtil.showLongToast(mActivity, R.string.permisstion_deny);
                }
                break;
            default:
                break;
        }
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();
                if (NetworkInfo.State.CONNECTED == state) {
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Swaps in fresh results and sorts them strongest first. The adapter exists only
                // after the popup has been opened once, so before that only the list is updated.
                wifiList = NetWorkUtils.getInstance().getWifiScanResult(mActivity);
                Collections.sort(wifiList, mWifiListComparator);
                if (mWifiListAdapter != null) {
                    mWifiListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showWifiListWindow() {
        if (mSoundPlayer != null) {
            mSoundPlayer.stopAudio();
        }
        // Rotates the arrow from 0 to 180 degrees over 500 ms. The dismiss listener continues from
        // 180 to 360, so after each open and close the arrow is back at its starting orientation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 0f, 180f).setDuration(500);
        animator.start();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_wifilist, null);
        ptr = (SmartRefreshLayout) view.findViewById(R.id.list_view_frame);
        ptr.setEnableLoadMore(false);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull starts a scan and ends the refresh spinner at once. New entries arrive
                // later through the broadcast receiver, not through this callback.
                if (mWifiManager != null) {
                    mWifiManager.startScan();
                }
                refreshLayout.finishRefresh();
            }
        });

        mWifiRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // A new adapter is made each time the popup opens, and mWifiListAdapter then points to it
        // so the receiver notifies the current list.
        mWifiRecyclerView.setAdapter(mWifiListAdapter = new WifiListAdapter());
        mWifiRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.slide_animation);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(wifiListBtn, "rotation", 180f, 360f).setDuration(500);
                animator.start();
            }
        });
        popupWindow.showAtLocation(ll_container, Gravity.CENTER, 0, 0);
    }

    /**
     * Setting popupWindow to null makes a second call do nothing. dismiss also fires the dismiss
     * listener that rotates the arrow back.
     */
    private void dismissWifiListWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void onConnected() {
        ToastUtil.showShortToast(mActivity,R.string.connect_success);
    }

    class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_wifi_list2, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

                holder.tvItemWifiName.setText(wifiList.get(position).SSID);
                // The click handler captures the bind position but reads wifiList again at click
                // time, so it indexes whatever list is current then.
                holder.itemview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the password only when a different network is picked. For
                        // example, if the field holds Home, tapping Office clears the password,
                        // while tapping Home keeps it.
                        if (!wifiList.get(position).SSID.equals(wifiName1.getText().toString().trim())) {
                            wifiPwd1.setText("");
                        }
                        wifiName1.setText(wifiList.get(position).SSID);
                        wifiName1.setSelection(wifiList.get(position).SSID.length());

                        dismissWifiListWindow();
                    }
                });

        }

        @Override
        public int getItemCount() {
            // Follows the size of the current list, so empty scan results give an empty popup.
            return wifiList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView tvItemWifiName;
            View itemview;

            public MyViewHolder(View itemView) {
                super(itemView);
                itemview = itemView;
                tvItemWifiName = (TextView) itemView.findViewById(R.id.tv_item_wifi_name);
            }
        }
    }

    class WifiListComparator implements Comparator<ScanResult> {
        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            // Sorts by signal level, strongest first. For levels -40 and -70, the result is -70
            // minus -40, which is -30, so the -40 network comes first.
            return rhs.level - lhs.level;
        }
    }

}
