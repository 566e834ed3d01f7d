/*
 * Shows one store order's details, fetched by the order id passed in the launching intent, and
 * offers the actions its status allows. initUi binds the views and listeners, then loadOrderInfo
 * posts the token and id as JSON and, on the main thread, hands a successful reply to
 * dealOrderInfo. dealOrderInfo fills the header, product rows, totals, shipping row and button
 * visibility. The parsed order and its shipping number and company are kept in fields that onClick
 * later reads to build intents for paying, refunding, commenting or tracking. onClick can also
 * confirm or delete the order through requesConfirm and requestDel, which post a list-refresh
 * event on the RxBus and close the page on success. Every request posts a token-expired event when
 * the reply code is "03".
 */
package com.tornero.idogpotty.activities.storepages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.OrderFullInfo;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The activity is its own click listener, so all seven clickable views (copy button, shipping row
 * and five action buttons) go through the single onClick switch keyed by view id.
 */
public class OrderDetailPage extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_express;
    private TextView tv_orderid;
    private TextView tv_orderdate;
    private TextView tv_name_phone;
    private TextView tv_address;
    private Button payOrderButton;
    private Button confirmOrderButton;
    private Button drawbackOrderButton;
    private Button deleteOrderButton;
    private Button commentOrderButton;
    /**
     * Raw order id from the intent extra "order_id". It is null if the extra is absent, and it is
     * sent unchanged in the detail request.
     */
    private String orderID;
    private ImageView ivLoading;

    private TextView tvTotalCount;
    private TextView tvTotalPrice;
    private LinearLayout productContainer;//商品的容器

    private String express_num;//物流单号
    private String express_company_name;//物流公司名称
    private TextView logistics;//物流显示
    /**
     * Holds only the detail-load subscription so freeMe can cancel it. The confirm and delete
     * requests are not stored anywhere.
     */
    private Subscription mSubscription;//网络请求订阅对象

    /**
     * Set by dealOrderInfo from the server reply. It stays null until a successful load, and every
     * order action in onClick reads it.
     */
    private OrderFullInfo orderInfo;

    @Override
    protected void initSettings() {
        // This must run before initUi, because loadOrderInfo sends this value to the server.
        orderID = getIntent().getStringExtra("order_id");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_order_detail);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default activity title so that only the custom title view inside the toolbar
        // shows the heading.
        setTitle("");
        TextView title = findViewById(R.id.title);
        title.setText(R.string.order_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示导航键

        ivLoading = findViewById(R.id.loading);
        tv_name_phone = findViewById(R.id.name_phone);
        tv_address = findViewById(R.id.address);
        productContainer = findViewById(R.id.ll_all_product);
        tvTotalCount = findViewById(R.id.tv_goods_total_count);
        tvTotalPrice = findViewById(R.id.tv_goods_total_price);
        layout_express = findViewById(R.id.layout_express);
        logistics=findViewById(R.id.tv_express_num);

        tv_orderid = findViewById(R.id.tv_orderid);
        tv_orderdate = findViewById(R.id.tv_order_date);
        payOrderButton = findViewById(R.id.order_item_pay);
        confirmOrderButton = findViewById(R.id.order_item_confirm);
        drawbackOrderButton = findViewById(R.id.order_item_drawback);
        deleteOrderButton = findViewById(R.id.order_item_delete);
        commentOrderButton = findViewById(R.id.order_item_comment);
        Button bt_copy = findViewById(R.id.bt_copy);

        bt_copy.setOnClickListener(this);
        layout_express.setOnClickListener(this);
        payOrderButton.setOnClickListener(this);
        confirmOrderButton.setOnClickListener(this);
        drawbackOrderButton.setOnClickListener(this);
        deleteOrderButton.setOnClickListener(this);
        commentOrderButton.setOnClickListener(this);

        // The loading image is shown before the request starts and is hidden only in the load's
        // onCompleted callback.
        ivLoading.setVisibility(View.VISIBLE);
        loadOrderInfo();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }


    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. The order actions dereference orderInfo, so they
        // depend on dealOrderInfo having already run.
        switch (view.getId()) {
            case R.id.order_item_pay:
                // Hands the payment screen the order total and id as extras.
                Intent intent = new Intent(OrderDetailPage.this, WXPayEntryActivity.class);
                intent.putExtra("total", orderInfo.getOrder_total());
                intent.putExtra("order_id", orderInfo.getOrder_id());
                startActivity(intent);
                break;
            case R.id.order_item_confirm:
                new CustomDialog(this).setContentText(R.string.order_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog mDialog) {
                                // Concatenating with "" turns the id into a String, whatever type
                                // getOrder_id returns.
                                requesConfirm(orderInfo.getOrder_id() + "");
                            }
                        }).setCancelText(android.R.string.cancel).show();
                break;
            case R.id.order_item_drawback:
                Intent drawbackIntent = new Intent(OrderDetailPage.this, OrderDrawbackReqPage.class);
                // The order total arrives as text and is parsed, then reformatted to two decimals
                // with the device locale. For example, "99.9" becomes "99.90", or "99,90" in a
                // comma-decimal locale. A non-numeric total throws NumberFormatException.
                float price = Float.valueOf(orderInfo.getOrder_total());
                drawbackIntent.putExtra("order_id", orderInfo.getOrder_id());
                drawbackIntent.putExtra("order_price", String.format(Locale.getDefault(), "%.2f", price));
                drawbackIntent.putExtra("order_info", orderInfo.getProduct_info());
                startActivity(drawbackIntent);
                break;
            case R.id.order_item_delete:
                new CustomDialog(this).setContentText(R.string.delete_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog mDialog) {
                                requestDel(orderInfo.getOrder_id() + "");
                            }
                        }).setCancelText(android.R.string.cancel).show();
                break;
            case R.id.order_item_comment:
                Intent commentIntent = new Intent(OrderDetailPage.this, CommentPage.class);
                commentIntent.putExtra("order_id", orderInfo.getOrder_id() + "");
                // Only the first product's id is passed, so a multi-product order gives the
                // comment page one product. An empty product list would throw here.
                commentIntent.putExtra("product_id", orderInfo.getProduct_info().get(0).getProduct_id());
                startActivity(commentIntent);
                break;
            case R.id.layout_express:
                // The company name chooses the tracking route. A name containing the fixed courier
                // text opens a browser page built from the waybill number; any other name goes to
                // LogisticsMainPage.
                if (express_company_name.contains("顺丰")){
                    String url="http://www.sf-express.com/cn/sc/dynamic_function/waybill/#search/bill-number/"+express_num;
                    Uri uri = Uri.parse(url);
                    Intent browserIntent =new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(browserIntent);
                }else {
                    Intent logisticsIntent=new Intent(OrderDetailPage.this, LogisticsMainPage.class);
                    // The company name and number are inserted into the query string without URL
                    // encoding. The result is sent as a one-element ArrayList under the key
                    // "logistics_url".
                    String url= String.format(Locale.getDefault(),"https://www.kuaidi100.com/chaxun?com=%s&nu=%s",express_company_name,express_num);
                    ArrayList<String> logistic_urls = new ArrayList<>();
                    logistic_urls.add(url);
                    logisticsIntent.putExtra("logistics_url", logistic_urls);
                    startActivity(logisticsIntent);
                }
                break;
            case R.id.bt_copy:
                // Puts express_num on the clipboard with the label "copy". The value is whatever
                // the last successful load stored there.
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("copy", express_num);
                mClipboardManager.setPrimaryClip(clipData);
                ToastUtil.showShortToastByString(this,"订单号已复制");
                break;
        }
    }

    /**
     * 根据订单id获取订单信息
     */
    private void loadOrderInfo() {
        // Builds a JSON body with the stored token and orderID. A missing stored token is sent as
        // an empty string because of the default argument.
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        jsonObj.put("order_id", orderID);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObj.toString());
        // The call is subscribed on a new thread and observed on the main thread, so all three
        // callbacks may update views directly.
        mSubscription = Http.getInstance().getNormalService().orderData(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                        ivLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the progress dialog is dismissed, and no message is
                        // shown to the user.
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // A code of "01" renders the order, and "03" broadcasts a token-expired
                        // event. Any other code toasts the server's "message" field.
                        switch (code) {
                            case "01":
                                dealOrderInfo(obj);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(OrderDetailPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    private void dealOrderInfo(JSONObject obj) {
        // Reads param.order as an array. Each element overwrites orderInfo and every view, so with
        // several elements the page shows the last one. An empty array leaves the views untouched
        // and orderInfo null.
        JSONArray array = obj.getJSONObject("param").getJSONArray("order");
        for (int i = 0; i < array.size(); i++) {
            orderInfo = array.getObject(i,OrderFullInfo.class);
            tv_orderid.setText(String.format("%s%s", getResources().getString(R.string.order_id), orderInfo.getOrder_id()));
            tv_orderdate.setText(String.format("%s%s", getResources().getString(R.string.order_date), orderInfo.getDate_added()));
            // The four address parts are joined with no separator, and a null part becomes the
            // literal text "null".
            String address = orderInfo.getProvince() + orderInfo.getCity() + orderInfo.getDistrict() + orderInfo.getAddress();
            // The receiver label from resources becomes part of the format string itself, so any %
            // character inside it would be read as a format specifier.
            String name_phone = String.format(Locale.getDefault(), getResources().getString(R.string.receiver) + "%s       %s", orderInfo.getReceiver(), orderInfo.getPhone());
            tv_name_phone.setText(name_phone);
            tv_address.setText(address);

            // Counts items: the quantities of all lines are summed.
            int totalCount = 0;
            for (OrderProduct product : orderInfo.getProduct_info()) totalCount += Integer.parseInt(product.getQuantity());
            // Quantities are strings parsed with Integer.parseInt. For example, lines of "2" and
            // "3" give totalCount 5, which is formatted into the count resource. A non-integer
            // quantity throws.
            String str_count = String.format(getResources().getString(R.string.store_goodslist_count), totalCount);
            tvTotalCount.setText(str_count);
            // The total string is parsed to a Float before formatting, so the price resource's
            // placeholder must accept a floating-point value.
            String str_price = String.format(getResources().getString(R.string.store_goodslist_price), Float.valueOf(orderInfo.getOrder_total()));
            tvTotalPrice.setText(str_price);


            // The shipping fields are cached for onClick. The tracking row is hidden when the
            // number is null or empty, so only then can its click never fire.
            express_num = orderInfo.getExpress_num();
            express_company_name = orderInfo.getExpress_company_name();
            layout_express.setVisibility(TextUtils.isEmpty(express_num) ? View.GONE : View.VISIBLE);//如果物流信息不为空，则显示该布局
            logistics.setText(String.format("%s(%s)", express_num, express_company_name));//物流信息显示

            // Clearing the container first keeps a second array element or a reload from stacking
            // duplicate product rows.
            productContainer.removeAllViews();
            for (int j = 0; j < orderInfo.getProduct_info().size(); j++) {
                OrderProduct product = orderInfo.getProduct_info().get(j);
                // The row is inflated with a null parent, so the XML root's layout params are not
                // applied, and addView gives it default ones.
                View view = LayoutInflater.from(this).inflate(R.layout.item_order_products, null);
                productContainer.addView(view);
                LinearLayout productPropsContainer = view.findViewById(R.id.ll_goods_props);
                // Clears any children the inflated layout already holds before adding one row per
                // option.
                productPropsContainer.removeAllViews();
                for (int k = 0; k < product.getOption().size(); k++) {
                    // Each option adds one title/value row. Only the first value of each option is
                    // shown, and an option with an empty value list would throw.
                    ProductInfo productInfo = product.getOption().get(k);
                    View propsView = LayoutInflater.from(this).inflate(R.layout.item_props_cart_product, null);
                    ((TextView)propsView.findViewById(R.id.tv_item_title)).setText(productInfo.getName());
                    ((TextView)propsView.findViewById(R.id.tv_item_value)).setText(productInfo.getProduct_option_value().get(0).getName());
                    productPropsContainer.addView(propsView);
                }
                ImageView ivProduct =  view.findViewById(R.id.order_item_image);
                TextView tvProductName = view.findViewById(R.id.order_item_name);
                TextView tvProductPrice =  view.findViewById(R.id.order_item_price);
                TextView tvProductCount = view.findViewById(R.id.order_item_count);
                // The product image path is appended to a fixed base address. Glide shows
                // ic_no_image if loading fails.
                Glide.with(this).load("http://app.shop-images.example//store//image/" + product.getImage()).error(R.mipmap.ic_no_image).into(ivProduct);
                tvProductName.setText(product.getProduct_name());
                // The unit price string is parsed to a Float and shown with two decimals; for
                // example, "12.5" becomes "¥12.50".
                tvProductPrice.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(product.getPrice())));
                tvProductCount.setText(String.format("x%s", product.getQuantity()));
            }

            // The status id alone decides which buttons show. Status 1 shows pay and delete; 3
            // shows confirm only; 2 and 4 show none; 5 and 14 show drawback and delete; 12 shows
            // drawback, delete and comment; 6, 11 and any unlisted id show delete only.
            int order_status_id =orderInfo.getOrder_status_id();
            switch (order_status_id) {
                case 1:
                    payOrderButton.setVisibility(View.VISIBLE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 2:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.GONE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 3:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.VISIBLE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.GONE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 4:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.GONE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 5:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.VISIBLE);
                    // In status 5, once a week has passed since date_added, the drawback button
                    // stays visible but is disabled and drawn half transparent. No other branch
                    // resets its enabled state or alpha.
                    if (isReturnGoods(orderInfo.getDate_added())){
                        drawbackOrderButton.setEnabled(true);
                        drawbackOrderButton.setAlpha(1.0f);
                    }else {
                        drawbackOrderButton.setEnabled(false);
                        drawbackOrderButton.setAlpha(0.5f);
                    }
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 6:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 11:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                case 12:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.VISIBLE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.VISIBLE);
                    break;
                case 14:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.VISIBLE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
                default:
                    payOrderButton.setVisibility(View.GONE);
                    confirmOrderButton.setVisibility(View.GONE);
                    drawbackOrderButton.setVisibility(View.GONE);
                    deleteOrderButton.setVisibility(View.VISIBLE);
                    commentOrderButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 确认订单
     *
     * @param orderid 订单号
     */
    private void requesConfirm(final String orderid) {
        // Sends the same two-field JSON body as the detail load, subscribed on the io scheduler.
        // The returned subscription is not kept.
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject object = new JSONObject();
        object.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        object.put("order_id",orderid);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                object.toString());
        Http.getInstance().getNormalService().confirmOrder(requestBody)
                .subscribeOn(Schedulers.io())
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
                        JSONObject resObj = JSON.parseObject(s);
                        String code = resObj.getString("code");
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToast(OrderDetailPage.this, R.string.order_confirm_success);
                                // On success it toasts, posts a list-refresh event carrying this
                                // order id, and then closes the page, so the confirmed state is
                                // never redrawn here.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDER_LIST_REFRESH, orderid));
                                finish();
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(OrderDetailPage.this, resObj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * 删除订单
     *
     * @param orderid 订单id
     */
    private void requestDel(final String orderid) {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject json = new JSONObject();
        // The body carries the same two fields as the other requests; only the insertion order
        // differs.
        json.put("order_id", orderid);
        json.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                json.toString());
        Http.getInstance().getNormalService().deleteOrder(requestBody)
                .subscribeOn(Schedulers.io())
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
                        JSONObject resObj = JSON.parseObject(s);
                        String code = resObj.getString("code");
                        switch (code) {
                            case "01":
                                ToastUtil.showShortToast(OrderDetailPage.this, R.string.del_success);
                                // As with confirm, success broadcasts the id and closes the page,
                                // so the deleted order is never shown again here.
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDER_LIST_REFRESH, orderid));
                                finish();
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(OrderDetailPage.this, resObj.getString("message"));
                                break;
                        }
                    }
                });
    }

    private boolean isReturnGoods(String date) {
        // The date must match yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
        try {
            Date orderDate = sdf.parse(date);
            Date now = new Date();
            // 7*24*3600*1000 = 604,800,000 ms, which fits in an int and is widened to long.
            // Because the comparison is strict, an order dated exactly seven days ago still
            // returns true, and one millisecond later it returns false.
            long oneWeek=7*24*3600*1000;
            if (now.getTime()>orderDate.getTime()+oneWeek){
                return false;
            }
        } catch (ParseException e) {
            // An unparseable date falls through to return true, which leaves the drawback button
            // enabled.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void freeMe() {
        // Cancels the detail request if it is still pending, so its callbacks do not run against a
        // page that is being freed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this activity before returning the superclass result.
        finish();
        return super.onSupportNavigateUp();
    }
}
