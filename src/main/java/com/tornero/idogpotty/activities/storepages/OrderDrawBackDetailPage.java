/*
 * Shows the after-sales (return) detail for one return request, identified by the "return_id"
 * intent extra. initUi builds the views and then posts a JSON request carrying the stored user
 * token and that id; the reply is handled on the main thread and dispatched by its "code" field.
 * On success, dealOrderDrawbackDetail fills the header, the totals, the express row and the
 * product rows, and swaps the list that ReturnHisAdapter reads for the timeline. The express
 * number and company name saved from the reply are later read by onClick, which opens a tracking
 * page or copies the number to the clipboard.
 */
package com.tornero.idogpotty.activities.storepages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.OrderProduct;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.domain.ReturnGoodsBean;
import com.tornero.idogpotty.domain.ReturnInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * <p>
 * 售后详情
 */

public class OrderDrawBackDetailPage extends BaseActivity implements View.OnClickListener {

    /**
     * Loading image made visible in initUi; it is hidden again only when the request completes or
     * fails.
     */
    private ImageView ivLoading;
    /**
     * Data for ReturnHisAdapter, which reads this field on every call. Each reply replaces the
     * whole list rather than changing it, so notifyDataSetChanged must follow the swap. It starts
     * empty, so the timeline shows no rows before the reply arrives.
     */
    private ArrayList<ReturnInfo> returnInfoList = new ArrayList<>();

    /**
     * Taken from the launching intent and sent in the request body; getStringExtra gives null when
     * the extra is absent.
     */
    private String returnID;

    private LinearLayout layout_express;
    private TextView logistics;
    private LinearLayout productContainer;
    private TextView tvID;
    private TextView tvDate;
    private String return_status_id;

    private TextView tvTotalCount;  //共XX件商品
    private TextView tvTotalPrice;

    /**
     * Holds the last element parsed from the reply's "return" array.
     */
    private ReturnGoodsBean returnGoodsBean;
    /**
     * Set from the reply and read by onClick for the tracking link and the clipboard copy.
     */
    private String express_num;
    private String express_company_name;
    private ReturnHisAdapter mReturnHisAdapter;

    @Override
    protected void initSettings() {
        returnID = getIntent().getStringExtra("return_id");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_order_draw_back_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Clears the default toolbar title so that only the custom title TextView shows text.
        setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.return_goods_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivLoading = (ImageView) findViewById(R.id.loading);
        ivLoading.setVisibility(View.VISIBLE);

        tvTotalCount = (TextView) findViewById(R.id.tv_goods_total_count);
        tvTotalPrice = (TextView) findViewById(R.id.tv_goods_total_price);
        Button bt_copy = (Button) findViewById(R.id.bt_copy);
        layout_express = (LinearLayout) findViewById(R.id.layout_express);
        logistics = (TextView) findViewById(R.id.tv_express_num);

        productContainer = (LinearLayout) findViewById(R.id.ll_all_product);
        tvID = (TextView) findViewById(R.id.tvID);
        tvDate = (TextView) findViewById(R.id.tvDate);

        RecyclerView rvReturnTrace = (RecyclerView) findViewById(R.id.rv_process);
        rvReturnTrace.setLayoutManager(new LinearLayoutManager(this));
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
        // Disabling nested scrolling stops the list from taking part in nested scroll handling.
        rvReturnTrace.setHasFixedSize(true);
        rvReturnTrace.setNestedScrollingEnabled(false);
        // The adapter starts over the empty list and is refreshed once the reply is parsed.
        rvReturnTrace.setAdapter(mReturnHisAdapter = new ReturnHisAdapter());

        layout_express.setOnClickListener(this);
        bt_copy.setOnClickListener(this);

        // Called last because the response callbacks write into the views found above.
        loadReturnDetailData();

    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_express:
                // If the company name contains a fixed carrier name, that carrier's waybill page
                // is opened by ACTION_VIEW with the express number appended. Any other company
                // goes to LogisticsMainPage, which gets a one-element ArrayList of query URLs
                // under "logistics_url".
                if(express_company_name.contains("顺丰")) {
                    String url = "http://www.sf-express.com/cn/sc/dynamic_function/waybill/#search/bill-number/" + express_num;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LogisticsMainPage.class);
                    // The company name and number are placed in the query string as they are,
                    // without URL encoding.
                    String url = String.format(Locale.getDefault(), "https://www.kuaidi100.com/chaxun?com=%s&nu=%s", express_company_name, express_num);
                    ArrayList<String> logistic_urls = new ArrayList<>();
                    logistic_urls.add(url);
                    intent.putExtra("logistics_url", logistic_urls);
                    startActivity(intent);
                }

