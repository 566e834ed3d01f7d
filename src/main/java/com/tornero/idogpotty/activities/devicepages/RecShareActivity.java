/*
 * Asks the user to confirm adding a device shared with them, identified by the MAC and admin token
 * passed in the intent. Confirming posts the user's stored token with both values to the server as
 * JSON. The reply's code decides the outcome: refresh the device list and close, post a
 * token-expired event, or toast the server's message. The request's subscription is kept so freeMe
 * can cancel it.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecShareActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Both come from the launching intent and are sent unchanged in the request.
     */
    private String device_mac;
    private String admin_token;
    private Subscription mSubscription;

    @Override
    protected void initSettings() {
        device_mac = getIntent().getStringExtra("device_mac");
        admin_token = getIntent().getStringExtra("admin_token");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.activity_rec_share);

        TextView tv_device = findViewById(R.id.tv_device);
        Button bt_cancel = findViewById(R.id.bt_cancel);
        Button btn_confirm = findViewById(R.id.btn_confirm);

        // Puts the device MAC into the confirmation question.
        tv_device.setText(getString(R.string.add_device) + "I-Dogpotty" + "-" + device_mac + "?");

        bt_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {
        // Unsubscribing stops the reply callbacks from toasting or finishing after the page is
        // freed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                finish();
                break;
            case R.id.btn_confirm:
                dealShareDevice();
                break;
        }
    }

    private void dealShareDevice() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        // The current user's token comes from stored preferences; the admin token comes from the
        // intent.
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("device_mac", device_mac);
        jsonObject.put("admin_token", admin_token);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The request runs off the main thread and the reply is delivered on it, so the observer
        // can touch views and show toasts.
        mSubscription = Http.getInstance().getNormalService().recShareDev(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Progress is dismissed on both completion and error, so it closes whether
                        // or not a reply arrived.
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
                        // A switch on a null string throws, so the reply must carry a code field.
                        switch (code) {
                            case "01"://成功
                                // Posts a refresh event on the bus before closing, so listeners
                                // can reload the device list.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                                ToastUtil.showShortToast(RecShareActivity.this, R.string.add_dev_lan_success);
                                finish();
                                break;
                            case "03":
                                // Only posts the token-expired event; this page stays open and
                                // onCompleted closes the progress.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default://失败
                                ToastUtil.showShortToastByString(RecShareActivity.this,jsonObject.getString("message"));
                                break;
                        }

                    }
                });

    }


}
