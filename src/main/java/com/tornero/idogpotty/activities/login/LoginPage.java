/*
 * Logs the user in by phone and password. doLogin checks both fields, then posts them as JSON to
 * the login service on a new thread and handles the reply on the main thread. On code "01" it
 * stores the account, password and the customer's token and profile fields in PreferenceUtil. It
 * then registers push if the alarm switch is on, posts the token event on RxBus and closes. Any
 * other code shows the server's message. The subscription is kept so freeMe can cancel a pending
 * call.
 */
package com.tornero.idogpotty.activities.login;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.wxapi.WXEntryActivity;
import com.tornero.idogpotty.xgpush.XGPush;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录页面: phone and password go to the login call as BaseActivity.doLogin sends them. Extras
 * "account" and "password" fill the fields; "bind_page_auto_login" logs in at once.
 */
public class LoginPage extends BaseActivity implements View.OnClickListener {

	private EditText etAccount;
	private EditText etPwd;

	private Subscription mSubscription;// RxJava 订阅器

	@Override
	protected void initSettings() {
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.page_login);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		((TextView) findViewById(R.id.title)).setText(R.string.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etAccount = (EditText) findViewById(R.id.login_account);
		etPwd = (EditText) findViewById(R.id.login_pwd);
		findViewById(R.id.login_sure).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forget).setOnClickListener(this);
		findViewById(R.id.login_wechat).setOnClickListener(this);

		Intent intent = getIntent();
		// A missing extra gives null, which the field shows as empty.
		etAccount.setText(intent.getStringExtra("account"));
		etPwd.setText(intent.getStringExtra("password"));
		// Runs after the fields are filled, so it uses the passed values; if either is missing it
		// stops at the empty-field check below.
		if (intent.getBooleanExtra("bind_page_auto_login", false)) {
			doLogin();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_sure:
			doLogin();
			break;
		case R.id.login_register:
			startActivity(new Intent(this, RegisterPage.class));
			break;
		case R.id.login_forget:
			startActivity(new Intent(this, FindPwdPage.class));
			break;
		case R.id.login_wechat:
			// WeChat login starts on WeChat's entry page.
			startActivity(new Intent(this, WXEntryActivity.class));
			break;
		default:
			break;
		}
	}

	private void doLogin() {
		// Both values are trimmed, so leading or trailing spaces typed in the password are not
		// sent.
		final String account = etAccount.getText().toString().trim();
		final String pwd = etPwd.getText().toString().trim();
		// Only the first empty field gets focus and an error, and no request is sent until both
		// are filled.
		if (TextUtils.isEmpty(account)) {
			etAccount.requestFocus();
			etAccount.setError(getString(R.string.please_input_phone_number));
			return;
		} else if (TextUtils.isEmpty(pwd)) {
			etPwd.requestFocus();
			etPwd.setError(getString(R.string.account_pwd_hint));
			return;
		}

		// The progress is dismissed in onCompleted or onError, whichever ends the call.
		showProgress(getResources().getString(R.string.loading), false);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("telephone", account);
		jsonObject.put("password", pwd);
		// Each attempt replaces mSubscription, so freeMe can cancel only the latest call; the body
		// is {"telephone": account, "password": pwd}.
		mSubscription = Http.getInstance().getNormalService()
				.login(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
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
						ToastUtil.showShortToast(LoginPage.this, R.string.network_exception);
					}

					@Override
					public void onNext(String s) {
						// A reply whose "code" is absent or not "01" takes the else branch and
						// shows its "message".
						JSONObject json = JSON.parseObject(s);
						if ("01".equals(json.getString("code"))) {
							ToastUtil.showShortToast(LoginPage.this, R.string.login_success);
							JSONObject customer = json.getJSONObject("param").getJSONObject("customer");
							PreferenceUtil pref = PreferenceUtil.getInstance();
							pref.putShareData("user_tel", account);
							pref.putShareData("password", pwd);
							pref.putShareData("user_token", customer.getString("token"));
							pref.putShareData("user_full_name", customer.getString("fullname"));
							pref.putShareData("user_date_add", customer.getString("date_added"));
							pref.putShareData("user_addr_id", customer.getString("aid"));//地址id
							// Set only on success; a failed attempt leaves the previously stored
							// values as they were.
							pref.putBooleanShareData("isAccountOnline", true);
							// Same default as the settings screen: push is on until switched off.
							if (pref.getBooleanShareData("setting_alarm_switch", true)) {
								// Push is registered under the phone number used to log in.
								XGPush.getInstance(LoginPage.this).registerPush(account);
							}
							// 10002: login succeeded
							RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_REVALID));
							// The page closes only after success, so on a refused login it stays
							// open for another try.
							finish();
						} else {
							ToastUtil.showLongToastByString(LoginPage.this, json.getString("message"));
						}
					}
				});
	}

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
		// Unsubscribing drops a reply that arrives after the page is freed, so its callbacks do
		// not touch the views then.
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
}
