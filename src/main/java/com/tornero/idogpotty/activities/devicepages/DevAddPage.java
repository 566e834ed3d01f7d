/*
 * Shows the device ID passed in extra "ystid" and registers it with the server when the add button
 * is pressed. addDev posts the user token and the ID as JSON, runs the call on a new thread and
 * handles the reply on the main thread. A reply code of "01" posts a device-list refresh event and
 * closes the page, and "03" posts a token-expired event. "05" opens bindingCodeDialog, whose store
 * ID bindingCode sends in a second request. mSubscription holds the latest request so that freeMe
 * can unsubscribe it.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DevAddPage extends BaseActivity {
    private TextView etGuid;
    private Button devAdd;

    /**
     * Read from the intent once; addDev, bindingCode and the refresh events all use this value.
     */
    private String ystid;
    /**
     * Holds only the most recent request, since bindingCode overwrites the one stored by addDev.
     */
    private Subscription mSubscription;


    @Override
    protected void initSettings() {
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_adddev);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.alarm_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etGuid = (TextView) findViewById(R.id.add_guid);
        devAdd = (Button) findViewById(R.id.add_dev);
        // A missing extra gives null; the label then shows nothing and the click handler refuses
        // to send.
        ystid =getIntent().getStringExtra("ystid");
        etGuid.setText(ystid);
        devAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty treats both null and "" as empty.
                if (TextUtils.isEmpty(ystid)) {
                    ToastUtil.showShortToastByString(DevAddPage.this, "输入设备号");
                } else {
                    addDev(ystid);
                }
            }
        });
    }

    private void addDev(String guid) {
        // The progress started here is hidden in onCompleted or onError.
        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        // The token comes from preferences key "user_token", the device ID goes out as "mac", and
        // "isshare" is fixed at "0".
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", guid);
        jsonObject.put("isshare", "0");
        mSubscription = Http.getInstance().getNormalService().addDev(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or parse error hides the progress and tells the user.
                        dismissProgress();
                        ToastUtil.showShortToast(DevAddPage.this, R.string.network_exception);
                    }

                    @Override
                    public void onNext(String jsonString) {
                        // fastjson parses the reply, and code is compared as a string, so "01" and
                        // 1 are not the same.
                        JSONObject json = JSON.parseObject(jsonString);

                        String code = json.getString("code");

                        if(code.equals("01")) {
                            ToastUtil.showShortToast(DevAddPage.this, R.string.add_dev_lan_success);
                            // The refresh event carries the new ID so that subscribers can update
                            // their device lists.
                            finish();
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH,ystid));
                        } else if(code.equals("03")) {
                            // The page stays open after this event, and onCompleted still hides
                            // the progress.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if(code.equals("05")) {
                            // Code "05" asks for a pet store ID before the device can be bound.
                            bindingCodeDialog();
                        } else {
                            // Any other code shows the server's message and closes the page.
                            ToastUtil.showLongToastByString(DevAddPage.this, json.getString("message"));
                            finish();
                        }


                    }
                });
    }

    private void bindingCodeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        // Declared final so the confirm listener can read the typed text.
        final EditText et = (EditText) view.findViewById(R.id.et);
        et.setHint(R.string.pet_store_id);
        CustomDialog alert = new CustomDialog(this)
                .setCustomView(view)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        // The check trims, but the untrimmed text is sent, so " 12 " goes out as "
                        // 12 ".
                        if (TextUtils.isEmpty(et.getText().toString().trim())) {
                            ToastUtil.showShortToast(DevAddPage.this, R.string.pet_store_id);//请输入宠物店ID
                        } else {
                            bindingCode(et.getText().toString());
                        }
                    }
                });
        alert.show();
        Window window = alert.getWindow();
        if (window != null) {
            // The window is fetched after show(), and the null check keeps the keyboard setting
            // from running without one.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void bindingCode(String recommendCode) {

        showProgress(getResources().getString(R.string.loading), true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", ystid);
        jsonObject.put("recommendCode", recommendCode);
        // Uses the same request pattern as addDev, adding "recommendCode" and leaving out
        // "isshare".
        mSubscription = Http.getInstance().getNormalService().devBindingCode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from this request only hide the progress and show no toast.
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        String code = json.getString("code");

                        if(code.equals("01")) {
                            ToastUtil.showShortToast(DevAddPage.this, R.string.add_dev_lan_success);
                            finish();
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH,ystid));
                        } else if(code.equals("03")) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else {
                            ToastUtil.showLongToastByString(DevAddPage.this, json.getString("message"));
                        }

                    }
                });
    }

    /**
     * Confirming opens LooDetailPage with zero counts, the AP defaults and this ID; cancelling
     * returns to MainPage with isRefresh true, and both paths finish this page.
     */
    private void addHint(){
        new CustomDialog(this)
                .setContentText(getString(R.string.add_loo))
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        Intent intent = new Intent(DevAddPage.this, LooDetailPage.class);
                        intent.putExtra("loo_rest", 0);
                        intent.putExtra("loo_total", 0);
                        intent.putExtra("ip", "");
                        intent.putExtra("devName", "");
                        intent.putExtra("port", "9101");
                        intent.putExtra("devNum", ystid);
                        intent.putExtra("devUser", "admin");
                        intent.putExtra("devPwd", "");
                        intent.putExtra("devChannelCount", "1");
                        intent.putExtra("connectChannel", "1");
                        intent.putExtra("isApConnect", true);
                        startActivity(intent);
                        finish();
                    }
                })
                .setCancelText(android.R.string.cancel)
                .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        Intent intent = new Intent(DevAddPage.this, MainPage.class);
                        // CLEAR_TOP removes the activities above an existing MainPage instead of
                        // stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.putExtra("isRefresh",true);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // Unsubscribing is skipped when no request was made or the last one has already ended.
        if (mSubscription != null
                && !mSubscription
                .isUnsubscribed()) {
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
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

}