                break;
            case R.id.bt_copy:
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts express_num on the clipboard as plain text with the label "copy", then
                // shows a confirmation toast.
                ClipData clipData = ClipData.newPlainText("copy", express_num);
                mClipboardManager.setPrimaryClip(clipData);
                ToastUtil.showShortToastByString(this, "订单号已复制");
                break;
        }
    }

    /**售后详情接口*/
    private void loadReturnDetailData() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject object = new JSONObject();
        // The token is read from preferences under "user_token"; the server uses "code" "03" to
        // signal that it has expired.
        object.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        object.put("return_id", returnID);

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, object.toString());

        // The request runs on a new thread and the callbacks run on the main thread, so onNext can
        // update views directly.
        Http.getInstance().getNormalService()
                .orderReturnData(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // ivLoading is hidden on completion and on error; an error also shows
                        // the network-exception toast.
                        dismissProgress();
                        ivLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        ivLoading.setVisibility(View.GONE);
                        ToastUtil.showShortToast(OrderDrawBackDetailPage.this, R.string.network_exception);
                    }

                    @Override
                    public void onNext(String s) {
                        // Dispatch on the reply's "code": "01" renders the detail, "03" posts a
                        // token-expired DataBeanEvent on RxBus for other subscribers to handle,
                        // and anything else shows the server's "message" as a toast.
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                dealOrderDrawbackDetail(obj);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(OrderDrawBackDetailPage.this, obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Loops over param.return, but each pass overwrites the same header, totals, express fields
     * and product rows. The page therefore ends up showing the last element, and an empty array
     * leaves it unchanged.
     */
    private void dealOrderDrawbackDetail(JSONObject obj) {
        JSONObject param = obj.getJSONObject("param");
        JSONArray jsonArray = param.getJSONArray("return");
        for (int i = 0; i < jsonArray.size(); i++) {
            returnGoodsBean = jsonArray.getObject(i, ReturnGoodsBean.class);
            tvID.setText(String.format("%s%s", getResources().getString(R.string.return_req_id), returnGoodsBean.getReturn_id()));
            tvDate.setText(String.format("%s%s", getResources().getString(R.string.return_req_date), returnGoodsBean.getDate_added()));

            //售后历程
            returnInfoList = returnGoodsBean.getReturn_history();
            // Sorts in place using ReturnInfo's own comparison. The element that ends up first is
            // drawn by the adapter as the highlighted top entry.
            Collections.sort(returnInfoList);
            mReturnHisAdapter.notifyDataSetChanged();

            //统计所有商品总件数
            int totalCount = 0;
            // Quantities arrive as strings and are summed; for example, "2" and "3" give 5. A
            // non-numeric quantity throws NumberFormatException.
            for (OrderProduct product : returnGoodsBean.getProduct_info()) totalCount += Integer.parseInt(product.getQuantity());
            String str_count = String.format(getResources().getString(R.string.store_goodslist_count), totalCount);
            tvTotalCount.setText(str_count);
            //统计所有商品总价
            String str_price = String.format(getResources().getString(R.string.store_goodslist_price), Float.valueOf(returnGoodsBean.getOrder_total()));
            tvTotalPrice.setText(str_price);

            express_num = returnGoodsBean.getExpress_num();
            express_company_name = returnGoodsBean.getExpress_company_name();

            // The express row shows only when an express number is present; the text below is set
            // either way.
            layout_express.setVisibility(TextUtils.isEmpty(express_num)?View.GONE:View.VISIBLE);
            logistics.setText(String.format("%s(%s)", express_num, express_company_name));

            TextView tvReturnID = new TextView(this);
            tvReturnID.setText(returnGoodsBean.getReturn_id());

            // Cleared first so that each pass of the outer loop replaces the product rows instead
            // of adding to them.
            productContainer.removeAllViews();
            for(int j = 0; j < returnGoodsBean.getProduct_info().size(); j++) {
                OrderProduct product = returnGoodsBean.getProduct_info().get(j);
                View view = LayoutInflater.from(this).inflate(R.layout.item_order_products, null);
                productContainer.addView(view);
                LinearLayout productPropsContainer = (LinearLayout) view.findViewById(R.id.ll_goods_props);
                // Each product's option rows go into the props container of its own freshly
                // inflated item.
                productPropsContainer.removeAllViews();
                for (int k = 0; k < product.getOption().size(); k++) {
                    ProductInfo productInfo = product.getOption().get(k);
                    View propsView = LayoutInflater.from(this).inflate(R.layout.item_props_cart_product, null);
                    TextView title = (TextView) propsView.findViewById(R.id.tv_item_title);
                    title.setText(productInfo.getName());
                    TextView value = (TextView) propsView.findViewById(R.id.tv_item_value);
                    // Only the first value of each option is shown.
                    value.setText(productInfo.getProduct_option_value().get(0).getName());
                    productPropsContainer.addView(propsView);
                }
                ImageView ivProduct = (ImageView) view.findViewById(R.id.order_item_image);
                TextView tvProductName = (TextView) view.findViewById(R.id.order_item_name);
                TextView tvProductPrice = (TextView) view.findViewById(R.id.order_item_price);
                TextView tvProductCount = (TextView) view.findViewById(R.id.order_item_count);
                // The image URL is a fixed prefix plus the product's image path; on a load error
                // Glide shows the no-image icon.
                Glide.with(this).load("http://app.shop.example//store//image/" + product.getImage()).error(R.mipmap.ic_no_image).into(ivProduct);
                tvProductName.setText(product.getProduct_name());
                // Price string parsed as Float and shown with two decimals, for example "12.5"
                // becomes "¥12.50". The default locale decides the decimal separator.
                tvProductPrice.setText(String.format(Locale.getDefault(), "¥%.2f", Float.valueOf(product.getPrice())));
                tvProductCount.setText(String.format("x%s", product.getQuantity()));

            }

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // Finishes the activity before handing the up navigation to the superclass.
        return super.onSupportNavigateUp();
    }

    //售后历程
    class ReturnHisAdapter extends RecyclerView.Adapter<ReturnHisAdapter.ViewHolder> {

        /**
         * Position 0 uses TYPE_TOP; every other position uses TYPE_NORMAL (see getItemViewType).
         */
        private final static int TYPE_TOP = 0;
        private final static int TYPE_NORMAL = 1;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder(LayoutInflater.from(OrderDrawBackDetailPage.this).inflate(R.layout.item_trace, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            ReturnInfo returnInfo = returnInfoList.get(position);
            int itemType = getItemViewType(position);
            // The top entry hides the connector line above it, draws its date, status and comment
            // in the accent color and uses the first-dot background. The other branch only makes
            // the connector line visible.
            if (itemType == TYPE_TOP) {
                viewHolder.tvTopLine.setVisibility(View.INVISIBLE);
                int color = ContextCompat.getColor(OrderDrawBackDetailPage.this, R.color.colorAccent);
                viewHolder.tvDate.setTextColor(color);
                viewHolder.tvStatusName.setTextColor(color);
                viewHolder.tvComment.setTextColor(color);
                viewHolder.tvDot.setBackgroundResource(R.drawable.shape_timelline_dot_first);
            } else {
                viewHolder.tvTopLine.setVisibility(View.VISIBLE);
            }
            viewHolder.tvDate.setText(returnInfo.getDate_added());
            viewHolder.tvStatusName.setText(returnInfo.getReturn_status_name());
            viewHolder.tvComment.setText(returnInfo.getComment());
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row gets the top style, so the order produced by the sort decides
            // which entry is highlighted.
            return position == 0 ? TYPE_TOP : TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Reads the current list field, so the count follows the most recent reply.
            return returnInfoList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvDate;
            TextView tvStatusName;
            TextView tvComment;
            TextView tvTopLine;
            TextView tvDot;

            /**
             * Looks up the five item_trace views once so that binding does not repeat the lookups.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvStatusName = (TextView) itemView.findViewById(R.id.tvStatusName);
                tvComment = (TextView) itemView.findViewById(R.id.tvComment);
                tvTopLine = (TextView) itemView.findViewById(R.id.tvTopLine);
                tvDot = (TextView) itemView.findViewById(R.id.tvDot);
            }

        }

    }
}
