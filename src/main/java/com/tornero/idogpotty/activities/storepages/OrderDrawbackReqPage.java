/*
 * Builds an Android screen where a user asks to exchange or return an order, then sends that
 * request to the server. Order id, total price and products come from the launching intent, and
 * initUi lists the products and wires the inputs: a slide-up reason window, an exchange/return
 * choice dialog, an opened-package checkbox and a submit button, with a toolbar action doing the
 * same submit. Taps on the reason window's checkboxes go through onClick, which fills the window's
 * text field; confirming copies that text to the reason label and the picked index to
 * confirmedReason. submitDrawbackReq checks the label and the type, posts them as JSON, and on
 * success closes the screen and posts a refresh event for the order.
 */
package com.tornero.idogpotty.activities.storepages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OrderDrawbackReqPage extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent; sent as "order_id" and carried in the refresh event after a successful
     * request.
     */
    private String order_id = "";
    private String order_price = "";
    /**
     * 1 to 5 after a reason checkbox is tapped; -1 until then, and reset to -1 each time the
     * reason window is built. The confirm button copies it to confirmedReason, which is sent as a
     * string such as "-1" or "3".
     */
    private int whichReason = -1;
    /**
     * Changed only when the reason window's confirm button accepts non-empty text, so a checkbox
     * tapped in a window that is then closed is never sent.
     */
    private int confirmedReason = -1;
    /**
     * String resource of the last tapped checkbox, or -1; onClick uses it to prefill the reason
     * text field.
     */
    private int reasonStrID = -1;
    /**
     * 0 until the opened-package checkbox is toggled, then 1 while checked and 0 while unchecked;
     * sent as "opened".
     */
    private int isOpen;
    /**
     * Index into the type dialog's two items, 0 or 1, or -1 while nothing is picked. It is both
     * the row the dialog shows as checked and the "returned" value, and submit refuses to send
     * while it is negative.
     */
    private int type_drawback = -1;
    private ArrayList<OrderProduct> order_products;
    private TextView order_drawback_reason;
    private TextView tv_type_drawback;
    private ScrollView container;
    /**
     * Non-null only while the reason window is showing: the dismiss listener clears it, which lets
     * the chooser build a fresh window next time and lets onBackPressed decide what Back closes.
     */
    private PopupWindow reasonWindow;
    private EditText popEditText;
    private Subscription mSubscription;
    private CheckBox reason1, reason2, reason3, reason4, reason5;

    @Override
    protected void initSettings() {
        // The product list may be absent from the intent; initUi then skips the product rows and
        // still shows the rest of the form.
        order_id = getIntent().getStringExtra("order_id");
        order_products = (ArrayList<OrderProduct>) getIntent().getSerializableExtra("order_info");
        order_price = getIntent().getStringExtra("order_price");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_order_drawback);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_order_withdraw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = findViewById(R.id.container);
        LinearLayout ll_order_container = findViewById(R.id.product_container);
        TextView order_drawback_cash = findViewById(R.id.order_drawback_cash);
        order_drawback_reason = findViewById(R.id.order_drawback_reason);
        tv_type_drawback = findViewById(R.id.tv_type_drawback);
        CheckBox order_open = findViewById(R.id.order_open);
        LinearLayout order_drawback_reason_choose = findViewById(R.id.order_drawback_reason_choose);
        LinearLayout layout_drawback = findViewById(R.id.layout_drawback);
        TextView submit = findViewById(R.id.submit);

        // Starts empty and is only filled by the dialog's OK button, so the label reflects a
        // confirmed choice.
        tv_type_drawback.setText("");
        if (order_products != null) {
            // Clears any views in the container so only the inflated product rows remain.
            ll_order_container.removeAllViews();
            for (int j = 0; j < order_products.size(); j++) {
                OrderProduct product = order_products.get(j);
                View view = LayoutInflater.from(this).inflate(R.layout.item_order_products, null);
                ll_order_container.addView(view);

                LinearLayout productPropsContainer = view.findViewById(R.id.ll_goods_props);
                productPropsContainer.removeAllViews();
                // One row per product option, showing the option's name and the name of its first
                // value.
                for (int k = 0; k < product.getOption().size(); k++) {
                    ProductInfo productInfo = product.getOption().get(k);
                    View propsView = LayoutInflater.from(this).inflate(R.layout.item_props_cart_product, null);
                    ((TextView) propsView.findViewById(R.id.tv_item_title))
                            .setText(productInfo.getName());
                    ((TextView) propsView.findViewById(R.id.tv_item_value))
                            .setText(productInfo.getProduct_option_value().get(0).getName());
                    productPropsContainer.addView(propsView);
                }

                ImageView ivProduct = view.findViewById(R.id.order_item_image);
                TextView tvProductName = view.findViewById(R.id.order_item_name);
                TextView tvProductPrice = view.findViewById(R.id.order_item_price);
                TextView tvProductCount = view.findViewById(R.id.order_item_count);
                Glide.with(this)
                        .load("http://app.petshop.example//store//image/" + product.getImage())
                        .error(R.mipmap.ic_no_image)
                        .into(ivProduct);
                tvProductName.setText(product.getProduct_name());
                // Prices arrive as strings and are parsed to float, so "12.5" shows as ¥12.50;
                // quantity 3 shows as x3. The order total below is shown as given, with only the ¥
                // sign added.
                tvProductPrice.setText(String.format(Locale.getDefault(),
                        "\u00A5%.2f", Float.valueOf(product.getPrice())));
                tvProductCount.setText(String.format("x%s", product.getQuantity()));
            }
        }

        order_drawback_cash.setText(String.format("\u00A5%s", order_price));
        order_drawback_reason_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a window only when none is showing, so taps while it is open do nothing;
                // every new window starts with no checkbox chosen.
                if (reasonWindow == null) {
                    whichReason = -1;
                    View popupView = LayoutInflater.from(OrderDrawbackReqPage.this).
                            inflate(R.layout.layout_drawback_req, null);
                    reasonWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, false);
                    reasonWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    reasonWindow.setAnimationStyle(R.style.slide_animation);
                    reasonWindow.setOutsideTouchable(true);
                    reasonWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    reasonWindow.setFocusable(true);
                    // Dims the page behind the window; the dismiss listener restores full opacity.
                    container.setAlpha(0.3f);
                    reasonWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            container.setAlpha(1.0f);
                            reasonWindow = null;
                        }
                    });
                    reasonWindow.showAtLocation(container, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    reason1 = popupView.findViewById(R.id.return_reason1);
                    reason2 = popupView.findViewById(R.id.return_reason2);
                    reason3 = popupView.findViewById(R.id.return_reason3);
                    reason4 = popupView.findViewById(R.id.return_reason4);
                    reason5 = popupView.findViewById(R.id.return_reason5);
                    // All five checkboxes route to this activity's onClick, which keeps exactly
                    // one ticked and prefills the text field.
                    reason1.setOnClickListener(OrderDrawbackReqPage.this);
                    reason2.setOnClickListener(OrderDrawbackReqPage.this);
                    reason3.setOnClickListener(OrderDrawbackReqPage.this);
                    reason4.setOnClickListener(OrderDrawbackReqPage.this);
                    reason5.setOnClickListener(OrderDrawbackReqPage.this);
                    popEditText = popupView.findViewById(R.id.et_reason);
                    // The checkbox listeners write into this field, so they need it to be set. The
                    // confirmed text becomes the reason label, which submitDrawbackReq sends as
                    // "comment".
                    popEditText.setFocusable(true);

                    popupView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reasonWindow.dismiss();
                        }
                    });
                    popupView.findViewById(R.id.reasonConfirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the trimmed text is required. A user can type a reason without
                            // ticking a box; confirmedReason then takes whatever whichReason
                            // holds, -1 if no box was tapped in this window.
                            String reason = popEditText.getText().toString().trim();
                            if (TextUtils.isEmpty(reason)) {
                                ToastUtil.showShortToastByString(OrderDrawbackReqPage.this, "请输入退换货原因");
                            } else {
                                order_drawback_reason.setText(reason);
                                confirmedReason = whichReason;
                                reasonWindow.dismiss();
                            }
                        }
                    });
                }
            }
        });

        layout_drawback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CharSequence[] items = {"换货", "退货"};
                // Not cancelable, so only Cancel or OK close it.
                AlertDialog dialog = new AlertDialog.Builder(OrderDrawbackReqPage.this)
                        .setCancelable(false)
                        .setSingleChoiceItems(items, type_drawback, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The tapped index is stored at once, before OK is pressed.
                                type_drawback = which;
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // With nothing picked, OK only shows a toast; the dialog still
                                // closes, so the user must open it again.
                                if (type_drawback < 0) {
                                    ToastUtil.showShortToast(OrderDrawbackReqPage.this,
                                            R.string.return_type_confirm);
                                } else {
                                    tv_type_drawback.setText(items[type_drawback]);
                                }
                            }
                        }).create();
                dialog.show();
            }
        });

        order_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isOpen = isChecked ? 1 : 0;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitDrawbackReq();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Unticks every box first so that after the switch at most one stays ticked, making the
        // five act like radio buttons.
        reason1.setChecked(false);
        reason2.setChecked(false);
        reason3.setChecked(false);
        reason4.setChecked(false);
        reason5.setChecked(false);
        switch (v.getId()) {
            case R.id.return_reason1:
                whichReason = 1;
                reason1.setChecked(true);
                reasonStrID = R.string.return_reason_1;
                break;
            case R.id.return_reason2:
                whichReason = 2;
                reasonStrID = R.string.return_reason_2;
                reason2.setChecked(true);
                break;
            case R.id.return_reason3:
                whichReason = 3;
                reasonStrID = R.string.return_reason_3;
                reason3.setChecked(true);
                break;
            case R.id.return_reason4:
                whichReason = 4;
                reasonStrID = R.string.return_reason_4;
                reason4.setChecked(true);
                break;
            case R.id.return_reason5:
                whichReason = 5;
                reasonStrID = R.string.return_reason_5;
                reason5.setChecked(true);
                break;
            default:
                whichReason = -1;
                reasonStrID = -1;
                break;
        }
        // Resource ids are positive, so this is skipped only in the default case. Reason 5 empties
        // the field for free text, the others put their own text in it, and the cursor moves to
        // the end so typing appends.
        if (reasonStrID > 0) {
            if (reasonStrID == R.string.return_reason_5) {
                popEditText.setText("");
            } else {
                popEditText.setText(reasonStrID);
            }
            popEditText.setSelection(popEditText.getText().toString().length());
        }
    }

    private void submitDrawbackReq() {
        // Reads the confirmed label, not the window's text field, so text typed but never
        // confirmed is not sent.
        String reason = order_drawback_reason.getText().toString().trim();
        if (TextUtils.isEmpty(reason)) {
            ToastUtil.showShortToast(this, R.string.return_reason_confirm);
        } else if (type_drawback < 0) {
            ToastUtil.showShortToast(this, R.string.return_type_confirm);
        } else {
            // Both onCompleted and onError dismiss this progress dialog.
            showProgress(getResources().getString(R.string.loading), false);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
            jsonObj.put("order_id", order_id);
            // Example: a confirmed window where box 3 was ticked sends "3"; free text with no box
            // ticked sends "-1".
            jsonObj.put("return_reason_id", "" + confirmedReason);
            jsonObj.put("opened", "" + isOpen);//是否打开产品包装
            // Sends the dialog index, "0" or "1", in the order of its two items.
            jsonObj.put("returned", String.valueOf(type_drawback));
            jsonObj.put("comment", reason);
            RequestBody requestBody = RequestBody
                    .create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
            // The request runs on a new thread and its result is delivered on the main thread, so
            // the toast and finish below run on the UI thread.
            mSubscription = Http.getInstance()
                    .getNormalService()
                    .withdrawOrder(requestBody)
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
                            // Each known code picks its own message; any other code keeps the
                            // default message and is still shown as a toast.
                            String resultCode = JSON.parseObject(s).getString("code");
                            String msg = "无";
                            switch (resultCode) {
                                case "01":
                                    msg = "申请成功";
                                    // On success the screen closes and an order-list refresh event
                                    // carrying the order id is posted so order lists can reload.
                                    finish();
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_ORDER_LIST_REFRESH, order_id));
                                    break;
                                case "02":
                                    msg = "申请失败";
                                    break;
                                case "03":
                                    msg = "传入数据为空";
                                    break;
                                case "04":
                                    msg = "获取订单状态失败";
                                    break;
                                case "05":
                                    msg = "商品正在过程中";
                                    break;
                                case "06":
                                    msg = "不可申请";
                                    break;
                            }
                            ToastUtil.showLongToastByString(OrderDrawbackReqPage.this, msg);
                        }
                    });
        }
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    protected void saveSettings() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar action is relabelled as submit and handled in onOptionsItemSelected, taking
        // the same path as the submit button.
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        menu.findItem(R.id.action_do).setTitle(R.string.submit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the reason window when it is showing, and only leaves the screen when
        // it is not.
        if (reasonWindow != null)
            reasonWindow.dismiss();
        else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_do:
                submitDrawbackReq();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void freeMe() {
        // Stops a pending request so its callbacks do not run after cleanup.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
    }
}
