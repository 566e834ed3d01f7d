/*
 * Shows the account's devices as cards in a RecyclerView, with an optional trailing footer row
 * whose click starts the add-device flow. Each card takes its text from a DeviceInfo in
 * deviceList, its picture from a cached file in the external cache directory, and its online badge
 * from devOnlineStateMap. Creating the adapter starts a task on the main-thread Handler that
 * repeats every 60 seconds. While the account is online, each run refreshes devOnlineStateMap from
 * the server; every run also posts an RxBus event saying whether the phone is joined to a device
 * access point. Card clicks open device pages with extras filled by setIntent, and a long press on
 * the picture deletes the device after a confirmation dialog and a server call.
 */
package com.tornero.idogpotty.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.AddWifiDevicePage2;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.activities.devicepages.ControlPage;
import com.tornero.idogpotty.activities.devicepages.DevSettingPage;
import com.tornero.idogpotty.activities.devicepages.DevSharePage;
import com.tornero.idogpotty.activities.devicepages.LooDetailPage;
import com.tornero.idogpotty.activities.devicepages.MIUIActivity;
import com.tornero.idogpotty.domain.DeviceInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.BadgeView;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.RoundedImageView.RoundedImageView;
import com.xiaowei.core.rx.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevListAdapter extends RecyclerView.Adapter<DevListAdapter.ViewHolder> {
    private Activity context;
    private List<DeviceInfo> deviceList;
    /**
     * Maps a device MAC to true when the server last reported it online; onBindViewHolder writes
     * the state view only for MACs that have an entry here.
     */
    private HashMap<String, Boolean> devOnlineStateMap;
    /**
     * Layout resource of the footer row; a value of zero or less means there is no footer, and
     * getItemCount and getItemViewType both test it with > 0.
     */
    private int mFooterViewRes;
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_FOOTER = 1;
    private final static int TYPE_NORMAL = 2;
    /**
     * Label prefixes read once from resources in the constructor and joined with the two counts on
     * every card.
     */
    private final String surplus_aps_count, stock_aps_count;
    private View parentView;
    /**
     * Main-thread Handler that runs GetDevInfoRunnable; the runnable reposts itself through it on
     * each run.
     */
    public Handler mHander = new Handler();
    public GetDevInfoRunnable getDevDetaiRunnable = null;

    /**
     * Polling task whose run reposts itself before doing any work, so the next run is already
     * scheduled whatever the network checks below do.
     */
    public class GetDevInfoRunnable implements Runnable {

        GetDevInfoRunnable() {
        }

        @Override
        public void run() {
            //每60秒执行一次run方法
            mHander.postDelayed(this, 60000);
            // The server query runs only when the stored isAccountOnline flag is true; a missing
            // key reads as false.
            boolean isOnline = PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline", false);
            if (isOnline) {
                getDevicesOnlineInfo();
            }
            // The SSID can come back wrapped in double quotes, so the quotes are stripped before
            // the prefix test; a null or empty SSID counts as not being on a device access point.
            String mssid = NetWorkUtils.getInstance().getSSID(context);
            final boolean isAP = !TextUtils.isEmpty(mssid) && mssid.replace("\"", "").startsWith("I-Dogpotty-H");
            // One of the two events is posted on every run, so subscribers get a fresh
            // access-point state each minute.
            if (isAP) {
                //发送消息
                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_NETWORK_UNAVAILABLE));
            } else {
                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_NETWORK_AVAILABLE));
            }
        }
    }


    /**
     * The field initializer leaves getDevDetaiRunnable null before this body runs, so the null
     * test always passes and every new adapter posts its own first poll at once.
     */
    public DevListAdapter(Activity context) {
        this.context = context;
        surplus_aps_count = context.getResources().getString(R.string.surplus_aps_count);
        stock_aps_count = context.getResources().getString(R.string.stock_aps_count);
        this.deviceList = new ArrayList<>();
        this.devOnlineStateMap = new HashMap<>();
        if (getDevDetaiRunnable == null) {
            getDevDetaiRunnable = new GetDevInfoRunnable();
            mHander.post(getDevDetaiRunnable);
        }
    }

    /**
     * Keeps the caller's list itself and sorts it in place by DeviceInfo's natural order, so the
     * caller sees the new order too; nothing is notified, so the caller must refresh the
     * RecyclerView.
     */
    public void setDeviceList(List<DeviceInfo> deviceList) {
        this.deviceList = deviceList;
        Collections.sort(this.deviceList);
    }

    public void setParentView(View view) {
        this.parentView = view;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // A footer row inflates the footer layout; every other view type, and every row when no
        // footer is set, inflates the device card.
        if (mFooterViewRes > 0 && viewType == TYPE_FOOTER) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(mFooterViewRes, parent, false);
            holder = new ViewHolder(layout, viewType);
        } else {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            holder = new ViewHolder(layout, viewType);
        }
        return holder;
    }

    /**
     * 设置底部view
     */
    public void setFooterView(@LayoutRes int footerView) {
        // The footer becomes the last row, so the inserted position is getItemCount() - 1; e.g.
        // with 3 devices the count becomes 4 and position 3 is announced.
        mFooterViewRes = footerView;
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row can be the footer, and only while a footer layout is set; e.g. with 3
        // devices and a footer, position 3 is TYPE_FOOTER and positions 0 to 2 are TYPE_NORMAL.
        return mFooterViewRes > 0 && position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter, even when a footer is set.
        if (deviceList == null) {
            return 0;
        }
        return mFooterViewRes <= 0 ? deviceList.size() : deviceList.size() + 1;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            // Device rows map one-to-one onto deviceList because no header row comes before them.
            final DeviceInfo deviceInfo = deviceList.get(position);
            final String remoteId = deviceInfo.getMac();
            holder.devName.setText("I-Dogpotty-" + remoteId);
            RoundedImageView imageView = holder.devPreview;
            // The default picture is set first so that a recycled card does not keep the previous
            // device's image when no cached file exists.
            imageView.setImageResource(R.mipmap.ic_default_pic);
            File writeFileDir = context.getApplication().getExternalCacheDir();
            if (writeFileDir != null) {
                // Snapshots are looked up as <MAC>.jpg in the app's external cache directory and
                // decoded on the UI thread while binding.
                String filePath = writeFileDir.getPath() + File.separator + remoteId + ".jpg";
                File picFile = new File(filePath);
                if (picFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(picFile.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                }
            }

            // Without a map entry, for example before the first online query returns, the state
            // view is left as the layout or the last bind set it.
            if (devOnlineStateMap.containsKey(remoteId)) {
                boolean onlineState = devOnlineStateMap.get(remoteId);
                int res = onlineState ? R.drawable.shape_corner_positive_bg : R.drawable.shape_corner_negative_bg;
                holder.devState.setBackgroundResource(res);
                holder.devState.setText(onlineState ? R.string.device_online : R.string.device_offline);
            }
            // The labels and counts are joined with no separator; e.g. labels "Rest:" and "Stock:"
            // with counts 5 and 20 give "Rest:5Stock:20".
            final String txt = surplus_aps_count + deviceInfo.getSurplus_aps_count() + stock_aps_count + deviceInfo.getStock_aps_count();

            holder.tvLooRest.setText(txt);
            // The listeners capture the bound position, so each one acts on whatever device is at
            // that index of deviceList when it is clicked.
            holder.devPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation happens only when isNotFastClick returns true, so rapid repeat taps
                    // are filtered.
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        startPreview(position);
                    }
                }
            });
            // Returning true consumes the long press, so it does not also fire the preview click.
            holder.devPreview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    deleteDev(position);
                    return true;
                }
            });
            // Exactly one of the two views is visible: admins (isAdmin 1) get the share button,
            // and everyone else gets the shared marker.
            holder.ivISShare.setVisibility(deviceInfo.getIsAdmin() == 1 ? View.GONE : View.VISIBLE);
            holder.devShare.setVisibility(deviceInfo.getIsAdmin() == 1 ? View.VISIBLE : View.GONE);
            holder.devShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        Intent intent = new Intent(context, DevSharePage.class);
                        intent.putExtra("devNum", deviceList.get(position).getMac());
                        context.startActivity(intent);
                    }
                }
            });
            holder.devSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        Intent intent = new Intent(context, DevSettingPage.class);
                        setIntent(position, intent);
                        context.startActivity(intent);
                    }
                }
            });
            holder.tvLooRest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        Intent intent = new Intent(context, LooDetailPage.class);
                        setIntent(position, intent);
                        context.startActivity(intent);
                    }
                }
            });
            holder.devAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (QMUIDisplayHelper.isNotFastClick()) {
                        Intent intent = new Intent(context, AlarmListPage.class);
                        setIntent(position, intent);
                        context.startActivity(intent);
                    }
                }
            });
            // The badge is set up again on every bind: it is anchored to the alarm button, aligned
            // to the end and shows the device's alarm count.
            holder.badgeView.setHideOnNull(true);
            holder.badgeView.setGravity(Gravity.END);
            holder.badgeView.setTargetView(holder.devAlarm);
            holder.badgeView.setText(deviceInfo.getAlarmCount());
            holder.badgeView.setTextSize(9);
        } else {
            if (getItemViewType(position) == TYPE_HEADER) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (QMUIDisplayHelper.isNotFastClick()) {
                            startPreview(position);
                        }
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add-device flow opens only while the account is marked online;
                        // otherwise a token-expired event is posted for subscribers to handle.
                        if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")) {
                            if (QMUIDisplayHelper.isNotFastClick()) {
                                // Phones whose manufacturer matches this name go to MIUIActivity
                                // first; all others open the Wi-Fi add page directly, with default
                                // connection extras and no device number yet.
                                if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                                    context.startActivity(new Intent(context, MIUIActivity.class));
                                } else {
                                    Intent intent = new Intent(context, AddWifiDevicePage2.class);
                                    intent.putExtra("ip", "");
                                    intent.putExtra("port", "9101");
                                    intent.putExtra("devNum", "");
                                    intent.putExtra("devUser", "admin");
                                    intent.putExtra("devPwd", "");
                                    intent.putExtra("devChannelCount", "1");
                                    intent.putExtra("connectChannel", "1");
                                    intent.putExtra("isApConnect", true);
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        }
                    }
                });
            }
        }
    }

    /**
     * Opening the control page needs storage write permission. Without it the user sees a toast, a
     * request with code 1 is made and nothing opens, so the user must tap again after granting.
     */
    private void startPreview(int position) {
        int storage_permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storage_permission != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.showLongToastByString(context, "需要存储权限");
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Intent intent = new Intent(context, ControlPage.class);
            intent.putExtra("alarmCount", deviceList.get(position).getAlarmCount());
            context.startActivity(setIntent(position, intent));
        }
    }

    /**
     * Fills the extras that the device pages share from the DeviceInfo at position and returns the
     * same Intent so calls can be chained. User, password, port and channel count are fixed
     * values, and isApConnect is worked out again from the SSID at click time.
     */
    private Intent setIntent(int position, Intent intent) {
        DeviceInfo deviceInfo = deviceList.get(position);
        String username = "admin";
        String password = "";
        intent.putExtra("isAdmin", deviceInfo.getIsAdmin());
        intent.putExtra("loo_rest", deviceInfo.getSurplus_aps_count());
        intent.putExtra("loo_total", deviceInfo.getAps_count());
        intent.putExtra("ip", "");
        intent.putExtra("devName", "");
        intent.putExtra("port", "9101");
        intent.putExtra("devNum", deviceInfo.getMac());
        intent.putExtra("devUser", username);
        intent.putExtra("devPwd", password);
        intent.putExtra("devChannelCount", "1");
        intent.putExtra("share_notice", deviceInfo.getShare_notice());
        intent.putExtra("connectChannel", deviceInfo.getDeviceChannel());
        String mssid = NetWorkUtils.getInstance().getSSID(context);
        final boolean isAP = !TextUtils.isEmpty(mssid) && mssid.replace("\"", "").startsWith("I-Dogpotty-H");
        intent.putExtra("isApConnect", isAP);
        intent.putExtra("size", deviceInfo.getSize());
        return intent;
    }

    /**
     * Asks for confirmation before deleting; cancel only closes the dialog, and only confirm
     * reaches delDev.
     */
    private void deleteDev(final int position) {
        DeviceInfo deviceInfo = deviceList.get(position);
        final String guid = deviceInfo.getMac();
        new CustomDialog(context, CustomDialog.NORMAL_TYPE).setTitleText(android.R.string.dialog_alert_title)
                .setContentText("确定删除" + guid + "?")
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog sweetAlertDialog) {
                        delDev(position);
                    }
                })
                .setCancelText(android.R.string.cancel)
                .setCancelClickListener(null)
                .show();
    }

    /**
     * Posts the token and the MAC as a JSON body, runs the request on a new thread and handles the
     * reply on the main thread, where the list may be changed.
     */
    private void delDev(final int position) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", deviceList.get(position).getMac());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().delDev(body).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        // Reply code 01 means the delete succeeded, 03 means the token expired,
                        // and any other code shows the server's message.
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToastByString(context, "设备删除成功");
                                // Later rows shift up one place, so notifyItemRangeChanged rebinds
                                // them and refreshes the positions their listeners captured; e.g.
                                // deleting position 1 of 4 leaves 3 items and rebinds positions 1
                                // and 2. Deleting the last item skips that call because no rows
                                // follow it.
                                deviceList.remove(position);
                                notifyItemRemoved(position);
                                if (position != deviceList.size()) {
                                    notifyItemRangeChanged(position, deviceList.size() - position);
                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(context, jsonObject.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Asks the server for the online state of all the account's devices; reply handling runs on
     * the main thread like delDev.
     */
    public void getDevicesOnlineInfo() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Http.getInstance().getNormalService().devOnline(body).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject resObj = JSON.parseObject(s);
                        String code = resObj.getString("code");
                        // On a reply other than 01 the map keeps its previous entries, but the
                        // list is still redrawn.
                        if (code.equals("01")) {
                            JSONArray jsonArray = resObj.getJSONArray("param");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject stateObj = jsonArray.getJSONObject(i);
                                String deviceNum = stateObj.getString("device_mac");
                                String deviceOnline = stateObj.getString("equipment_online_status");
                                // Any status other than "online", ignoring case, is stored as
                                // offline; a MAC that repeats overwrites its earlier entry.
                                devOnlineStateMap.put(deviceNum, deviceOnline.equalsIgnoreCase("online"));
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
    }

    /**
     * Caches one card's child views so binding does not call findViewById again for recycled rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView devName, devState, devShare;
        RoundedImageView devPreview;
        ImageButton devSet, devAlarm;
        TextView tvLooRest;
        ImageView ivISShare;
        BadgeView badgeView;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == mFooterViewRes)
                return;

            devName = itemView.findViewById(R.id.tv_item_devname);
            devState = itemView.findViewById(R.id.tv_item_devstate);
            devSet = itemView.findViewById(R.id.ib_set);
            devShare = itemView.findViewById(R.id.ib_share);
            devAlarm = itemView.findViewById(R.id.ib_alarm);
            devPreview = itemView.findViewById(R.id.iv_item_goodspre);
            tvLooRest = itemView.findViewById(R.id.tv_loo_rest);
            ivISShare = itemView.findViewById(R.id.iv_is_share);
            // Each holder creates its own badge view, which onBindViewHolder anchors to the alarm
            // button.
            badgeView = new BadgeView(context);

        }
    }
}
