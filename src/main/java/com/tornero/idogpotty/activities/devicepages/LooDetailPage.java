/*
 * Shows a device's remaining and used counts as text and a circular chart, and lets the user clear
 * the count or add a new id. initSettings seeds loo_rest and loo_cost from intent extras, and
 * initUi draws them before diapercount replaces them with server values. Adding runs in a fixed
 * order: scan in CapturesPage, then onActivityResult, then addLoopRequest (server addLoo), then a
 * device command through sendCMD. After that, the device reply arrives in uartCallback, and
 * confirmAddLoopRequest (server addApsconfirm) updates the local counts. The flags isBind and
 * isClean, along with aps_num and add_loo_count, carry state between these asynchronous steps.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.CapturesPage;
import com.tornero.idogpotty.domain.LooBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ComDataHelper;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CircularStatisticsView;
import com.tornero.idogpotty.widget.CustomDialog;
import com.xiaowei.core.rx.RxBus;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Serves as the click listener for the add button, and it is also set on the scan icon inside the
 * add dialog, while the clear button uses its own anonymous listener.
 */
public class LooDetailPage extends ConnectBaseActivity implements View.OnClickListener {


    /**
     * Holds only the latest request, because each of the three request methods overwrites it, so
     * freeMe can unsubscribe only the most recent one.
     */
    private Subscription mSubscription;
    /**
     * Set by showAddLooDialog and dismissed and cleared by dismissDialog when a scan result
     * returns.
     */
    private CustomDialog dialog;

    /**
     * Tags the CapturesPage launch so onActivityResult can recognise the scan result.
     */
    private static final int REQUEST_CODE = 1001;

    private CircularStatisticsView mCircularStatisticsView;
    private TextView tv_loo_rest, tv_loo_cost;
    private Button tv_loo_clear, btnAddLoo;
    /**
     * isBind decides how uartCallback reads device messages: as a bind reply when true, or as an
     * add/clear reply when false. isConnected, set in onConnected, is required for ids starting
     * with "S_AA". isClean makes the poll that reaches zero show the success toast once.
     */
    private boolean isBind, isConnected, isClean;
    /**
     * The id sent with addLoo, kept so the same id can be sent again to addApsconfirm once the
     * device answers.
     */
    private String aps_num;
    /**
     * Intent extra compared with the first character of every id entered in addLoopRequest.
     */
    private String size;
    /**
     * add_loo_count is the roll_count returned by the server and is added to loo_rest when the
     * server confirms. isAdmin equal to 1 enables the automatic bind command in onConnected.
     */
    private int add_loo_count, isAdmin;
    /**
     * Drives the 500 ms polling after a clear; it is cancelled when diapercount sees zero and
     * cancelled and nulled in freeMe.
     */
    private Timer freshTimer = new Timer();

    @Override
    protected void initSettings() {
        super.initSettings();
        // Extras are read here so that initUi can draw them before any server reply arrives.
        isAdmin = getIntent().getIntExtra("isAdmin", 0);
        String str_loo_rest = getIntent().getStringExtra("loo_rest");
        String str_loo_total = getIntent().getStringExtra("loo_total");
        size = getIntent().getStringExtra("size");
        // An empty or missing extra leaves the field at its current value.
        if (!TextUtils.isEmpty(str_loo_rest)) {
            loo_rest = Float.valueOf(str_loo_rest);
        }

        if (!TextUtils.isEmpty(str_loo_total)) {
            // Cost is derived as total minus rest, so loo_rest must be parsed first; for example,
            // total "10" and rest "4" give a cost of 6.
            loo_cost = Float.valueOf(str_loo_total) - loo_rest;
        }
    }

    /**
     * The chart ratio rest / (rest + cost) needs at least one non-zero value, because with both at
     * 0 the float division 0f/0f yields NaN.
     */
    private float loo_rest = 0, loo_cost = 0;

