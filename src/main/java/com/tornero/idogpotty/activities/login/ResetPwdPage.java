/*
 * Changes the logged-in user's password. After checking the three fields locally, it sends the
 * stored phone number and token together with the old and new passwords as a JSON body through the
 * shared Http service. The reply's "code" picks the outcome: "01" stores the new password in
 * preferences and moves to the login page, "03" posts a token-expired event on RxBus, and any
 * other code shows the server's "message". The Subscription is kept so freeMe can cancel a pending
 * request.
 */
package com.tornero.idogpotty.activities.login;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ResetPwdPage extends BaseActivity implements View.OnClickListener {

	private EditText etOld;
	private EditText etNew;
	private EditText etNewAgain;

	private Button mSure;

	private Subscription mSubscription;// RxJava 订阅器

	@Override
	protected void initSettings() {
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.activity_account_resetpwd);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		((TextView) findViewById(R.id.title)).setText(R.string.account_reset);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etOld = (EditText) findViewById(R.id.reset_old);
		etNew = (EditText) findViewById(R.id.reset_new);
		etNewAgain = (EditText) findViewById(R.id.reset_newagain);

		mSure = (Button) findViewById(R.id.reset_sure);
		mSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_sure:
			// Checks run top to bottom and stop at the first failure: each field must be non-empty
			// and at least 6 characters after trimming, then the two new entries must match. For
			// example, "abc12" fails the length check with 5 characters.
			final String pwdOld = etOld.getText().toString().trim();
			final String pwdNew = etNew.getText().toString().trim();
			String pwdNewAgain = etNewAgain.getText().toString().trim();
			if (TextUtils.isEmpty(pwdOld)) {
				etOld.requestFocus();
				etOld.setError(getResources().getString(R.string.account_reset_old));
				return;
			}else if (pwdOld.length() < 6){
				etOld.requestFocus();
				etOld.setError("请输入不少于6位的密码");
				return;
			} else if (TextUtils.isEmpty(pwdNew)) {
				etNew.requestFocus();
				etNew.setError(getResources().getString(R.string.account_reset_new));
				return;
			} else if (pwdNew.length() < 6){
				etNew.requestFocus();
				etNew.setError("请输入不少于6位的密码");
				return;
			}else if (TextUtils.isEmpty(pwdNewAgain)) {
				etNewAgain.requestFocus();
				etNewAgain.setError(getResources().getString(R.string.account_reset_newagain));
				return;
			} else if (pwdNewAgain.length() < 6 ){
				etNewAgain.requestFocus();
				etNewAgain.setError("请输入不少于6位的密码");
				return;
			} else if (!pwdNew.equals(pwdNewAgain)) {
				etNewAgain.requestFocus();
				etNewAgain.setError(getResources().getString(R.string.account_pwd_same_error));
				return;
			}

			showProgress(getResources().getString(R.string.loading), false);

			JSONObject jsonObject = new JSONObject();
			// The telephone and token come from values saved in preferences under "user_tel" and
			// "user_token", not from this form.
			jsonObject.put("telephone", PreferenceUtil.getInstance().getShareData("user_tel"));
			jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
			jsonObject.put("oldpassword", pwdOld);
			jsonObject.put("newpassword", pwdNew);
			// observeOn(mainThread) makes the callbacks run on the main thread even though it
			// comes before subscribeOn, which only sets the thread the request is made on.
			mSubscription = Http.getInstance().getNormalService()
				.edit_pwd(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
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
						ToastUtil.showShortToast(ResetPwdPage.this, R.string.network_exception);
					}

					@Override
					public void onNext(String jsonString) {
						JSONObject json = JSON.parseObject(jsonString);
						String code = json.getString("code");
						if (code.equals("01")) {
							ToastUtil.showLongToast(ResetPwdPage.this, R.string.modify_success);
							// Only the new password is stored, under the "password" key, replacing
							// any earlier value.
							PreferenceUtil.getInstance().putShareData("password", pwdNew);
							// The page finishes before the login page starts, and that page is
							// launched without extras or flags.
							finish();
							startActivity(new Intent(ResetPwdPage.this, LoginPage.class));
						}else if (code.equals("03")) {
							// Code "03" leaves the page open and shows no toast; only the event is
							// posted.
							RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
						} else {
							ToastUtil.showLongToastByString(ResetPwdPage.this, json.getString("message"));
						}

					}
				});
			break;
		default:
			break;
		}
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
		// Unsubscribing stops a pending reply from updating views or starting LoginPage after this
		// activity is released.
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
