/*
 * Shows the signed-in account's devices in a list and keeps it current. Each load posts the saved
 * token to searchDev and fills the adapter from the reply. Reloads are triggered by three RxBus
 * event types, by the tab being shown again, and by the first view setup. When the account is
 * offline, the list is cleared and nothing is requested. Both Rx subscriptions and the adapter's
 * polling callback are released in onDestroy.
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.DevAddMethodsPage2;
import com.tornero.idogpotty.adapters.DevListAdapter;
import com.tornero.idogpotty.domain.DeviceInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The device tab: the account's devices (with their unread alarm counts) in DevListAdapter, whose
 * footer adds a device. Reloads when a device is added, removed or changed (10006), alarms were
 * read (10008), after a login (10002) and when the tab is shown again; logged out it is empty.
 */
public class MainDevicePage extends BaseFragment {
    /**
     * Created in initData, before initView uses it, and kept for the fragment's life; its polling
     * handler is stopped in onDestroy.
     */
    private DevListAdapter mDevListAdapter;
    private Subscription mEventSubscription;
    /**
     * Holds only the latest searchDev call; each loadDevices overwrites it, so onDestroy can
     * cancel only the request started last.
     */
    private Subscription mSubscription;

    public static MainDevicePage newInstance() {
        return new MainDevicePage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_device;
    }

    @Override
    protected void initData() {
        mDevListAdapter = new DevListAdapter(mActivity);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.iv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline account gets a token-expired event in place of the add-device screen.
                if (!PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                } else if (QMUIDisplayHelper.isNotFastClick()) {
                    startActivity(new Intent(mActivity, DevAddMethodsPage2.class));
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mDevListAdapter.setFooterView(R.layout.item_device_footer);
        // The adapter is given the page's root view as well as its list, for use by its own code.
        mDevListAdapter.setParentView(view);
        recyclerView.setAdapter(mDevListAdapter);

        // Events are delivered on the main thread because loadDevices and the adapter touch views.
        mEventSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        int type = dataBeanEvent.getMsgType();
                        if (type == DataBeanEvent.TYPE_DEVICE_LIST_REFRESH || type == DataBeanEvent.TYPE_NEW_NOTIFICATION
                                || type == DataBeanEvent.TYPE_TOKEN_REVALID) {
                            loadDevices();
                        }
                    }
                });
        // The first load runs once the list and event hookup are ready.
        loadDevices();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Called when a transaction hides or shows this fragment; only becoming visible triggers a
        // reload.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadDevices();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's 60 s poll runs until it is taken off its handler.
        mDevListAdapter.mHander.removeCallbacks(mDevListAdapter.getDevDetaiRunnable);
        // Without this, the bus keeps the listener and would reload an adapter whose views are
        // gone.
        if (mEventSubscription != null && !mEventSubscription.isUnsubscribed()) {
            mEventSubscription.unsubscribe();
        }
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    private void showDevices(List<DeviceInfo> devices) {
        // The adapter's list is replaced outright and fully redrawn; an empty list clears the
        // screen.
        mDevListAdapter.setDeviceList(devices);
        mDevListAdapter.notifyDataSetChanged();
    }

    /**
     * 我的设备: code "01" gives the devices in param, "02" none, "03" an expired login.
     */
    private void loadDevices() {
        // Offline means no request at all: the list is shown empty and the method returns.
        if (!PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
            showDevices(new ArrayList<DeviceInfo>());
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        // The token is sent as a one-field JSON body, e.g. {"token":"..."}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs on a new thread and its reply is handled on the main thread, where the
        // adapter may be touched.
        mSubscription = Http.getInstance().getNormalService().searchDev(body)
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
                        JSONObject json = JSON.parseObject(s);
                        switch (json.getString("code")) {
                            case "01":
                                showDevices(json.getJSONArray("param").toJavaList(DeviceInfo.class));
                                // Online status is fetched only after the new list is in the
                                // adapter, so it applies to these devices.
                                mDevListAdapter.getDevicesOnlineInfo();
                                break;
                            case "03":
                                // An expired login leaves the old list showing; the reload comes
                                // from the 10002 event after logging in again.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                // "02" and every other code clear the list.
                                showDevices(new ArrayList<DeviceInfo>());
                                break;
                        }
                    }
                });
    }
}
