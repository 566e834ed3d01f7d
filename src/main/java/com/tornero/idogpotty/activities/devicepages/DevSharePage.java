/*
 * Offers three ways to share a device: opening the list of shared accounts, sharing to a phone
 * number typed into a dialog, or showing a QR code. initSettings takes the device number from the
 * intent. initUi connects the three text views to onClick and renders the QR bitmap in the
 * background, keeping it hidden until the QR option is tapped. The account option sends the token,
 * device number and phone number through requestShareToAccount, which reports the server's result
 * code.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.base.BaseActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DevSharePage extends BaseActivity implements View.OnClickListener {

    /**
     * Device number from the intent; it is passed on to the list page and included in the QR
     * payload.
     */
    private String devNum;

    private ImageView ivQrcode;

    @Override
    protected void initSettings() {
        devNum = getIntent().getStringExtra("devNum");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_dev_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvShareList = (TextView) findViewById(R.id.tv_share_list);
        TextView tvShareByAccount = (TextView) findViewById(R.id.tv_share_account);
        TextView tvShareByQrcode = (TextView) findViewById(R.id.tv_share_qrcode);

        ivQrcode = (ImageView) findViewById(R.id.iv_qrcode);

        tvShareList.setOnClickListener(this);
        tvShareByQrcode.setOnClickListener(this);
        tvShareByAccount.setOnClickListener(this);

        // The image is hidden at first, but the bitmap is still generated right away so it is
        // ready when the QR option is chosen.
        ivQrcode.setVisibility(View.GONE);

        // QR code payload: token and device number
        String content = String.format("token,%s,%s", PreferenceUtil.getInstance().getShareData("user_token"), devNum);

        // A 750 by 750 code is encoded on a new thread, and the bitmap is set on the main thread.
        Observable.just(content)
                .subscribeOn(Schedulers.newThread())
                .map(new Func1<String, Bitmap>() {
                    @Override
                    public Bitmap call(String s) {
                        return CodeUtils.createImage(s, 750, 750, null);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        ivQrcode.setImageBitmap(bitmap);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_list:
                Intent intent = new Intent(this, DevShareListPage.class);
                // Passes the device number so that the list page requests the same device.
                intent.putExtra("devNum", devNum);
                startActivity(intent);
                break;
            case R.id.tv_share_account:
                View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
                final EditText et = (EditText) view.findViewById(R.id.et);
                et.setHint(R.string.page_dev_share_account_hint);
                // Shows a phone keypad for entering the account number.
                et.setInputType(InputType.TYPE_CLASS_PHONE);

                CustomDialog alert = new CustomDialog(this).setCustomView(view)
                        .setCancelText(android.R.string.cancel)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // Blank input only repeats the hint as a toast. The check uses
                                // trimmed text, but the untrimmed text is what gets sent.
                                if (TextUtils.isEmpty(et.getText().toString().trim())) {
                                    ToastUtil.showShortToast(DevSharePage.this, R.string.page_dev_share_account_hint);
                                } else {
                                    requestShareToAccount(devNum, et.getText().toString());
                                }
                            }
                        });

                alert.show();
                // The window is fetched after show() and null-checked before the keyboard is
                // forced visible.
                Window window = alert.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;
            case R.id.tv_share_qrcode:
                // Reveals the bitmap that initUi already rendered.
                ivQrcode.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void requestShareToAccount(String device, final String account) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject obj = new JSONObject();
        obj.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        obj.put("device_mac", device);
        obj.put("share_telephone", account);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString());

        // The request runs on a new thread and its results arrive on the main thread.
        Http.getInstance().getNormalService().devShare(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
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
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // "01" shows a success toast, "03" announces the expired token, and any
                        // other code shows the server's message in a dialog.
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToast(DevSharePage.this, R.string.share_success);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                new CustomDialog(DevSharePage.this)
                                        .setContentText(obj.getString("message"))
                                        .setConfirmText(android.R.string.ok)
                                        .show();
                                break;
                        }
                    }
                });
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow simply closes this page.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

    }
}
