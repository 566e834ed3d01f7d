/*
 * Shows the signed-in user's shopping cart as a paged, pull-to-refresh list, and lets the user
 * check items, delete one by long press and settle the checked ones against a delivery address.
 * initUi wires the views, starts a refresh of page 1 and a default-address request, and finally
 * fills the list from a one-week cache so items show before the network answers. Cached and
 * downloaded pages both pass through noSameGoods, which drops repeats by cart id and sorts, before
 * the list is handed to CartListAdapter. Checkout needs addressID, which setAddress fills from the
 * default-address reply or from the address picker's result. A successful settlement opens the
 * payment page and reloads the cart from page 1.
 */
package com.tornero.idogpotty.activities.storepages;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.adapters.CartListAdapter;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.dratelor.base.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShopCartPage extends BaseActivity {

    /**
     * Request code for the address picker; onActivityResult accepts a returned address only when
     * the request code matches this value.
     */
    private static final int REQUEST_CODE_ADDRSS = 101;
    /**
     * Number of cart rows asked for per page, sent as pageSize with every cart-list request.
     */
    private static final int PAGE_SIZE = 10;
    private SmartRefreshLayout ptr;
    /**
     * One-based page of the last cart request: refresh resets it to 1 and load-more increments it
     * before fetching.
     */
    private int PAGE_NUM = 1;
    private ImageView cartNull;
    private RecyclerView recyclerView;
    private Button btnSubmit;
    private LinearLayout llCooseAddress;
    private TextView tvNamePhone;
    private TextView tvAddress;
    private CheckBox cb;
    private TextView tv_totalPrice;
    /**
     * Backing list shared with the adapter through setGoodsList; it is replaced by the
     * deduplicated, sorted copy after every load.
     */
    private ArrayList<GoodsInfo> goodsList = new ArrayList<>();
    private CartListAdapter mCartListAdapter;
    //是否全选
    private boolean isAllItemChecked;
    /**
     * Last address shown, passed as a whole to the payment page after settlement; addressID below
     * is the id sent with the settlement request and stays null until setAddress runs.
     */
    private AddressInfo mAddressInfo;
    private Subscription mSubscription;
    private String addressID;

    @Override
    protected void initSettings() {
        isAllItemChecked=false;
        mCartListAdapter = new CartListAdapter(this);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_main_shopcart);

        //初始化标题栏
        Toolbar mToolbar= (Toolbar) findViewById(R.id.toolbar);
        TextView title= (TextView) findViewById(R.id.title);
        title.setText(R.string.cart_fragment);

        //设置标题栏
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ptr = (SmartRefreshLayout)findViewById(R.id.content);
        cartNull = (ImageView) findViewById(R.id.cart_null);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        cb = (CheckBox) findViewById(R.id.cb);
        tv_totalPrice = (TextView) findViewById(R.id.tv_total_price);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        tvNamePhone = (TextView) findViewById(R.id.tv_name_phone);
        tvAddress = (TextView) findViewById(R.id.tv_address);
        llCooseAddress = (LinearLayout) findViewById(R.id.ll_address);
        // Kept hidden until onGoodsNumChanged sees a non-empty cart, so an empty cart shows no
        // address row.
        llCooseAddress.setVisibility(View.GONE);
        llCooseAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_addr = new Intent(ShopCartPage.this, AddressListPage.class);
                // Asks the address list to work as a picker; the chosen address returns through
                // onActivityResult.
                intent_addr.putExtra("isChooseAddr", true);
                startActivityForResult(intent_addr, REQUEST_CODE_ADDRSS);
            }
        });

        //刷新设置
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Next page is appended to the list, for example page 2 holds rows 11 to 20 with
                // PAGE_SIZE 10.
                PAGE_NUM++;
                getShopCartList(PAGE_NUM,true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh always restarts at page 1 and replaces the list instead of appending.
                PAGE_NUM=1;
                getShopCartList(PAGE_NUM,false);
            }
        });

        // Triggers onRefresh, so the first network fetch of page 1 runs through the same listener
        // as a manual pull.
        ptr.autoRefresh();
        defaultAddress();

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mCartListAdapter);


        mCartListAdapter.setOnGoodsNumChangeListener(new CartListAdapter.OnGoodsNumChangeListener() {
            @Override
            public void onGoodsNumChanged() {
                // Recomputes the footer whenever the adapter reports a change: checked count,
                // total price and the select-all box.
                int checkedItemCount = mCartListAdapter.getCheckedItemCount();
                float totalPrice=0.00f;
                if(goodsList.size()>0){
                    cartNull.setVisibility(View.GONE);
                    llCooseAddress.setVisibility(View.VISIBLE);
                    totalPrice = mCartListAdapter.getTotalPrice();
                    // Select-all is ticked only when every row is checked, for example 3 checked
                    // of 3 rows gives true and 2 of 3 gives false.
                    isAllItemChecked=checkedItemCount == goodsList.size();
                    cb.setChecked(isAllItemChecked);
                }else{
                    cb.setChecked(false);
                    cartNull.setVisibility(View.VISIBLE);
                    llCooseAddress.setVisibility(View.GONE);
                }
                // The submit button is accent-coloured and enabled only when at least one row is
                // checked, otherwise black and disabled.
                btnSubmit.setBackgroundColor(checkedItemCount>0?
                        ContextCompat.getColor(ShopCartPage.this,R.color.colorAccent):ContextCompat.getColor(ShopCartPage.this,R.color.colorBlack));
                btnSubmit.setEnabled(checkedItemCount>0);
                // The cart_submit string is a format with one integer slot, filled with the
                // checked count.
                btnSubmit.setText(String.format(Locale.getDefault(),getResources().getString(R.string.cart_submit),checkedItemCount));
                // Price is shown with two decimals, for example 12.5 becomes ¥12.50; an empty cart
                // shows ¥0.00.
                tv_totalPrice.setText(String.format(Locale.getDefault(), "¥%.2f", totalPrice));
            }
        });

        mCartListAdapter.setOnItemClickListener(new CartListAdapter.OnItemClickListener() {
            @Override
            public void onItemCick(View view, int position) {
                // Position indexes goodsList, which is the same list last given to the adapter.
                GoodsInfo goodsInfo = goodsList.get(position);
                // The detail page opens only when isNotFastClick returns true.
                if(QMUIDisplayHelper.isNotFastClick()){
                    Intent detail = new Intent(ShopCartPage.this, GoodsDetailPage.class);
                    detail.putExtra("product_id",goodsInfo.getProduct_id());
                    // The image extra is the item's image path appended to a fixed image-host
                    // prefix.
                    detail.putExtra("product_pre","http://app.petshop.example//store//image/"+goodsInfo.getImageUrl());
                    detail.putExtra("product_name",goodsInfo.getProductName());
                    detail.putExtra("product_price",goodsInfo.getPrice());
                    detail.putExtra("product_descript",goodsInfo.getDescription());
                    startActivity(detail);
                }
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                // Deletion happens only after the user confirms in the dialog; cancel just closes
                // it.
                CustomDialog customDialog = new CustomDialog(ShopCartPage.this);
                customDialog.setContentText(R.string.delete_confirm)
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {

                            @Override
                            public void onClick(CustomDialog sDialog) {
                                deleteCart(position);
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
            }
        });

        // Sets the submit button's starting state before any data arrives, using the same rules as
        // onGoodsNumChanged.
        int checkedItemCount = mCartListAdapter.getCheckedItemCount();
        btnSubmit.setText(String.format(Locale.getDefault(),getResources().getString(R.string.cart_submit),checkedItemCount));
        btnSubmit.setBackgroundColor(checkedItemCount>0?
                ContextCompat.getColor(this,R.color.colorAccent):ContextCompat.getColor(this,R.color.colorBlack));
        btnSubmit.setEnabled(checkedItemCount>0);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settlement needs an address id; until one is loaded or picked, the user only
                // gets a prompt to choose an address.
                if(TextUtils.isEmpty(addressID)){
                    ToastUtil.showShortToast(ShopCartPage.this,R.string.addr_confirm);
                }else{
                    // Collects the cart ids of checked rows in list order; these are the only rows
                    // sent for settlement.
                    ArrayList<String >cartIdList = new ArrayList<>();
                    for(GoodsInfo goodsInfo: goodsList){
                        if(goodsInfo.isChecked()){
                            cartIdList.add(goodsInfo.getCart_id());
                        }
                    }
                    requestSettleCart(cartIdList);
                }

            }
        });

        //初始化商品总额数据
        float totalPrice = mCartListAdapter.getTotalPrice();
        tv_totalPrice.setText(String.format(Locale.getDefault(), "¥%.2f", totalPrice));

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and pushes the new state to every row; the footer follows
                // through the adapter's change callback.
                isAllItemChecked=!isAllItemChecked;
                mCartListAdapter.setAllItemsCheckeState(isAllItemChecked);
            }
        });

        // Runs after the adapter is attached, so cached rows appear at once while the autoRefresh
        // request is still in flight.
        scanCartListFromLocal();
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
    protected void freeMe() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     *
     * 网络请求购物车数据(分页)
     */
    private void getShopCartList(int pagenum, final boolean isLoadMore) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("pageNum",pagenum);
        jsonObj.put("pageSize",PAGE_SIZE);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // Kept in mSubscription so onDestroy can unsubscribe the request that was started last.
        mSubscription = Http.getInstance().getNormalService()
                .cartList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Closes the indicator that started the request; onError passes false so
                        // the layout shows a failed refresh or load.
                        if(isLoadMore){
                            ptr.finishLoadMore();
                        }else{
                            ptr.finishRefresh();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(isLoadMore){
                            ptr.finishLoadMore(false);
                        }else{
                            ptr.finishRefresh(false);
                        }
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code){
                            case "01":
                                JSONObject param = obj.getJSONObject("param");
                                JSONArray array = param.getJSONArray("cartList");
                                // 604800 is 7 × 24 × 3600, so the cached cart lasts one week in
                                // seconds. scanCartListFromLocal reads page 1 back on the next launch.
                                if(!isLoadMore) ACache.get(ShopCartPage.this).put("all_cart_list",array,604800);
                                // A refresh replaces the list with page 1; load-more appends its page.
                                if(!isLoadMore) goodsList.clear();
                                for (int i = 0; i < array.size(); i++) {
                                    GoodsInfo goodsInfo = array.getObject(i, GoodsInfo.class);
                                    goodsList.add(goodsInfo);
                                }

                                // Removes rows repeated across pages by cart id, for example when
                                // a page boundary shifted between requests, and sorts the result.
                                goodsList = noSameGoods(goodsList);
                                mCartListAdapter.setGoodsList(goodsList);
                                mCartListAdapter.notifyDataSetChanged();
                                break;
                            case "02":
                                //无数据时，仅在刷新时清空列表和缓存
                                if(!isLoadMore){
                                    goodsList.clear();
                                    ACache.get(ShopCartPage.this).remove("all_cart_list");
                                    mCartListAdapter.setGoodsList(goodsList);
                                    mCartListAdapter.notifyDataSetChanged();
                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(ShopCartPage.this,obj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * Restores the page-1 snapshot saved by the last refresh; when nothing is cached, or the
     * one-week lifetime has run out, the list is left as it is.
     */
    private void scanCartListFromLocal(){
        JSONArray array = ACache.get(ShopCartPage.this).getAsJSONArray("all_cart_list");
        if(array!=null){
            goodsList.clear();
            for (int i = 0; i < array.size(); i++) {
                GoodsInfo goodsInfo = array.getObject(i, GoodsInfo.class);
                goodsList.add(goodsInfo);
            }

            goodsList = noSameGoods(goodsList);
            mCartListAdapter.setGoodsList(goodsList);
            mCartListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new list that keeps the first row for each non-empty cart id and drops rows without
     * one, then sorts it with GoodsInfo's natural order. For example ids A, B, A and an empty id
     * give A and B before sorting.
     */
    private ArrayList<GoodsInfo> noSameGoods(List<GoodsInfo> goodsList){
        ArrayList<GoodsInfo> newGoodsList = new ArrayList<>();
        for (GoodsInfo goodsInfo:goodsList) {
            if(!TextUtils.isEmpty(goodsInfo.getCart_id())){
                if(!containName(newGoodsList,goodsInfo.getCart_id())){
                    newGoodsList.add(goodsInfo);
                }
            }
        }
        Collections.sort(newGoodsList);
        return newGoodsList;
    }

    /**
     * Linear search for a row with the given cart id; rows without a cart id never match.
     */
    private boolean containName(List<GoodsInfo>list,String cartID){
        for (GoodsInfo goodsInfo:list) {
            if(!TextUtils.isEmpty(goodsInfo.getCart_id())){
                if(goodsInfo.getCart_id().equals(cartID)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * 删除购物车
     *
     */
    private void deleteCart(final int position){
        // The progress dialog is dismissed in both onCompleted and onError, so it closes whether
        // or not the request succeeds.
        showProgress(getResources().getString(R.string.loading),false);
        final String cart_id = goodsList.get(position).getCart_id();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("cart_id",cart_id);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Http.getInstance().getNormalService()
                .removeCart(requestBody)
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
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        if(code.equals("01")){
                            goodsList.remove(position);
                            mCartListAdapter.setGoodsList(goodsList);
                            // Animates just the removed row instead of rebinding the whole list.
                            mCartListAdapter.notifyItemRemoved(position);
                            // Rows after the removed one moved up a position, so they are rebound;
                            // for example removing position 1 of 5 leaves 4 rows and rebinds
                            // positions 1 to 3. Removing the last row needs no rebinding.
                            if (position != goodsList.size()) {
                                mCartListAdapter.notifyItemRangeChanged(position, goodsList.size() - position);
                            }
                            // Tells other screens listening on RxBus that the cart contents
                            // changed.
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CART_LIST_REFRESH));
                        }else{
                            if(code.equals("03")){
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                            }else{
                                ToastUtil.showShortToastByString(ShopCartPage.this,obj.getString("message"));
                            }
                        }
                    }
                });
    }

    /**
     * 商品订单
     * @param cartIdList 选择结算订单
     */
    private void requestSettleCart(ArrayList<String> cartIdList){
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("address_id",addressID);
        JSONArray array = new JSONArray();
        array.addAll(cartIdList);
        // The ids go in as one JSON text value rather than a nested array, for example ["7","9"]
        // is sent as the string [\"7\",\"9\"].
        jsonObj.put("cart_id",array.toJSONString());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        mSubscription = Http.getInstance().getNormalService()
                .settlement(requestBody)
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
                        switch (code){
                            case "01":
                                JSONObject paramObj = resObj.getJSONObject("param");
                                String order_id = paramObj.getString("order_id");
                                Intent intent = new Intent(ShopCartPage.this, WXPayEntryActivity.class);
                                String total = paramObj.getString("total");
                                intent.putExtra("total",total);
                                intent.putExtra("address",mAddressInfo);
                                intent.putExtra("order_id",order_id);
                                startActivity(intent);
                                // The settled rows are cleared at once, then page 1 is fetched
                                // again so rows left unchecked reappear.
                                goodsList.clear();
                                mCartListAdapter.setGoodsList(goodsList);
                                mCartListAdapter.notifyDataSetChanged();
                                // The assignment inside the call resets the page counter to 1
                                // before the refresh request is made.
                                getShopCartList(PAGE_NUM=1,false);
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CART_LIST_REFRESH));
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(ShopCartPage.this,resObj.getString("message"));
                                break;
                        }
                    }
                });
    }

    /**
     * 得到地址列表
     */
    private ArrayList<AddressInfo> scanAddrListFromLocal() {
        ArrayList<AddressInfo> addrList = new ArrayList<>();
        JSONArray array = ACache.get(this).getAsJSONArray("addressList");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                AddressInfo addressInfo = array.getObject(i, AddressInfo.class);
                addrList.add(addressInfo);
            }
        } else {
            addrList = null;
        }
        return addrList;
    }

    private void getAddress() {
        ArrayList<AddressInfo> addressList = scanAddrListFromLocal();
        if (addressList != null && addressList.size() > 0) {

            AddressInfo addressInfo = addressList.get(0);

            for (int i = 0; i < addressList.size(); i++) {
                String defaultAddr = PreferenceUtil.getInstance().getShareData("user_addr_id");
                AddressInfo temp = addressList.get(i);
                if (temp.getAddress_id().equals(defaultAddr)) {
                    addressInfo = temp;
                }
            }
            setAddress(addressInfo);
        } else {
            tvNamePhone.setText(R.string.store_goods_address_choose);
            tvAddress.setVisibility(View.GONE);
        }
    }

    /*
     * 接口返回地址列表
     * */
    private void defaultAddress(){
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        mSubscription = Http.getInstance().getNormalService()
                .getDefaultAddress(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        switch (code){
                            case "01":
                                JSONObject param = obj.getJSONObject("param");
                                JSONArray array = param.getJSONArray("address");
                                if(array.size()>0){
                                    setAddress(array.getObject(0,AddressInfo.class));
                                }else{
                                    tvNamePhone.setText(R.string.store_goods_address_choose);
                                    tvAddress.setVisibility(View.GONE);
                                }
                                break;
                            case "02":
                                tvNamePhone.setText(R.string.store_goods_address_choose);
                                tvAddress.setVisibility(View.GONE);
                                break;
                        }
                    }
                });
    }

    /**
     * Stores the address for checkout and shows the receiver and phone on one line and the address
     * parts joined by dashes, for example province-city-district-street.
     */
    private void setAddress(AddressInfo addressInfo) {
        mAddressInfo=addressInfo;
        addressID=addressInfo.getAddress_id();
        String orderAddress = addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress();
        tvNamePhone.setText(String.format(Locale.getDefault(), "%s       %s", addressInfo.getReceiver(), addressInfo.getPhone()));
        tvAddress.setVisibility(View.VISIBLE);
        tvAddress.setText(orderAddress);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; any returned intent whose addressinfo extra is an
        // AddressInfo replaces the current address.
        if (requestCode == REQUEST_CODE_ADDRSS) {
            if (data != null) {
                Object address = data.getSerializableExtra("addressinfo");
                if (address != null && address instanceof AddressInfo) {
                    AddressInfo addressInfo = (AddressInfo) address;
                    setAddress(addressInfo);

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the request held in mSubscription is unsubscribed, and that field holds whichever
        // request assigned it last.
        if(mSubscription!=null){
            if(!mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply closes this page instead of starting a parent activity.
        finish();
        return super.onSupportNavigateUp();
    }
}
