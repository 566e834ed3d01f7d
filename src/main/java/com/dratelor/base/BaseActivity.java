/*
 * Base screen that runs a fixed lifecycle template: onCreate registers with the application and
 * calls the subclass hooks initSettings, a network check and initUi in that order, onStop calls
 * saveSettings, and onDestroy calls freeMe. While the screen is started it listens on the RxBus
 * for DataBeanEvent on the main thread. A token-expired event shows a dialog that leads to the
 * login page or to a re-login with stored credentials, and every other event goes to
 * onSubscriptionEventReceived. Handler messages go to onHandler, and shared progress-dialog
 * helpers are offered to subclasses.
 */
package com.dratelor.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.login.LoginPage;
import com.tornero.idogpotty.domain.UserInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIStatusBarHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.xgpush.XGPush;
import com.xiaowei.core.rx.RxBus;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseActivity extends AppCompatActivity implements
		IHandlerNotify, IHandlerLikeNotify {
	/**
	 * 初始化成员变量及配置参数
	 */
	protected abstract void initSettings();

	/**
	 * 初始化UI界面
	 */
	protected abstract void initUi();

	/**
	 * 保存配置数据
	 */
	protected abstract void saveSettings();

	/**
	 * 释放内存
	 */
	protected abstract void freeMe();

	/**
	 * Each instance gets its own handler, which passes every message to handlerNotify.onHandler.
	 */
	protected MyHandler handler = new MyHandler(this);
	/**
	 * Because handlerNotify is this, handler messages reach the subclass's onHandler override.
	 */
	private IHandlerNotify handlerNotify = this;
	/**
	 * Static and set in onStart, so getContext returns the screen that started most recently.
	 */
	private static BaseActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainApplication) getApplication()).push(this);
		((MainApplication) getApplication()).setCurrentNotifyer(this);
		QMUIStatusBarHelper.setStatusBarLightMode(this);
		// initSettings runs before checkNetWork and initUi, so subclass members exist before the
		// UI is built.
		initSettings();
		checkNetWork();
		initUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Native events go to the page in front, also when the user comes back to this one.
		((MainApplication) getApplication()).setCurrentNotifyer(this);
	}

	@Override
	protected void onStart() {
		context = this;
		// The subscription is created in each onStart and cancelled in onStop, so only started
		// screens react to bus events.
		mSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<DataBeanEvent>() {
					@Override
					public void call(DataBeanEvent dataBeanEvent) {
						// 10001: login expired
						if(dataBeanEvent.getMsgType()==DataBeanEvent.TYPE_TOKEN_EXPIRED){
							showSignoutDialog();
						}else{
							onSubscriptionEventReceived(dataBeanEvent);
						}
					}
				});
		super.onStart();
	}

	@Override
	protected void onStop() {
		// saveSettings runs on every stop, before the bus subscription is dropped.
		saveSettings();
		if (mSubscription != null && !mSubscription.isUnsubscribed()) {
			mSubscription.unsubscribe();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		((MainApplication) getApplication()).pop();
		freeMe();
		super.onDestroy();
	}

	public static BaseActivity getContext() {
		return context;
	}

	public static class MyHandler extends Handler {
		private BaseActivity activity;

		MyHandler(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// The message's what, arg1, arg2 and obj fields are passed on unchanged before the
			// default handling runs.
			activity.handlerNotify.onHandler(msg.what, msg.arg1, msg.arg2,
					msg.obj);
			super.handleMessage(msg);
		}
	}
	private CustomDialog dialog;
	/**
	 * Marks the account offline, then picks a dialog by stored password. With no password, the
	 * confirm button opens LoginPage. Otherwise it shows an expiry dialog whose confirm button
	 * calls doLogin. The dialog is built only once, and later expiry events show the same instance
	 * again.
	 */
	private void showSignoutDialog() {

		PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);// 保存登录状态，true为在线状态，false为离线状态

		String pwd=PreferenceUtil.getInstance().getShareData("password");
		if(TextUtils.isEmpty(pwd)&&dialog==null){
			dialog = new CustomDialog(BaseActivity.this, 0)
					.setContentText(R.string.account_not_login)
					.setDialogCancelable(true)
					.setCancelText(android.R.string.cancel)
					.setConfirmText(android.R.string.ok)
					.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
						@Override
						public void onClick(final CustomDialog customDialog) {
							startActivity(new Intent(BaseActivity.this,LoginPage.class));
						}
					});
		}else if(dialog==null){
			dialog = new CustomDialog(BaseActivity.this, 0)
					.setTitleText(android.R.string.dialog_alert_title)
					.setContentText(R.string.login_expired)
					.setDialogCancelable(true)
					.setCancelText(android.R.string.cancel)
					.setConfirmText(R.string.relogin)
					.setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
						@Override
						public void onClick(final CustomDialog customDialog) {
							doLogin();
						}
					});
		}
		dialog.show();
	}

		/**
		 * Re-logs in with the last stored phone and password, defaulting both to an empty string.
		 * The request body is posted as UTF-8 JSON, and the response is handled on the main
		 * thread.
		 */
		private void doLogin() {
			showProgress("登录中",true);
			String loginName = PreferenceUtil.getInstance().getShareData("user_tel", "");// 上次登录用户名
			String password = PreferenceUtil.getInstance().getShareData("password", "");// 上次登录密码
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("telephone", loginName);
			jsonObject.put("password", password);
			Http.getInstance().getNormalService()
					.login(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
					.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<String>() {
						@Override
						public void onCompleted() {
							// The progress dialog closes on completion and on error alike; an
							// error shows nothing else.
							dismissProgress();
						}

						@Override
						public void onError(Throwable e) {
							dismissProgress();
						}
						@Override
						public void onNext(String s) {
							JSONObject json = JSON.parseObject(s);
							if(json.getString("code").equals("01")){//无错误
								ToastUtil.showShortToast(BaseActivity.this, R.string.login_success);
								JSONObject paramJson = json.getJSONObject("param");
								UserInfo userInfo = paramJson.getObject("customer",UserInfo.class);
								// On success the token is saved and the account marked online.
								// Push is registered only if the alarm setting is on.
								// TYPE_TOKEN_REVALID is then posted so subscribed screens can
								// resume.
								PreferenceUtil.getInstance().putShareData("user_token", userInfo.getToken());
									PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
									if(PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch")){
										//xg
										XGPush.getInstance(BaseActivity.this).registerPush(PreferenceUtil.getInstance().getShareData("user_tel"));
									}
									// login succeeded
									RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_REVALID));

							}else{
								// After a failed re-login the stored password is empty, so later
								// reads of it find nothing.
								PreferenceUtil.getInstance().putShareData("password","");//清空密码
								ToastUtil.showLongToastByString(BaseActivity.this,json.getString("message"));
							}
						}
					});
	}
	protected CustomDialog pDialog;
	protected void showProgress(String msg,boolean cancelable) {
		// Any earlier progress dialog is closed first, so pDialog refers to at most one dialog.
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}

		pDialog = new CustomDialog(this,1)
				.setTitleText(msg);
		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				onProgressDialogCanceled();
			}
		});
		pDialog.setCancelable(cancelable);
		// Touches outside never cancel it. Cancelling works only when cancelable is true, and then
		// goes through onProgressDialogCanceled.
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}
	protected void onProgressDialogCanceled(){
		//if child activity need handle cancel,should override this function;
	}

	private Subscription mSubscription;

	/**
	 * Receives every bus event except token expiry; the default does nothing.
	 */
	protected void onSubscriptionEventReceived(DataBeanEvent dataBeanEvent){
		//Rx subscribe event
	}

	protected void onNetWorkUnAvailable(){
		//Network unavailable
	}
	/**
	 * Safe to call repeatedly, because pDialog is cleared after the first dismissal.
	 */
	public void dismissProgress() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	private void checkNetWork() {
		// Reachability is judged by a DNS lookup of a fixed host, with the Comparable used only as
		// a callback. Only a false result triggers onNetWorkUnAvailable, and it returns 0 in every
		// case.
		NetWorkUtils.isNetWorkAvailableOfDNS("www.baidu.com", new Comparable<Boolean>() {
			@Override
			public int compareTo(@NonNull Boolean isAble) {
				if (!isAble) {
					onNetWorkUnAvailable();
				}
				return 0;
			}
		});
	}

}
