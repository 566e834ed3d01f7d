/*
 * Drives phone-number registration: the user asks for a verification code, which disables the
 * request button behind a 60-second countdown, then submits the account, two matching passwords
 * and the code. Both requests go out as JSON bodies through the shared Http service on a new
 * thread, and their results arrive on the main thread. There a "code" of "01" means success and
 * any other value shows the server's "message". The countdown timer and the latest Subscription
 * are kept in fields so endGetVerify can reset the button early and freeMe can stop both when the
 * activity is released.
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

/**
 * 注册页面
 */
public class RegisterPage extends BaseActivity implements View.OnClickListener {

	private static final String ACCESSKEY = "YOUR_ACCESS_KEY";

	private EditText etAccount;
	private EditText etPwd1;
	private EditText etPwd2;
	private EditText etVerity;

	private Button mVerityGet;
	private Button mSure;

	/**
	 * Holds only the most recent request; a register call made after a verify call replaces the
	 * earlier reference, so freeMe can unsubscribe just the last one.
	 */
	private Subscription mSubscription;// RxJava 订阅器

	/**
	 * Non-null only while a countdown runs; endGetVerify cancels and clears it.
	 */
	private CountDownTimer getVerifyTimer;

	@Override
	protected void initSettings() {
	}

	/**
	 * Binds the form fields and buttons; onClick depends on these fields being set before any
	 * click arrives.
	 */
	@Override
	protected void initUi() {
		setContentView(R.layout.activity_account_register);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		((TextView) findViewById(R.id.title)).setText(R.string.account_register);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etAccount = (EditText) findViewById(R.id.register_account);
		etPwd1 = (EditText) findViewById(R.id.register_pwd1);
		etPwd2 = (EditText) findViewById(R.id.register_pwd2);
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
				etAccount.setError(getString(R.string.error_field_required));
			} else {
				// The button is disabled before the request is sent, so repeated taps cannot start
				// a second timer or a second request while one is pending.
				mVerityGet.setEnabled(false);
				mVerityGet.setAlpha(0.5f);
				// Ticks once per second for 60 seconds; with 30500 ms left the label reads
				// "30s重发", because integer division drops the remainder. onFinish then restores
				// the button.
				getVerifyTimer = new CountDownTimer(60000, 1000) {
					public void onTick(long millisUntilFinished) {
						mVerityGet.setText(String.format(Locale.getDefault(), "%ds重发", millisUntilFinished / 1000));
					}

					public void onFinish() {
						endGetVerify();
					}
				}.start();
				// The timer starts before the request, so a failed or rejected request has to
				// reset the button itself through endGetVerify.
				getVerity(account);
			}
			break;
		case R.id.register_sure:
			doRegister();
			break;
		default:
			break;
		}
	}

	/**
	 * 验证码获取
	 * @param telephone
	 */
	private void getVerity(String telephone) {
		// Stays on screen until onCompleted or onError dismisses it.
		showProgress(getResources().getString(R.string.loading), false);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("telephone", telephone);
		mSubscription = Http.getInstance().getNormalService()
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
						// An error resets the countdown button so the user can ask again right
						// away, whereas a success leaves the timer running.
						dismissProgress();
						endGetVerify();
						ToastUtil.showShortToast(RegisterPage.this, R.string.get_fail);
					}

					@Override
					public void onNext(String s) {
						JSONObject json = JSON.parseObject(s);
						// Only code "01" keeps the countdown going; any other code ends it and
						// shows the server's message text.
						if (json.getString("code").equals("01")) {
							ToastUtil.showShortToast(RegisterPage.this, R.string.get_success);
						} else {
							endGetVerify();
							ToastUtil.showShortToastByString(RegisterPage.this, json.getString("message"));
						}
					}
				});
	}

	/**
	 * 结束获取验证码
	 */
	private void endGetVerify() {
		// Reached from onFinish, from onError or from a non-"01" reply, possibly more than once;
		// the null check means a later call only restores the button's text, enabled state and
		// alpha.
		mVerityGet.setText(R.string.account_verity);
		mVerityGet.setEnabled(true);
		mVerityGet.setAlpha(1f);
		if (getVerifyTimer != null) {
			getVerifyTimer.cancel();
			getVerifyTimer = null;
		}
	}

	/**
	 * 手机注册
	 */
	private void doRegister() {
		// Validation runs in order (account, password, repeated password, code) and stops at the
		// first failure, focusing that field and showing an error on it.
		String account = etAccount.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			etAccount.requestFocus();
			etAccount.setError(getString(R.string.please_input_phone_number));
			return;
		}

		final String pwd1 = etPwd1.getText().toString().trim();
		String pwd2 = etPwd2.getText().toString().trim();
		String verity = etVerity.getText().toString().trim();

		if (TextUtils.isEmpty(pwd1)) {
			etPwd1.requestFocus();
			etPwd1.setError(getString(R.string.account_pwd_hint));
			return;
		} else if (TextUtils.isEmpty(pwd2)) {
			etPwd2.requestFocus();
			etPwd2.setError(getString(R.string.account_pwd_again_hint));
			return;
		} else if (!pwd1.equals(pwd2)) {
			etPwd2.requestFocus();
			etPwd2.setError(getString(R.string.account_pwd_same_error));
			return;
		} else if (TextUtils.isEmpty(verity)) {
			etVerity.requestFocus();
			etVerity.setError(getString(R.string.account_verity_hint));
			return;
		}

		showProgress(getResources().getString(R.string.loading), false);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("telephone", account);
		jsonObject.put("password", pwd1);
		// Both password entries are sent, under "password" and "passwordOne".
		jsonObject.put("passwordOne", pwd2);
		jsonObject.put("veifycode", verity);
		mSubscription = Http.getInstance().getNormalService()
				.register(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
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
						ToastUtil.showShortToast(RegisterPage.this, R.string.network_exception);
					}

					@Override
					public void onNext(String jsonString) {
						JSONObject json = JSON.parseObject(jsonString);
						if (json.getString("code").equals("01") ) {
							ToastUtil.showShortToast(RegisterPage.this, R.string.register_success);
							Intent intent = new Intent(RegisterPage.this, LoginPage.class);
							// On success the login page is started with FLAG_ACTIVITY_CLEAR_TOP
							// and given the new account and password as "account" and "password"
							// extras, and this page finishes.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("account", account);
							intent.putExtra("password", pwd1);
							startActivity(intent);
							finish();
						} else {
							ToastUtil.showLongToastByString(RegisterPage.this, json.getString("message"));
						}
					}
				});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation closes this page.
		finish();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void saveSettings() {

	}

	@Override
	protected void freeMe() {
		// Cancelling the pending request and the timer stops their callbacks from touching this
		// activity's views after it is released.
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}
		if (getVerifyTimer != null) {
			getVerifyTimer.cancel();
		}
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {

	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {

	}
}
