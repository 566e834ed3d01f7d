/*
 * Shows one device's alarm records in a pull-to-refresh list that loads 20 at a time from the
 * server, and lets the user mark alarms read, delete them, open an alarm's detail page or start
 * video playback. initSettings reads the device number from the intent, and initUi builds the
 * views and starts an automatic refresh that runs refreshAlarmList for page 1. Each JSON reply is
 * merged into alalrmList, filtered and sorted by noSameAddress, and read back by AlarmListAdapter.
 * editAlarms sends read or delete requests and mirrors a successful result in the local list.
 * freeMe cancels the subscriptions and disconnects.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.AlarmInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.play.JVRemotePlayBackActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AlarmListPage extends ConnectBaseActivity {
    private SmartRefreshLayout ptr;
    private RecyclerView mRecyclerView;
    private ImageView ivNoAlarm;
    /**
     * Backing list for AlarmListAdapter. A successful list reply replaces it with the filtered
     * copy from noSameAddress, so the adapter must always read this field and never keep its own
     * reference.
     */
    private ArrayList<AlarmInfo> alalrmList = new ArrayList<AlarmInfo>();
    private AlarmListAdapter mAlarmListAdapter;
    /**
     * mSubscription holds only the most recent HTTP request from refreshAlarmList, editAlarms or
     * dealShareDevice, because each call overwrites it. mBusSubscription holds the event-bus
     * listener.
     */
    private Subscription mSubscription, mBusSubscription;
    /**
     * Read from the intent, defaulting to 0, and only passed on to AlarmDetailPage.
     */
    private int isAdmin;
    /**
     * One-based page index sent as pageNum. A refresh resets it to 1 and each load-more raises it
     * by one. For example, a refresh followed by two load-mores asks for pages 1, 2 and 3, that is
     * items 1–20, 21–40 and 41–60.
     */
    private int PAGE_NUM = 1;
    private static final int PAGE_SIZE = 20;
    private String devNum;


    /**
     * Must run before initUi, because devNum is needed by every request and isAdmin by the detail
     * page. A missing isAdmin extra gives 0.
     */
    @Override
    protected void initSettings() {
        super.initSettings();
        devNum = getIntent().getStringExtra("devNum");
        isAdmin = getIntent().getIntExtra("isAdmin",0);

    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_alarm_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_alarm_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The playback surface is created in code, not taken from page_alarm_list, and its holder
        // is kept in surfaceHolder.
        playSurface=new SurfaceView(this);
        surfaceHolder = playSurface.getHolder();

        ptr = (SmartRefreshLayout) findViewById(R.id.content);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        ivNoAlarm = (ImageView) findViewById(R.id.iv_no_result);
        mRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAlarmListAdapter = new AlarmListAdapter());

        // Refresh and load-more share refreshAlarmList. The boolean tells the callbacks whether to
        // clear the list and which spinner to stop.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                PAGE_NUM++;
                refreshAlarmList(PAGE_NUM,true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                PAGE_NUM = 1;
                refreshAlarmList(PAGE_NUM,false);
            }
        });

        // Fires onRefresh, so the first page is fetched as soon as the page opens without the user
        // pulling.
        ptr.autoRefresh();

        // Every message type falls to default and is ignored. This subscription is held apart from
        // the requests' mSubscription, and freeMe ends it.
        mBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        switch (dataBeanEvent.getMsgType()) {
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * Posts token, device MAC, page size and page number as a JSON body to devAlarmList on a new
     * thread, then handles the reply on the main thread. Code "01" merges alarms into the list,
     * "02" clears the list only on refresh, and any other code posts TYPE_TOKEN_EXPIRED.
     */
    private void refreshAlarmList(int page_num,final boolean isLoadMore) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac",devNum);
        jsonObject.put("pageSize", PAGE_SIZE);
        jsonObject.put("pageNum", page_num);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = Http.getInstance().getNormalService().devAlarmList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        if (isLoadMore) {
                            ptr.finishLoadMore();
                        } else {
                            ptr.finishRefresh();
                        }
                        // Runs only on success, after onNext has updated the list. The empty image
                        // is shown when no alarms remain, for example after a "02" reply to a
                        // refresh.
                        ivNoAlarm.setVisibility(alalrmList.size() > 0 ? View.INVISIBLE : View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isLoadMore) {
                            // Passing false ends the spinner as failed. The list and the empty
                            // image stay as they were.
                            ptr.finishLoadMore(false);
                        } else {
                            ptr.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                JSONArray array = jsonObject.getJSONObject("param").getJSONArray("alarmList");
                                // A refresh starts the list again, so alarms gone from the server
                                // go and changed ones show their new copy. A load-more appends,
                                // and noSameAddress keeps the first copy of each
                                // equipment_alarm_id.
                                if (!isLoadMore) {
                                    alalrmList.clear();
                                }
                                for (int i = 0; i < array.size(); i++) {
                                    // Each array element is bound to AlarmInfo by fastjson, by
                                    // field name.
                                    AlarmInfo alarmInfo = array.getObject(i, AlarmInfo.class);
                                    alalrmList.add(alarmInfo);
                                }
                                // Also drops alarms with an empty equipment_alarm_id and re-sorts
                                // the whole list, so appended rows may not stay at the bottom.
                                alalrmList = noSameAddress(alalrmList);
                                // A full redraw is needed because sorting and deduplication can
                                // move any row.
                                mAlarmListAdapter.notifyDataSetChanged();
                                break;
                            case "02":
                                // On load-more the current rows are kept, so a page past the end
                                // leaves the list unchanged.
                                if (!isLoadMore) {
                                    alalrmList.clear();
                                }
                                mAlarmListAdapter.notifyDataSetChanged();
                                break;
                            default:
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                        }
                    }
                });
    }

    /**
     * action is "read" or "delete". With isAll true the request targets the whole device with an
     * empty alarm id, and position is ignored. Otherwise the request names the alarm at position.
     * On code "01" the local list is changed to match, code "02" shows the server message for
     * deletes, and code "03" posts TYPE_TOKEN_EXPIRED.
     */
    private void editAlarms(final String action, final int position, final boolean isAll) {
        // A single-alarm read gets no progress dialog, because the item is already marked read on
        // screen before the request is sent. The same test guards both dismiss calls, so each
        // shown dialog is dismissed.
        if (!action.equals("read") || isAll)
            showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);
        jsonObject.put("alarm_object", isAll ? "whole" : "single");
        // The ternary never evaluates alalrmList.get(-1) when isAll is true, which is how the menu
        // calls it with position -1.
        jsonObject.put("equipment_alarm_id", isAll ? "" : alalrmList.get(position).getEquipment_alarm_id());
        jsonObject.put("action", action);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = Http.getInstance().getNormalService().devAlarmEdit(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        if (!action.equals("read") || isAll)
                            dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!action.equals("read") || isAll)
                            dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "01":
                                // A successful single read needs no local change here, because the
                                // click handler already set the status to 1.
                                if (action.equals("delete") && !isAll) {
                                    alalrmList.remove(position);
                                    mAlarmListAdapter.notifyItemRemoved(position);
                                    if (position != alalrmList.size()) { // 如果移除的是最后一个，忽略
                                        // Row click handlers capture their index at bind time, so
                                        // the rows after the removed one are rebound to get their
                                        // new indexes. For example, removing index 1 from 5 rows
                                        // leaves 4 rows and rebinds indexes 1 to 3.
                                        mAlarmListAdapter.notifyItemRangeChanged(position, alalrmList.size() - position);
                                    }
                                } else if (action.equals("delete") && isAll) {
                                    alalrmList.clear();
                                    mAlarmListAdapter.notifyDataSetChanged();
                                } else if (action.equals("read") && isAll) {
                                    // Mirrors the server-side read-all by setting status 1, which
                                    // hides every unread marker on redraw.
                                    for (AlarmInfo alarmInfo : alalrmList) {
                                        alarmInfo.setEquipment_alarm_status(1);
                                    }
                                    mAlarmListAdapter.notifyDataSetChanged();
                                }
                                // TYPE_NEW_NOTIFICATION is posted after every successful edit,
                                // whichever action was taken.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_NEW_NOTIFICATION));
                                break;
                            case "02":
                                if (action.equals("delete"))
                                    ToastUtil.showShortToastByString(AlarmListPage.this, jsonObject.getString("message"));
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                break;
                        }
                    }
                });

    }

    /**
     * Sends token and device MAC to recShareDev. Only code "03" is acted on, by posting
     * TYPE_TOKEN_EXPIRED. Errors and other codes leave the screen unchanged.
     */
    private void dealShareDevice(int positionl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = Http.getInstance().getNormalService().recShareDev(requestBody)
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
                        JSONObject jsonObject = JSON.parseObject(s);
                        String code = jsonObject.getString("code");
                        switch (code) {
                            case "02":
                                break;
                            case "01":
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                        }
                    }
                });
    }

    /**
     * Keeps the first occurrence of each non-empty equipment_alarm_id in list order, then sorts by
     * AlarmInfo's natural ordering. For example, ids [A, B, A, ""] give [A, B] before sorting.
     * Each lookup scans the kept list, so the cost grows with the square of the list size.
     */
    private ArrayList<AlarmInfo> noSameAddress(List<AlarmInfo> alarmInfos) {
        ArrayList<AlarmInfo> newAlarmList = new ArrayList<>();
        for (AlarmInfo alarmInfo : alarmInfos) {
            if (!TextUtils.isEmpty(alarmInfo.getEquipment_alarm_id()) && !containName(newAlarmList, alarmInfo.getEquipment_alarm_id())) {
                newAlarmList.add(alarmInfo);
            }
        }
        Collections.sort(newAlarmList);
        return newAlarmList;
    }

    /**
     * Linear search of sr for an alarm whose id equals alalrmID. Entries with empty ids never
     * match.
     */
    private boolean containName(List<AlarmInfo> sr, String alalrmID) {
        boolean isSame = false;
        for (AlarmInfo alarmInfo : sr) {
            if (!TextUtils.isEmpty(alarmInfo.getEquipment_alarm_id()) && alarmInfo.getEquipment_alarm_id().equals(alalrmID)) {
                isSame = true;
                break;
            }
        }
        return isSame;
    }

    /**
     * Asks for confirmation and, on OK, sends the share request through the int overload.
     */
    private void dealShareDevice() {
        new CustomDialog(this)
                .setContentText("接收分享?")
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog mDialog) {
                        dealShareDevice(1);
                    }
                })
                .show();
    }

    /**
     * When the channel is not connected, this only starts a connection and opens nothing, so the
     * user has to tap again once connected. When connected, it passes the channel index, the
     * alarm's video URL as acBuffStr and its HD image path to the playback screen.
     */
    private void startPlayback(int position) {
        if (!channel.isConnected()) {
            connect();
        } else {
            AlarmInfo alarmInfo = alalrmList.get(position);
            Intent intent = new Intent();
            intent.setClass(this, JVRemotePlayBackActivity.class);
            intent.putExtra("IndexOfChannel", channelIndex);
            intent.putExtra("acBuffStr", alarmInfo.getVideo_url());
            intent.putExtra("imgPath", alarmInfo.HDimage_url);
            startActivity(intent);
        }
    }


    /**
     * Reuses a two-action toolbar menu and retitles its items as read-all and delete-all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        menu.findItem(R.id.action_do1).setTitle(R.string.read_all);
        menu.findItem(R.id.action_do2).setTitle(R.string.delete_all);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both actions ask for confirmation first and then call editAlarms with isAll true and
     * position -1. Each still falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_do1:
                new CustomDialog(this)
                        .setContentText(R.string.read_all)
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog mDialog) {
                                editAlarms("read", -1, true);
                            }
                        })
                        .show();
                break;
            case R.id.action_do2:
                new CustomDialog(this)
                        .setContentText(R.string.delete_confirm)
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog mDialog) {
                                editAlarms("delete", -1, true);
                            }
                        })
                        .show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up navigation closes this page instead of going to a parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }


    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // The event-bus subscription and the last stored request are cancelled here, before the
        // connection is closed.
        if (mBusSubscription != null && !mBusSubscription.isUnsubscribed()) {
            mBusSubscription.unsubscribe();
        }
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // Runs after the subscriptions are cancelled, so no reply reaches a torn-down page.
        disconnect();
    }

    /**
     * Connection callbacks are passed straight to ConnectBaseActivity, and this page adds nothing.
     */
    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        super.onNotify(what,arg1,arg2,obj);
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        super.onHandler(what, arg1, arg2, obj);
    }


    /**
     * Casts the view's drawable to BitmapDrawable, so it relies on Glide's asBitmap load, or the
     * placeholder, having filled the view. The result is passed to Bitmap.createBitmap and then
     * sent to the detail page as an intent extra.
     */
    private Bitmap copyImage(ImageView iv) {
        //以下代码获取imageview中的图片，保存为bitmap
        BitmapDrawable mBitmapDrawable = (BitmapDrawable) iv.getDrawable();
        Bitmap bitmap_photo = mBitmapDrawable.getBitmap();
        return Bitmap.createBitmap(bitmap_photo);
    }
    /**
     * Binds alalrmList rows to item_device_alarm views. It reads the outer field on every call, so
     * replacing the list in refreshAlarmList takes effect on the next notify.
     */
    class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(AlarmListPage.this).inflate(R.layout.item_device_alarm, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int i) {
            // Click handlers capture this index, which is why deletions rebind the rows that
            // follow.
            final int position = i;
            final AlarmInfo alarmInfo = alalrmList.get(i);
            // Until the image loads, or when loading fails, the default alarm icon is shown.
            // copyImage then copies whatever the view holds at click time.
            Glide.with(AlarmListPage.this)
                    .load("http://app.vendor.example//store//image/" + alarmInfo.getImage_url())
                    .asBitmap().placeholder(R.mipmap.ic_alram_default).error(R.mipmap.ic_alram_default)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.ivAlarmImage);
            viewHolder.tvAlarmime.setText(alarmInfo.getDate_added());
            viewHolder.tvAlarmTitle.setText(alarmInfo.getEquipment_alarm_id());
            // The video link is hidden, but keeps its space, when the alarm has no video URL.
            viewHolder.tvVideo.setVisibility(TextUtils.isEmpty(alarmInfo.getVideo_url()) ? View.INVISIBLE : View.VISIBLE);
            // Any status other than 1 counts as unread and shows the marker.
            viewHolder.ivUnRead.setVisibility(alarmInfo.getEquipment_alarm_status() != 1 ? View.VISIBLE : View.INVISIBLE);
            viewHolder.tvVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlayback(position);
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the alarm read locally and redraws the row before the request is sent,
                    // so the marker disappears at once even if the server call fails.
                    alarmInfo.setEquipment_alarm_status(1);
                    notifyItemChanged(position);
                    editAlarms("read", position, false);
                    // Besides the alarm's data, the detail page gets fixed connection settings:
                    // empty IP and password, port "9101", user "admin", and one channel.
                    Intent intent = new Intent(AlarmListPage.this, AlarmDetailPage.class);
                    Bitmap bitmap=copyImage(viewHolder.ivAlarmImage);
                    intent.putExtra("isAdmin", isAdmin);
                    intent.putExtra("bitmap", bitmap);
                    intent.putExtra("mHDimage_url",alarmInfo.HDimage_url);
                    intent.putExtra("ip", "");
                    intent.putExtra("port", "9101");
                    intent.putExtra("devNum",devNum);
                    intent.putExtra("devUser","admin");
                    intent.putExtra("devPwd","");
                    intent.putExtra("devChannelCount","1");
                    intent.putExtra("connectChannel","1");
                    intent.putExtra("isApConnect",false);
                    startActivity(intent);
                }
            });
            // Asks for confirmation and then deletes just this alarm by its bound index.
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new CustomDialog(AlarmListPage.this)
                            .setContentText(R.string.delete_confirm)
                            .setCancelText(android.R.string.cancel)
                            .setConfirmText(android.R.string.ok)
                            .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog mDialog) {
                                    editAlarms("delete", position, false);
                                }
                            })
                            .show();
                    // Returning true consumes the long press, so the item's click handler does not
                    // also run.
                    return true;
                }
            });
        }

        /**
         * Reads the live list size, so it always matches what onBindViewHolder can index.
         */
        @Override
        public int getItemCount() {
            return alalrmList.size();
        }

        /**
         * Looks up each child view once per inflated row, so binding does not search the layout
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivAlarmImage;
            TextView tvAlarmTitle, tvAlarmime;
            ImageView ivUnRead;
            TextView tvVideo;
            ImageView ivLeftArrow;

            public ViewHolder(View itemView) {
                super(itemView);
                ivAlarmImage = (ImageView) itemView.findViewById(R.id.iv_alarm_img);
                tvAlarmTitle = (TextView) itemView.findViewById(R.id.tv_title);
                tvAlarmime = (TextView) itemView.findViewById(R.id.tv_time);
                ivUnRead = (ImageView) itemView.findViewById(R.id.iv_unread);
                tvVideo = (TextView) itemView.findViewById(R.id.tv_video);
                ivLeftArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
            }
        }
    }
}
