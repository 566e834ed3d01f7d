/*
 * Shows an order's confirmation screen and takes payment through WeChat Pay or Alipay.
 * initSettings reads the delivery address and order_id from the launching intent. initUi then
 * builds the views and calls loadOrderInfo, which fetches the order and fills in the address,
 * totals and one row per product with its options. Tapping pay asks the backend for payment data
 * for order_id, then either sends a PayReq to the WeChat app, whose result returns through
 * onNewIntent and onResp, or runs the Alipay SDK on a worker thread. Both paths end in
 * onPaySuccess, which reports status 1 to the backend and shows a success dialog, or in
 * onPayFailed.
 */
package com.tornero.idogpotty.wxapi;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.storepages.OrdersMainPage;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.OrderFullInfo;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaowei.core.rx.RxBus;

import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 商品支付页面
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener {
    /**
     * Used both to send the PayReq and to decode the WeChat Pay reply delivered through
     * onNewIntent.
     */
    private IWXAPI mWxApi;

    private TextView tv_address, tv_name_phone, tvTotalCount, tvTotalPrice, tv_price;
    private ImageView ivPre;
    private PopupWindow paySuccessWindow;

    /**
     * Empty defaults leave the header text blank when no address extra is passed; dealOrderInfo
     * later overwrites these views with the server's copy.
     */
    private String address = "";
    private String name_phone = "";

    /**
     * Holds only the latest request: each new call replaces it, so freeMe can cancel only the one
     * started last.
     */
    private Subscription mSubscription;
    /**
     * Sent with every backend call. It is read from the intent extra, and getStringExtra gives
     * null when that extra is absent.
     */
    private String order_id = "";

    private LinearLayout productContainer;
    /**
     * The two boxes act as a radio pair through onClick, and the checked one picks the payment
     * path.
     */
    private CheckBox cb_wechatPay, cb_aliPay;

    @Override
    protected void initSettings() {
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mWxApi.registerApp("YOUR_WECHAT_APP_ID");

        AddressInfo mAddressInfo = (AddressInfo) getIntent().getSerializableExtra("address");

        if (null != mAddressInfo) {
            // The address is a plain concatenation of province, city, district and street with no
            // separators; name and phone are joined by a fixed run of spaces.
            address = mAddressInfo.getProvince() + mAddressInfo.getCity() + mAddressInfo.getDistrict() + mAddressInfo.getAddress();
            name_phone = String.format(Locale.getDefault(), "%s       %s", mAddressInfo.getReceiver(), mAddressInfo.getPhone());
        }

        order_id = getIntent().getStringExtra("order_id");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_wxpay_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView txt_title = (TextView) findViewById(R.id.title);
        txt_title.setText(R.string.store_order_confirm);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        productContainer = (LinearLayout) findViewById(R.id.ll_all_product);

        ivPre = (ImageView) findViewById(R.id.iv_pre);
        tv_name_phone = (TextView) findViewById(R.id.name_phone);
        tv_address = (TextView) findViewById(R.id.address);

        tvTotalCount = (TextView) findViewById(R.id.tv_goods_total_count);
        tvTotalPrice = (TextView) findViewById(R.id.tv_goods_total_price);
        tv_price = (TextView) findViewById(R.id.total_price);

        Button toPay = (Button) findViewById(R.id.toPay);
        LinearLayout ll_wechatPay = findViewById(R.id.ll_wechat_pay);
        LinearLayout ll_aliPay = findViewById(R.id.ll_alipay);
        cb_wechatPay = (CheckBox) findViewById(R.id.cb_wechatpay);
        cb_aliPay = findViewById(R.id.cb_alipay);

        // ivPre stays visible until the order loads with code "01", which hides it.
        ivPre.setVisibility(View.VISIBLE);
        tv_address.setText(address);
        tv_name_phone.setText(name_phone);

        ll_wechatPay.setOnClickListener(this);
        ll_aliPay.setOnClickListener(this);

        toPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat is tried first; if neither box is checked, the button does nothing.
                if(cb_wechatPay.isChecked()) {
                    requestWXPay();
                } else if(cb_aliPay.isChecked()) {
                    requestAliOnlinePay();
                }
            }
        });

        // loadOrderInfo fills the views found above, so it must run after them.
        loadOrderInfo();
    }

    @Override
    public void onClick(View v) {
        // Tapping either row checks its box and clears the other, so after any tap at most one
        // method is selected.
        switch (v.getId()) {
            case R.id.ll_wechat_pay:
                cb_wechatPay.setChecked(true);
                cb_aliPay.setChecked(false);
                break;
            case R.id.ll_alipay:
                cb_wechatPay.setChecked(false);
                cb_aliPay.setChecked(true);
                break;
        }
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
        // Cancelling the live request stops its callbacks from touching views after the activity
        // is freed; the isUnsubscribed check skips requests that are already finished or
        // cancelled.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    private void loadOrderInfo() {
        // Code "01" hides ivPre and renders the order, "03" posts a token-expired event on RxBus,
        // and any other code toasts the server's message. Errors only remove the progress dialog.
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObj = new JSONObject();
        // The token falls back to an empty string when no session is stored.
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        jsonObj.put("order_id", order_id);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());

        mSubscription = Http.getInstance().getNormalService().orderData(requestBody)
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
                    }

                    @Override
                    public void onNext(String s) {
                        final JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");

                        switch (code) {
                            case "01":
                                ivPre.setVisibility(View.GONE);
                                dealOrderInfo(obj);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(WXPayEntryActivity.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Walks every entry in param.order and rewrites the header, totals and product list for each
     * one. When several orders come back, the screen ends up showing the last.
     */
    private void dealOrderInfo(JSONObject obj) {
        JSONObject param = obj.getJSONObject("param");
        JSONArray order = param.getJSONArray("order");

        for (int i = 0; i < order.size(); i++) {
            OrderFullInfo orderInfo = order.getObject(i, OrderFullInfo.class);

            String address = orderInfo.getProvince() + orderInfo.getCity() + orderInfo.getDistrict() + orderInfo.getAddress();
            // The receiver label from resources is put in front of the format, so the name and
            // phone follow it.
            String name_phone = String.format(Locale.getDefault(), getResources().getString(R.string.receiver) + "%s       %s", orderInfo.getReceiver(), orderInfo.getPhone());

            tv_name_phone.setText(name_phone);
            tv_address.setText(address);

            // order_total arrives as a string and is parsed as a float; for example "59.9" shows
            // as ¥59.90 in tv_price.
            String str_price = String.format(getResources().getString(R.string.store_goodslist_price), Float.valueOf(orderInfo.getOrder_total()));
            tvTotalPrice.setText(str_price);
            tv_price.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(orderInfo.getOrder_total())));

            // Clearing first keeps rows from piling up if the order is rendered again.
            productContainer.removeAllViews();
            int totalCount = 0;

            // Each product row lists its options, showing each option's name and only the first of
            // its values.
            for(int j = 0; j < orderInfo.getProduct_info().size(); j++) {
                OrderProduct product = orderInfo.getProduct_info().get(j);
                View view = LayoutInflater.from(WXPayEntryActivity.this).inflate(R.layout.item_order_products, null);
                productContainer.addView(view);

                LinearLayout productPropsContainer = view.findViewById(R.id.ll_goods_props);
                productPropsContainer.removeAllViews();

                // An inner list is cleared and refilled for every product row.
                for(int k = 0; k < product.getOption().size(); k++) {
                    ProductInfo productInfo = product.getOption().get(k);
                    View propsView = LayoutInflater.from(WXPayEntryActivity.this).inflate(R.layout.item_props_cart_product, null);

                    TextView tvTitle = propsView.findViewById(R.id.tv_item_title);
                    TextView tvValue = propsView.findViewById(R.id.tv_item_value);

                    tvTitle.setText(productInfo.getName());
                    tvValue.setText(productInfo.getProduct_option_value().get(0).getName());

                    productPropsContainer.addView(propsView);
                }

                ImageView ivProduct = view.findViewById(R.id.order_item_image);
                TextView tvProductName = view.findViewById(R.id.order_item_name);
                TextView tvProductPrice = view.findViewById(R.id.order_item_price);
                TextView tvProductCount = view.findViewById(R.id.order_item_count);

                Glide.with(WXPayEntryActivity.this)
                        .load("http://app.shop.example//store//image/" + product.getImage())
                        .error(R.mipmap.ic_no_image)
                        .into(ivProduct);

                tvProductName.setText(product.getProduct_name());
                tvProductPrice.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(product.getPrice())));
                tvProductCount.setText(String.format("x%s", product.getQuantity()));

                // The running total is increased inside the format call, and tvTotalCount is
                // rewritten after each product. For example, quantities "2" and "3" show 2 and
                // then 5.
                String str_count = String.format(getResources().getString(R.string.store_goodslist_count), totalCount += Integer.parseInt(product.getQuantity()));
                tvTotalCount.setText(str_count);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, and handleIntent routes a WeChat Pay reply delivered
        // to this running instance into onResp.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only replies to the pay command are handled. errCode 0 counts as success, and every
        // other code, a user cancel included, goes to onPayFailed.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int errCode = baseResp.errCode;
            if (errCode == 0) {
                onPaySuccess();
            } else {
                onPayFailed();
            }
        }
    }

    /**
     * Holds the last raw pay response so that onError in requestWXPay can show it as a toast; it
     * stays empty until a response arrives.
     */
    String error = "";

    /**
     * 调微信支付
     */
    private void requestWXPay() {
        // The backend returns the signed prepay fields for order_id, and they are copied unchanged
        // into a PayReq for the WeChat app.
        showProgress(getResources().getString(R.string.loading), false);

        //参数
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("order_id", order_id);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());

        mSubscription = Http.getInstance().getNormalService().wxPay(requestBody)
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
                        ToastUtil.showShortToastByString(WXPayEntryActivity.this, error);
                    }

                    @Override
                    public void onNext(String s) {
                        error = s;

                        final JSONObject obj = JSON.parseObject(s);
                        PayReq req = new PayReq();
                        req.appId = obj.getString("appid");
                        req.partnerId = obj.getString("partnerid");
                        req.prepayId = obj.getString("prepayid");
                        req.nonceStr = obj.getString("noncestr");
                        req.timeStamp = obj.getString("timestamp");
                        req.packageValue = obj.getString("package");
                        req.sign = obj.getString("sign");
                        // extData is a fixed string passed along with the request.
                        req.extData = "app data";

                        // sendReq only hands over to WeChat; the outcome arrives later through
                        // onNewIntent and onResp.
                        mWxApi.sendReq(req);
                    }
                });
    }

    /**
     * 调支付宝支付
     */
    private void requestAliOnlinePay() {
        // The backend's whole response string is given to the Alipay SDK as the order info.
        showProgress(getResources().getString(R.string.loading), false);

        //参数
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("order_id", order_id);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        mSubscription = Http
                .getInstance()
                .getNormalService().aliPay(requestBody)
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
                    }

                    @Override
                    public void onNext(final String s) {
                        //异步处理
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // payV2 blocks until the user leaves the Alipay flow, and its
                                // second argument asks the SDK to show its own loading view. The
                                // status is read from a PayResult built from the returned map.
                                PayTask alipay = new PayTask(WXPayEntryActivity.this);
                                Map<String, String> result = alipay.payV2(s, true);
                                PayResult payResult = new PayResult(result);
                                String resultStatus = payResult.getResultStatus();
                                // 判断resultStatus 为9000则代表支付成功
                                if (TextUtils.equals(resultStatus, "9000")) {
                                    // Success and failure both switch back to the UI thread,
                                    // because onPaySuccess and onPayFailed build dialogs and start
                                    // requests.
                                    WXPayEntryActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPaySuccess();
                                        }
                                    });
                                } else {
                                    WXPayEntryActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onPayFailed();
                                        }
                                    });
                                }
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                });
    }

    /**
     * 支付成功
     */
    private void onPaySuccess() {
        // The status update to 1 is sent without waiting for its answer, and the dialog is shown
        // at once. Confirm opens the order list and finishes this page. Cancel starts MainPage
        // with an action string and CLEAR_TOP, which removes the activities above an existing
        // MainPage.
        updateOrderStatus(1);

        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_pay_success_window, null);
        CustomDialog successDialog = new CustomDialog(this).setCustomView(popupView)
                .setConfirmText("点击查看")
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        Intent intent = new Intent(WXPayEntryActivity.this, OrdersMainPage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                })
                .setCancelText("返回首页")
                .setCancelClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        Intent intent = new Intent(WXPayEntryActivity.this, MainPage.class);
                        intent.setAction("action_setUp_SelectedItemId");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        successDialog.show();
    }

    /**
     * 支付失败
     */
    private void onPayFailed() {
        // The dialog has only an OK button, so the user stays on this page and can pick a method
        // and pay again.
        new CustomDialog(this).setContentText("支付失败，请选择其他支付方式或重试一次")
                .setConfirmText(android.R.string.ok).show();
    }

    /**
     * 更新订单状态
     *
     * @param returnCode 订单状态
     */
    private void updateOrderStatus(int returnCode) {
        showProgress(getResources().getString(R.string.loading), false);

        //参数
        JSONObject jsonObject = new JSONObject();
        // The status is sent as a string, so 1 becomes "1".
        jsonObject.put("status", returnCode + "");
        jsonObject.put("order_id", order_id);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                , jsonObject.toString());

        // The reply body is ignored and errors only remove the progress dialog; this request also
        // replaces mSubscription.
        mSubscription = Http.getInstance().getNormalService().oderStatus(requestBody)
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
                    }

                    @Override
                    public void onNext(String s) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first closes the success window if one is showing; otherwise it finishes the page.
        if (null != paySuccessWindow && paySuccessWindow.isShowing()) {
            paySuccessWindow.dismiss();
            paySuccessWindow = null;
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish runs before the default handling, so navigating up just closes this page.
        finish();
        return super.onSupportNavigateUp();
    }
}
