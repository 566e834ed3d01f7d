/*
 * Resets an account password using a phone number and a verification code sent to it. Tapping the
 * get-code button checks the account field, locks the button behind a 60-second countdown and
 * posts the number to the verify endpoint. A failed request or a non-"01" reply ends the countdown
 * early through endGetVerify. Tapping the confirm button runs doFindPwd, which checks the fields
 * in a fixed order and posts the number, the new password and the code. The two handlers share the
 * countdown timer and the subscription field.
 */
package com.tornero.idogpotty.activities.login;

import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FindPwdPage extends BaseActivity implements View.OnClickListener {
    private EditText etAccount, etPwd1, etPwd2, etVerity;
    private Button mSure, mVerityGet;
    private LinearLayout llNext;
    /**
     * Holds the subscription of the most recent request; each new request overwrites it.
     */
    private Subscription mSubscription;
    /**
     * Non-null only while a countdown runs; endGetVerify cancels it and sets it back to null.
     */
    private CountDownTimer getVerifyTimer;

    @Override
    protected void initUi() {
        setContentView(R.layout.activity_account_find);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Blanks the default toolbar title so that only the custom title TextView shows.
        setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.account_find);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etAccount = (EditText) findViewById(R.id.find_account);
        etPwd1 = (EditText) findViewById(R.id.find_pwd1);
        etPwd2 = (EditText) findViewById(R.id.find_pwd2);
        etVerity = (EditText) findViewById(R.id.find_verity);
        mSure = (Button) findViewById(R.id.find_sure);
        mVerityGet = (Button) findViewById(R.id.find_getvetiry);
        mSure.setOnClickListener(this);
        mVerityGet.setOnClickListener(this);
    }

    @Override
    protected void initSettings() {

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_sure:
                doFindPwd();
                break;
            case R.id.find_getvetiry:
                // The account is not trimmed here, so input made only of spaces passes the empty
                // check.
                String username = etAccount.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    etAccount.requestFocus();
                    etAccount.setError(getResources().getString(R.string.account_user_hint));
                    return;
                } else {
                    // Disabling the button before sending stops a second tap from starting another
                    // timer and request while this one is pending.
                    mVerityGet.setEnabled(false);
                    mVerityGet.setAlpha(0.5f);
                    // Runs for 60000 ms and ticks every 1000 ms; integer division truncates the
                    // label to whole seconds, so 59400 ms left shows as 59.
                    getVerifyTimer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            mVerityGet.setText(String.format(Locale.getDefault(),
                                    "%ds重发", millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            endGetVerify();
                        }
                    }.start();
                    // The request starts after the timer, so a failure can stop the countdown
                    // through endGetVerify and let the user retry at once.
                    getVerity(username);
                }
                break;
        }
    }

    private void getVerity(String telephone) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("telephone", telephone);
        // The network call runs on a new thread and its callbacks are delivered on the main
        // thread, so they can update views directly.
        mSubscription = Http.getInstance().getNormalService().verify(RequestBody.create(MediaType
                .parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The progress dialog is also dismissed here, because RxJava does not call
                        // onCompleted after onError.
                        dismissProgress();
                        endGetVerify();
                        ToastUtil.showShortToast(FindPwdPage.this, R.string.get_fail);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject json = JSON.parseObject(s);
                        // "01" means the code was sent; the countdown keeps running so the user
                        // must wait before asking again.
                        if (json.getString("code").equals("01")) {
                            ToastUtil.showShortToast(FindPwdPage.this, R.string.get_success);
                        } else {
                            endGetVerify();
                            ToastUtil.showShortToastByString(FindPwdPage.this, json.getString("message"));
                        }
                    }
                });
    }

    /**
     * Restores the button's label, enabled state and full opacity. It is also called from the
     * timer's own onFinish, and it does nothing to the timer when none is set.
     */
    private void endGetVerify() {
        mVerityGet.setText(R.string.account_verity);
        mVerityGet.setEnabled(true);
        mVerityGet.setAlpha(1.0f);
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
            getVerifyTimer = null;
        }
    }

    /**
     * Only the first failing check gets focus and an error, so one tap shows one message.
     * Passwords are trimmed before the length check, so "  abc12 " becomes "abc12", has length 5
     * and is rejected.
     */
    private void doFindPwd() {
        String account = etAccount.getText().toString();
        String pwd1 = etPwd1.getText().toString().trim();
        String pwd2 = etPwd2.getText().toString().trim();
        String verity = etVerity.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            etAccount.requestFocus();
            etAccount.setError(getResources().getString(R.string.account_user_hint));
        } else if (TextUtils.isEmpty(pwd1)) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.account_reset_new));
        } else if (pwd1.length() < 6) {
            etPwd1.requestFocus();
            etPwd1.setError(getResources().getString(R.string.error_invalid_password));
        } else if (TextUtils.isEmpty(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.account_reset_newagain));
        } else if (pwd2.length() < 6) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.error_invalid_password));
        } else if (!pwd1.equals(pwd2)) {
            etPwd2.requestFocus();
            etPwd2.setError(getResources().getString(R.string.account_pwd_same_error));
        } else if (TextUtils.isEmpty(verity)) {
            etVerity.requestFocus();
            etVerity.setError(getResources().getString(R.string.account_verity_hint));
        } else {
            // The keys are sent exactly as written, because they form the JSON body of the reset
            // request.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("telephone", account);
            jsonObject.put("newpassword", pwd1);
            jsonObject.put("veifycode", verity);
            mSubscription = Http.getInstance().getNormalService().forget_pwd(RequestBody.create(MediaType
                    .parse("application/json; charset=utf-8"), jsonObject.toString()))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        // This request shows no progress dialog, so there is nothing to dismiss on
                        // completion.
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtil.showShortToast(FindPwdPage.this, R.string.network_exception);
                        }

                        @Override
                        public void onNext(String s) {
                            JSONObject json = JSON.parseObject(s);
                            String code = json.getString("code");
                            // On "01" the stored password is cleared and the screen closes.
                            if (code.equals("01")) {
                                ToastUtil.showLongToast(FindPwdPage.this, R.string.modify_success);
                                PreferenceUtil.getInstance().putShareData("password", "");
                                finish();
                            } else if (code.equals("03")) {
                                // "03" posts a token-expired event on the RxBus for its
                                // subscribers to handle; this screen stays open.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                            } else {
                                ToastUtil.showLongToastByString(FindPwdPage.this, json.getString("message"));
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The screen is closed first, then the superclass result is returned.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void freeMe() {
        // Cancelling stops further ticks from changing the button after teardown; unlike
        // endGetVerify, this leaves the field set.
        if (getVerifyTimer != null) {
            getVerifyTimer.cancel();
        }
    }
}
