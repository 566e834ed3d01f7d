/*
 * Binds a phone number to an account reached through a third-party login: that login's ids come in
 * the intent and are sent with the phone, password and SMS code. The code button checks the phone,
 * disables itself behind a 60-second countdown and requests a code. endGetVerify resets the button
 * and cancels the timer on finish, failure or error. The sure button checks all three fields,
 * posts them, and on success reopens the login page with the credentials. Both requests store
 * their subscription in the one field that freeMe cancels.
 */
package com.tornero.idogpotty.activities.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ToastUtil;
import com.dratelor.base.BaseActivity;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BindPage extends BaseActivity implements View.OnClickListener {

    private EditText etAccount;
    private EditText etPwd1;
    private EditText etVerity;
    private Button mSure;
    private Button mVerityGet;
    /**
     * Live only between a code request and endGetVerify, which cancels and clears it.
     */
    private CountDownTimer getVerifyTimer;
    /**
     * Holds whichever request started last; a new request overwrites it, so freeMe cancels only
     * that one.
     */
    private Subscription mSubscription;

    /**
     * The empty defaults are overwritten in initSettings by the intent extras, which are null for
     * any key the caller did not set.
     */
    String wxOpenID = "";
    String wxUnionID = "";
    String aliOpenID = "";

    @Override
    protected void initSettings() {
        wxOpenID = getIntent().getStringExtra("weixin_login_openid");
        wxUnionID = getIntent().getStringExtra("weixin_login_unionid");
        aliOpenID = getIntent().getStringExtra("alipay_login_openid");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_bind);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView text = findViewById(R.id.title);
        text.setText(R.string.me_bind_tel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etAccount = (EditText) findViewById(R.id.register_account);
        etPwd1 = (EditText) findViewById(R.id.register_pwd1);
        etVerity = (EditText) findViewById(R.id.register_verity);
        mSure = (Button) findViewById(R.id.register_sure);
        mVerityGet = (Button) findViewById(R.id.register_getvetiry);
        mSure.setOnClickListener(this);
        mVerityGet.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_getvetiry:
                String account = etAccount.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    etAccount.requestFocus();
                    etAccount.setError(getResources().getString(R.string.account_user_hint));
                } else {
                    // Disabled and dimmed first so repeat taps cannot start a second timer or
                    // request while one runs.
                    mVerityGet.setEnabled(false);
                    mVerityGet.setAlpha(0.5F);
                    // 60 s counted in 1 s ticks; with 59000 ms left the label shows 59.
                    getVerifyTimer = new CountDownTimer(60000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            mVerityGet.setText(String.format(Locale.getDefault(), "%ds重发", millisUntilFinished / 1000));
                        }

                        public void onFinish() {
                            endGetVerify();
                        }

                    }.start();
                    // The countdown starts before the request, so a failed request cuts it short
                    // through endGetVerify.
                    getVerity(account);
                }
                break;
            case R.id.register_sure:
                doRegister();
                break;
        }
    }

    private void getVerity(String telephone) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("telephone", telephone);
        mSubscription = Http.getInstance()
                .getNormalService()
                .verify(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        endGetVerify();
                        ToastUtil.showShortToast(BindPage.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject json = JSON.parseObject(s);
                        // Only code "01" keeps the countdown running; any other code resets the
                        // button at once so the user can ask again.
                        if (json.getString("code").equals("01")) {
                            ToastUtil.showShortToast(BindPage.this, R.string.get_success);
                        } else {
                            endGetVerify();
                            ToastUtil.showShortToastByString(BindPage.this,json.getString("message"));
                        }
                    }
                });
    }

    /**
     * Can run more than once: after the timer is cleared, the null check skips the cancel.
     */
    private void endGetVerify() {
        mVerityGet.setText(R.string.account_verity);
        mVerityGet.setEnabled(true);
        mVerityGet.setAlpha(1F);
        if (null != getVerifyTimer) {
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }

    private void doRegister() {
        final String account = etAccount.getText().toString().trim();
        // Fields are checked in the order phone, password, code; the first empty one gets focus
        // and an error, and nothing is sent.
        if (TextUtils.isEmpty(account)) {
            etAccount.requestFocus();
            etAccount.setError(getResources().getString(R.string.account_user_hint));
        } else {
            final String pwd1 = etPwd1.getText().toString().trim();
            String verity = etVerity.getText().toString().trim();
            if (TextUtils.isEmpty(pwd1)) {
                etPwd1.requestFocus();
                etPwd1.setError(getResources().getString(R.string.account_pwd_hint));
            } else if (TextUtils.isEmpty(verity)) {
                etVerity.requestFocus();
                etVerity.setError(getResources().getString(R.string.account_verity_hint));
            } else {
                showProgress(getResources().getString(R.string.loading), false);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("telephone", account);
                jsonObject.put("password", pwd1);
                jsonObject.put("veifycode", verity);
                // The third-party ids are sent as read from the intent.
                jsonObject.put("weixin_login_openid", wxOpenID);
                jsonObject.put("weixin_login_unionid", wxUnionID);
                jsonObject.put("alipay_login_openid", aliOpenID);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                mSubscription = Http.getInstance().getNormalService().register(body)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onCompleted() {
                                dismissProgress();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgress();
                                // A register error shows a network message and leaves any running
                                // countdown untouched.
                                ToastUtil.showShortToast(BindPage.this, R.string.network_exception);
                            }

                            @Override
                            public void onNext(String s) {
                                JSONObject json = JSON.parseObject(s);
                                if (json.getString("code").equals("01")) {
                                    Intent intent = new Intent(BindPage.this, LoginPage.class);
                                    // CLEAR_TOP removes the activities above an existing LoginPage
                                    // in the task; the account, password and auto-login flag
                                    // travel to it as extras.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("account", account);
                                    intent.putExtra("password", pwd1);
                                    intent.putExtra("bind_page_auto_login", true);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtil.showLongToastByString(BindPage.this,json.getString("message"));
                                }
                            }
                        });
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes before calling super so the up arrow closes this page.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    protected void freeMe() {
        // Stops the pending code or register request and the countdown so their callbacks do not
        // touch views after the page is freed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
        }
    }
}