    @Override
    protected void initUi() {
        setContentView(R.layout.page_loo_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_loo_management);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the left compound drawables of the two legend labels to match the chart colours;
        // setTintDrawable does this only below API 23.
        setTintDrawable(R.id.textview1, R.color.colorAccentM);
        setTintDrawable(R.id.textview2, R.color.chartreuse);

        mCircularStatisticsView = (CircularStatisticsView) findViewById(R.id.chart);
        tv_loo_rest = (TextView) findViewById(R.id.tv_loo_rest);
        tv_loo_cost = (TextView) findViewById(R.id.tv_loo_cost);
        tv_loo_clear = (Button) findViewById(R.id.tv_loo_clear);
        btnAddLoo = (Button) findViewById(R.id.btn_add_loo);

        // The label is the localized string followed by " %d", and the float is truncated toward
        // zero, so 3.7 is shown as 3.
        tv_loo_rest.setText(String.format(Locale.getDefault(), getResources().getString(R.string.loo_rest) + " %d", (int) loo_rest));
        tv_loo_cost.setText(String.format(Locale.getDefault(), getResources().getString(R.string.loo_cost) + " %d", (int) loo_cost));

        tv_loo_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomDialog(LooDetailPage.this)
                        .setTitleText(android.R.string.dialog_alert_title)
                        .setContentText(R.string.loo_clear_alert)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                isClean = true;
                                // The device's reply to the clear is confirmed like an add reply:
                                // it carries no roll id and adds nothing, whatever an earlier add
                                // left here.
                                aps_num = null;
                                add_loo_count = 0;
                                // Clearing sends the add command with a count of 0. The server is
                                // then polled every 500 ms, starting at once, until diapercount
                                // sees loo_rest == 0 and cancels freshTimer. A cancelled timer
                                // takes no new task, so each clear polls on a new one.
                                sendCMD(ComDataHelper.getInstance().buildAddLooCMD(0));
                                freshTimer.cancel();
                                freshTimer = new Timer();
                                freshTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        diapercount();
                                    }
                                }, 0, 500);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .setCancelClickListener(null)
                        .show();
            }
        });
        btnAddLoo.setOnClickListener(this);
        // Adding sends a device command, so the button stays dimmed and disabled until onConnected
        // enables it.
        btnAddLoo.setEnabled(false);
        btnAddLoo.setAlpha(0.5f);
        // For example, rest 4 and cost 6 give 4 / 10 = 0.4.
        mCircularStatisticsView.setRest(loo_rest / (loo_rest + loo_cost));
        mCircularStatisticsView.startAnimation();
        // One immediate server fetch replaces the intent values and sets whether the clear button
        // is enabled.
        diapercount();
        super.initUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_loo:
                // Cleared before scanning so that the device reply to the later add command is
                // handled as an add reply, not a bind reply.
                isBind = false;
                Intent intent = new Intent(this, CapturesPage.class);
                // The decoded id comes back through onActivityResult under REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }
    }

    /**
     * 处理二维码扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Closes the typed-id dialog, if one is open, before the scanned id is processed.
                dismissDialog();
                if (null != data) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null)
                        return;
                    // result_type 1 carries the decoded text and 2 signals a decoding failure; any
                    // other type, or missing extras, does nothing.
                    if (bundle.getInt("result_type") == 1) {
                        String result = bundle.getString("result_string");
                        addLoopRequest(result);
                    } else if (bundle.getInt("result_type") == 2) {
                        ToastUtil.showShortToastByString(this, "解析二维码失败");
                    }
                }
                break;
            default:
                break;
        }
        // Called for every request code, including REQUEST_CODE.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        isConnected = true;
        btnAddLoo.setEnabled(true);
        btnAddLoo.setAlpha(1f);
        // The bind command is sent only for admins and only while no flag is stored for devNum.
        // onSubscriptionEventReceived stores that flag once a bind message arrives, so later
        // connections skip the command.
        if (isAdmin == 1 && !PreferenceUtil.getInstance().getBooleanShareData(devNum)){
            // Posted through the button's handler, so it runs one second later on the main thread.
            btnAddLoo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set just before sending, so the reply is routed to getBindCallback instead
                    // of the add-reply parser.
                    isBind = true;
                    sendCMD(ComDataHelper.getInstance().buildBingStateCMD(1));
                }
            }, 1000);
        }
    }

    @Override
    public void uartCallback(JSONObject dataObj) {
        String msg = dataObj.getString("msg");
        if (isBind){
            ComDataHelper.getInstance().getBindCallback(msg);
        }else {
            // The reply is parsed on a new thread, and the confirm request is started back on the
            // main thread.
            Observable.just(msg)
                    .subscribeOn(Schedulers.newThread())
                    .map(new Func1<String, int[]>() {
                        @Override
                        public int[] call(String s) {
                            return ComDataHelper.getInstance().getData(ComDataHelper.getInstance().type_add_loo, s);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<int[]>() {
                        @Override
                        public void call(int[] data) {
                            // Any non-empty parse result triggers the confirm with the stored
                            // aps_num; a null or empty result is ignored.
                            if (data != null && data.length > 0) {
                                confirmAddLoopRequest(aps_num);
                            }
                        }
                    });
        }
    }

    @Override
    public void onSubscriptionEventReceived(DataBeanEvent event) {
        super.onSubscriptionEventReceived(event);
        switch (event.getMsgType()) {
            case ComDataHelper.MSG_BIND:
                // The flag is written only if this page sent the bind command, so bind messages
                // caused elsewhere do not mark the device.
                if (isBind)
                    PreferenceUtil.getInstance().putBooleanShareData(devNum, true);
                break;
            default:
                break;
        }
    }

    private void showAddLooDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialogview_apcheck, null);
        final EditText mPopupET = (EditText) view.findViewById(R.id.et_add_device);
        // The last id confirmed in this dialog is stored under "temp" and prefilled, with the
        // cursor placed after it.
        String temp = PreferenceUtil.getInstance().getShareData("temp");
        mPopupET.setText(temp);
        mPopupET.setSelection(temp.length());

        ImageView ivScan = (ImageView) view.findViewById(R.id.iv_qr);
        ivScan.setOnClickListener(this);

        dialog = new CustomDialog(this)
                .setCustomView(view)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        String ap_id = mPopupET.getText().toString().trim();
                        // An empty trimmed input shows a toast and returns without storing or
                        // sending anything.
                        if (TextUtils.isEmpty(ap_id)) {
                            ToastUtil.showShortToast(LooDetailPage.this, R.string.normal_input_null);
                            return;
                        }
                        PreferenceUtil.getInstance().putShareData("temp", ap_id);
                        addLoopRequest(ap_id);
                    }
                });
        dialog.show();
    }

    private void addLoopRequest(String ap_id) {
        // Ids starting with "S_AA" need a connected device. Every other id, and also an "S_AA" id
        // when connected, must start with the size character. For example, size "M" accepts "M123"
        // but rejects "L123" with add_loo_hint.
        if (ap_id.startsWith("S_AA") && !isConnected) {
            ToastUtil.showShortToastByString(this, getString(R.string.add_hint));
        } else if (!TextUtils.isEmpty(size) && size.equals(ap_id.substring(0, 1))) {
            aps_num = ap_id;
            // Reset so that a "box" reply, which sends no device command, cannot make a later
            // confirm add a stale count.
            add_loo_count = 0;
            // The progress indicator is not cancellable; it is closed on completion or error of
            // this request, or of the confirm that follows it.
            showProgress(getResources().getString(R.string.loading), false);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
            jsonObject.put("mac", devNum);
            jsonObject.put("aps_num", ap_id);

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

            // The request runs on the io scheduler, and its callbacks run on the main thread
            // because they update views and show dialogs.
            mSubscription = Http.getInstance().getNormalService().addLoo(body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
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
                            JSONObject json = JSON.parseObject(s);
                            String code = json.getString("code");
                            // "01" carries a param object; "02" shows the server message in a
                            // dialog; "03" posts a token-expired event; any other code shows the
                            // message as a toast.
                            switch (code) {
                                case "01":
                                    JSONObject obj = json.getJSONObject("param");
                                    String type = obj.getString("type");
                                    // A "roll" is refused while any rest remains. Otherwise, the
                                    // roll_count is sent to the device, and the device reply
                                    // continues the flow in uartCallback. A "box" only asks the
                                    // device list to refresh and sends no command.
                                    if (type.equals("roll")) {
                                        if (loo_rest > 0) {
                                            new CustomDialog(LooDetailPage.this)
                                                    .setContentText(getString(R.string.hint_add_loo))
                                                    .setConfirmText(android.R.string.ok)
                                                    .show();
                                            return;
                                        }
                                        String str = obj.getString("roll_count");
                                        if (!TextUtils.isEmpty(str)) {
                                            // For example, roll_count "5" sends an add command of
                                            // 5, and after confirmation loo_rest grows by 5.
                                            add_loo_count = Integer.valueOf(str);
                                            sendCMD(ComDataHelper.getInstance().buildAddLooCMD(add_loo_count));
                                        }
                                    } else if (type.equals("box")) {
                                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                    }
                                    break;
                                case "02":
                                    new CustomDialog(LooDetailPage.this)
                                            .setContentText(json.getString("message"))
                                            .setConfirmText(android.R.string.ok)
                                            .show();
                                    break;
                                case "03":
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                    break;
                                default:
                                    ToastUtil.showShortToastByString(LooDetailPage.this, json.getString("message"));
                                    break;
                            }
                        }
                    });
        } else {
            ToastUtil.showShortToastByString(this, getString(R.string.add_loo_hint));
        }
    }

    /**
     * Sends the same token, mac and id as addLoo. On "01" it updates the counts locally instead of
     * fetching them again.
     */
    private void confirmAddLoopRequest(String ap_id) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", devNum);
        jsonObject.put("aps_num", ap_id);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = Http.getInstance().getNormalService().addApsconfirm(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Also closes the progress indicator opened by addLoopRequest, because the
                        // add flow ends here.
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject json = JSON.parseObject(s);
                        String code = json.getString("code");
                        switch (code) {
                            case "01":
                                new CustomDialog(LooDetailPage.this)
                                        .setContentText(R.string.device_loo_add_success)
                                        .setConfirmText(android.R.string.ok)
                                        .show();
                                // For example, rest 0, cost 10 and count 5 give a rest of 5 and a
                                // ratio of 5 / 15, about 0.33; the cost text is left unchanged.
                                loo_rest += add_loo_count;
                                tv_loo_rest.setText(String.format(Locale.getDefault(), getResources().getString(R.string.loo_rest) + " %d", (int) loo_rest));
                                mCircularStatisticsView.setRest(loo_rest / (loo_rest + loo_cost));
                                // Posts a refresh event so other screens listening on RxBus reload
                                // the device list with the new count.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                break;
                            case "02":
                                new CustomDialog(LooDetailPage.this)
                                        .setContentText(json.getString("message"))
                                        .setConfirmText(android.R.string.ok)
                                        .show();
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(LooDetailPage.this, json.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Fetches the counts for devNum. It is called once from initUi and then repeatedly from the
     * freshTimer thread, and its result is always handled on the main thread.
     */
    private void diapercount() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", devNum);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = Http.getInstance().getNormalService().looDetail(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                JSONArray array = obj.getJSONObject("param").getJSONArray("aps_info");
                                if (array.size() > 0) {
                                    // Only the first entry of aps_info is read. An empty array
                                    // keeps the current values but still redraws the views and
                                    // resets the clear button.
                                    LooBean mLooBean = array.getObject(0, LooBean.class);
                                    String surplus_aps_count = mLooBean.getSurplus_aps_count();
                                    String aps_count = mLooBean.getAps_count();
                                    if (!TextUtils.isEmpty(surplus_aps_count))
                                        loo_rest = Float.valueOf(surplus_aps_count);
                                    if (!TextUtils.isEmpty(aps_count))
                                        loo_cost = Float.valueOf(aps_count) - loo_rest;
                                }
                                tv_loo_rest.setText(String.format(Locale.getDefault(), getResources().getString(R.string.loo_rest) + " %d", (int) loo_rest));
                                tv_loo_cost.setText(String.format(Locale.getDefault(), getResources().getString(R.string.loo_cost) + " %d", (int) loo_cost));
                                mCircularStatisticsView.setRest(loo_rest / (loo_rest + loo_cost));

                                // Zero rest ends any clear polling and disables the clear button.
                                // The success toast appears only when isClean is set, so the first
                                // fetch from initUi stays silent.
                                if (loo_rest == 0) {
                                    // Timer.cancel has no effect on a timer that is already
                                    // cancelled, so repeated zero replies are harmless.
                                    if (freshTimer != null) {
                                        freshTimer.cancel();
                                    }
                                    tv_loo_clear.setAlpha(0.5f);
                                    tv_loo_clear.setEnabled(false);

                                    if (isClean) {
                                        isClean = false;
                                        ToastUtil.showShortToast(LooDetailPage.this, R.string.loo_clear_success);
                                    }
                                } else {
                                    tv_loo_clear.setAlpha(1f);
                                    tv_loo_clear.setEnabled(true);
                                }
                                break;
                            // "02", unknown codes and network errors are ignored, so a running
                            // clear poll simply retries after 500 ms.
                            case "02":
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
     * Clears the reference so that a second call does nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Tints only the drawable at index 0, the left one; mutate keeps the tint off other views that
     * share the same drawable state.
     */
    private void setTintDrawable(@IdRes int textview, @ColorRes int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView tv = (TextView) findViewById(textview);
            Drawable leftDrawable = tv.getCompoundDrawables()[0];
            if (leftDrawable != null) {
                leftDrawable = leftDrawable.mutate();
                leftDrawable = DrawableCompat.wrap(leftDrawable);
                DrawableCompat.setTint(leftDrawable, ContextCompat.getColor(this, color));
            }
        }
    }

    /**
     * Stops any clear polling and unsubscribes the latest request so that no callback updates
     * views after release.
     */
    @Override
    protected void freeMe() {
        super.freeMe();
        if (freshTimer != null) {
            freshTimer.cancel();
            freshTimer = null;
        }
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }

}
