/*
 * Drives WeChat sign-in. On a plain launch the activity sends a user-info authorization request to
 * the WeChat app, and when WeChat calls back, the same activity receives the reply through
 * handleIntent and onResp. A successful reply's code is posted to the backend's WeChat login
 * endpoint. A "01" answer stores the customer fields in preferences, registers push for the phone
 * number and opens the main page, while "04" offers to bind a phone number by passing the WeChat
 * open and union ids to the binding page. A refusal, a cancel or a failed request just finishes
 * the activity.
 */
package com.tornero.idogpotty.wxapi;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.login.BindPage;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.xgpush.XGPush;
import com.dratelor.base.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * Created in initSettings, which must run before initUi or onNewIntent use it; the same object
     * sends the auth request and decodes WeChat's reply intents.
     */
    private IWXAPI mWxApi;

    @Override
    protected void initSettings() {
        // The app is registered with the same id given to the API object, before initUi sends any
        // request through it.
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void initUi() {
        try {
            // Created by WeChat's reply: the reply is handled and no second authorization is asked for.
            if (mWxApi.handleIntent(getIntent(), this)) {
                return;
            }
        } catch (Exception e) {
            // An exception while reading the intent is only printed, so control falls through and
            // a fresh authorization request is sent.
            e.printStackTrace();
        }

        // Only a plain launch reaches here. The request asks for the user-info scope and carries a
        // fixed state string, which WeChat returns with its reply.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "com.idogpotty.login.wechat";
        mWxApi.sendReq(req);
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    public void onNotify(int sender, int id, int param, Object arg) {

    }

    @Override
    public void onHandler(int sender, int id, int param, Object arg) {

    }

    @Override
    protected void freeMe() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest reply, and handleIntent routes it to
        // onResp; this covers a reply delivered to an instance that is already running.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only errCode 0 reaches loginWechat, and the cast treats every reply arriving here as the
        // answer to the auth request sent in initUi. Every other code, including the two listed,
        // closes the activity without showing a message.
        switch (baseResp.errCode) {
            case 0://成功
                SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                String code = authResp.code;
                loginWechat(code);
                break;
            case -4://拒绝
            case -2://取消
            default:
                finish();
                break;
        }
    }

    /**
     * 微信登录
     */
    private void loginWechat(String code) {
        // The progress dialog cannot be cancelled by the user; it is removed in onCompleted or
        // onError.
        showProgress(getResources().getString(R.string.loading), false);

        //参数
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        // The body is a one-field JSON object, {"code": <authorization code>}.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());

        // The request runs on a new thread and results are observed on the main thread, because
        // onNext touches dialogs and starts activities.
        Http.getInstance().getNormalService().loginWechat(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request closes the activity after removing the progress dialog;
                        // no error text is shown.
                        finish();
                        dismissProgress();
                    }

                    @Override
                    public void onNext(final String s) {
                        final JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // "01" means the WeChat account maps to a customer and "04" means it still
                        // needs a phone number. Any other code leaves this activity open with
                        // nothing further done.
                        if ("01".equals(code)) {
                            JSONObject param = obj.getJSONObject("param");
                            JSONObject customerObj = param.getJSONObject("customer");

                            String token = customerObj.getString("token");
                            String fullname = customerObj.getString("fullname");
                            String telephone = customerObj.getString("telephone");
                            String date_added = customerObj.getString("date_added");
                            String aid = customerObj.getString("aid");//地址id

                            // The customer fields are kept under these preference keys, and
                            // isAccountOnline is set only after all of them are stored.
                            PreferenceUtil.getInstance().putShareData("user_tel", telephone);
                            PreferenceUtil.getInstance().putShareData("user_token", token);
                            PreferenceUtil.getInstance().putShareData("user_full_name", fullname);
                            PreferenceUtil.getInstance().putShareData("user_date_add", date_added);
                            PreferenceUtil.getInstance().putShareData("user_addr_id", aid);
                            PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);

                            // Push registration uses the phone number as its account.
                            XGPush.getInstance(WXEntryActivity.this).registerPush(telephone);

                            Intent intent = new Intent(WXEntryActivity.this, MainPage.class);
                            // CLEAR_TOP removes activities above an existing MainPage in the task,
                            // so the login screens do not remain behind it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            startActivity(intent);
                            finish();

                        } else if ("04".equals(code)) {
                            new CustomDialog(WXEntryActivity.this)
                                    .setContentText(R.string.me_bind_tel_hint)
                                    .setConfirmText(android.R.string.ok)
                                    .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            // The open and union ids are read only when the user
                                            // confirms, from the response captured in onNext.
                                            JSONObject param = obj.getJSONObject("param");
                                            JSONObject wx_info = param.getJSONObject("wx_info");
                                            String weixin_login_openid = wx_info.getString("weixin_login_openid");
                                            String weixin_login_unionid = wx_info.getString("weixin_login_unionid");
                                            Intent intent = new Intent(WXEntryActivity.this, BindPage.class);
                                            intent.putExtra("weixin_login_openid", weixin_login_openid);
                                            intent.putExtra("weixin_login_unionid", weixin_login_unionid);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setCancelText(android.R.string.cancel)
                                    .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            // Declining the binding closes the activity, so the
                                            // sign-in is abandoned.
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
    }
}
