/*
 * Shows the user's shopping cart as a paged, pull-to-refresh list, and lets the user pick a
 * delivery address, delete items and check out the checked ones. Cart pages come from the local
 * ACache copy and from the server through getShopCartList. They are merged into goodsList,
 * deduplicated by cart id and sorted by noSameGoods, then handed to CartListAdapter. The adapter's
 * count-change callback recomputes the total, the select-all box and the submit button from the
 * checked items. setAddress records the chosen address in mAddressInfo and addressID; it is fed by
 * the default-address request, by broadcasts and by the address picker result.
 */
package com.tornero.idogpotty.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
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
import com.tornero.idogpotty.activities.storepages.AddressListPage;
import com.tornero.idogpotty.activities.storepages.GoodsDetailPage;
import com.tornero.idogpotty.adapters.CartListAdapter;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.QMUIStatusBarHelper;
import com.tornero.idogpotty.utils.StatusBarUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.xiaowei.core.rx.RxBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainCartPage extends BaseFragment{

    /**
     * Request code passed to startActivityForResult for the address list and matched again in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_ADDRSS = 0x65;
    /**
     * Page size sent with every cart list request.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Current cart page: reset to 1 on refresh, on a bus refresh event and after settlement, and
     * incremented before each load-more request.
     */
    private int PAGE_NUM = 1;

    private SmartRefreshLayout ptr;
    private ImageView cartNull;
    private RecyclerView recyclerView;
    private CheckBox cb;
    private TextView tv_totalPrice;
    private Button btnSubmit;

    private TextView tvNamePhone;
    private TextView tvAddress;
    private LinearLayout llCooseAddress;

    private CartListAdapter mCartListAdapter;

    /**
     * Last address passed to setAddress; forwarded to the payment screen when settlement succeeds.
     */
    private AddressInfo mAddressInfo;

    /**
     * Id of the selected address; while it is empty or null, submit shows a toast instead of
     * settling.
     */
    private String addressID;

    /**
     * Mirror of the select-all box: the adapter callback sets it to whether every item is checked,
     * and a click on the box toggles it and applies it to all items.
     */
    private boolean isAllItemChecked;

    /**
     * Backing list shared with the adapter through setGoodsList; deduplication replaces it with a
     * new list, so it is set on the adapter again after every rebuild.
     */
    private ArrayList<GoodsInfo> goodsList = new ArrayList<>();

    /**
     * Handle of the latest cart list, default address or settlement request; each new request
     * overwrites it, so onDestroy unsubscribes only the most recent one.
     */
    private Subscription mSubscription;

    /**
     * Subscription to DataBeanEvent on the RxBus, released in onDestroy.
     */
    private Subscription mBusSubscription;

    public static MainCartPage newInstance() {
        return new MainCartPage();
    }

    @Override
    protected void initData() {
        isAllItemChecked = false;
        // The single adapter instance that every later list update goes through.
        mCartListAdapter = new CartListAdapter(mActivity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_shopcart;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {

        // Both address actions are handled by mBroadcastReceiver, which stays registered until
        // onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_address");
        intentFilter.addAction("action_update_address2");
        // 注册广播
        mActivity.registerReceiver(mBroadcastReceiver,intentFilter);

        //Toolbar
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView barTitleTv = (TextView) view.findViewById(R.id.title);
        barTitleTv.setText(R.string.cart_fragment);
        // The toolbar gets no title and no navigation icon, so the separate title TextView is the
        // only heading.
        mToolbar.setTitle("");
        mToolbar.setNavigationIcon(null);
        ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);

        ptr = (SmartRefreshLayout) view.findViewById(R.id.content);
        cartNull = (ImageView) view.findViewById(R.id.cart_null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        cb = view.findViewById(R.id.cb);
        tv_totalPrice = view.findViewById(R.id.tv_total_price);
        btnSubmit = view.findViewById(R.id.btn_submit);
        tvNamePhone = view.findViewById(R.id.tv_name_phone);
        tvAddress = view.findViewById(R.id.tv_address);
        llCooseAddress = view.findViewById(R.id.ll_address);

        //设置顶部状态栏
        StatusBarUtil.setTranslucentForImageViewInFragment(mActivity, 0, mToolbar);
        QMUIStatusBarHelper.setStatusBarLightMode(mActivity);

        //地址栏
        llCooseAddress.setVisibility(View.GONE);
        // The result of the address list comes back under the addressinfo extra in
        // onActivityResult.
        llCooseAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  new Intent(mActivity,AddressListPage.class);
                intent.putExtra("isChooseAddr",true);
                startActivityForResult(intent,REQUEST_CODE_ADDRSS);
            }
        });

        //上下拉刷新
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page number advances before the request, and the returned items are appended
                // to goodsList.
                PAGE_NUM++;
                getShopCartList(PAGE_NUM,true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Starts over at page 1; the response replaces goodsList and the cached copy.
                PAGE_NUM = 1;
                getShopCartList(PAGE_NUM,false);
            }
        });

        // Triggers onRefresh, so page 1 is requested from the server as soon as the view is built.
        ptr.autoRefresh();

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mCartListAdapter);
        mCartListAdapter.setOnGoodsNumChangeListener(new CartListAdapter.OnGoodsNumChangeListener() {
            @Override
            public void onGoodsNumChanged() {
                // The total stays 0 for an empty cart. Example: with 3 items all checked, the box
                // and isAllItemChecked become true; with 2 of 3 checked, both become false.
                float totalPrice = 0;
                int checkedItemCount = mCartListAdapter.getCheckedItemCount();
                if (goodsList.size() > 0){
                    cartNull.setVisibility(View.GONE);
                    // The address bar is shown only while the cart has items.
                    llCooseAddress.setVisibility(View.VISIBLE);
                    totalPrice = mCartListAdapter.getTotalPrice();
                    cb.setChecked(isAllItemChecked = (checkedItemCount == goodsList.size()));
                }else {
                    cb.setChecked(false);
                    cartNull.setVisibility(View.VISIBLE);
                    llCooseAddress.setVisibility(View.GONE);
                }
                // Submit is enabled and accent-colored only when at least one item is checked;
                // otherwise it is black and disabled.
                btnSubmit.setBackgroundColor(checkedItemCount > 0 ? ContextCompat.getColor(mActivity,R.color.colorAccent) : ContextCompat.getColor(mActivity,R.color.colorBlack));
                btnSubmit.setEnabled(checkedItemCount > 0);
                // cart_submit is a format string that takes the checked item count.
                btnSubmit.setText(String.format(Locale.getDefault(), getResources().getString(R.string.cart_submit), checkedItemCount));
                // The total is shown with two decimals, so 12.5 is shown as ¥12.50.
                tv_totalPrice.setText(String.format(Locale.getDefault(), "¥%.2f", totalPrice));
            }
        });

        mCartListAdapter.setOnItemClickListener(new CartListAdapter.OnItemClickListener() {
            @Override
            public void onItemCick(View view, int position) {
                // position indexes goodsList directly, so the adapter must be showing this same
                // list.
                GoodsInfo goodsInfo = goodsList.get(position);
                // 防止快速点击按钮
                if (QMUIDisplayHelper.isNotFastClick()) {
                    Intent intent = new Intent(mActivity, GoodsDetailPage.class);
                    intent.putExtra("product_id",goodsInfo.getProduct_id());
                    // The image extra is built by appending the item's image path to a fixed
                    // server image prefix.
                    intent.putExtra("product_pre", "http://app.store-host.example//store//image/" + goodsInfo.getImageUrl());
                    intent.putExtra("product_name", goodsInfo.getProductName());
                    intent.putExtra("product_price", goodsInfo.getPrice());
                    intent.putExtra("product_descript", goodsInfo.getDescription());
                    mActivity.startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Deletion runs only after the user confirms in the dialog; cancel does nothing.
                new CustomDialog(mActivity).setContentText(R.string.delete_confirm)
                        .setConfirmText(android.R.string.ok).setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        deleteCart(position);
                    }
                }).setCancelText(android.R.string.cancel).show();
            }
        });

        // Initial state of the submit button and total, taken from whatever the adapter holds
        // before the count callback has run.
        int itemsCount = mCartListAdapter.getCheckedItemCount();
        btnSubmit.setText(String.format(Locale.getDefault(), getResources().getString(R.string.cart_submit), itemsCount));
        btnSubmit.setBackgroundColor(itemsCount > 0 ? ContextCompat.getColor(mActivity,R.color.colorAccent) : ContextCompat.getColor(mActivity,R.color.colorBlack));
        btnSubmit.setEnabled(itemsCount > 0);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no address selected, prompt the user instead of settling.
                if (TextUtils.isEmpty(addressID)){
                    ToastUtil.showShortToast(mActivity,R.string.addr_confirm);
                }else {
                    // Collect the cart ids of the checked items in list order.
                    ArrayList<String> cartIdList = new ArrayList<>();
                    for (GoodsInfo goodsInfo : goodsList){
                        if (goodsInfo.isChecked()){
                            cartIdList.add(goodsInfo.getCart_id());
                        }
                    }
                    requestSettleCart(cartIdList);
                }
            }
        });
        float totalPrice = mCartListAdapter.getTotalPrice();
        tv_totalPrice.setText(String.format(Locale.getDefault(), "¥%.2f", totalPrice));

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is toggled from the stored flag rather than read from the box,
                // then applied to every item.
                isAllItemChecked = !isAllItemChecked;
                mCartListAdapter.setAllItemsCheckeState(isAllItemChecked);
            }
        });

        // Fill the list from the cached cart, which the server response later replaces, then ask
        // the server for the default address.
        scanCartListFromLocal();
        defaultAddress();

        // A TYPE_CART_LIST_REFRESH event posted elsewhere reloads page 1; other event types are
        // ignored.
        mBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DataBeanEvent>() {
            @Override
            public void call(DataBeanEvent dataBeanEvent) {
                switch (dataBeanEvent.getMsgType()){
                    case DataBeanEvent.TYPE_CART_LIST_REFRESH:
                        getShopCartList(PAGE_NUM = 1,false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the isAccountOnline preference is false, the cart and its cache are wiped; this
        // runs on both hide and show.
        if (!PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")){
            goodsList.clear();
            ACache.get(mActivity).remove("all_cart_list");
            mCartListAdapter.setGoodsList(goodsList);
            mCartListAdapter.notifyDataSetChanged();
        }
    }

    private void setDefaultAddress(){
        // Selects the first address flagged isDefault in the addressList2 cache; nothing changes
        // if the cache is missing or no entry is flagged.
        JSONArray array = ACache.get(mActivity).getAsJSONArray("addressList2");
        if (array != null){
            for (int i = 0;i < array.size();i++){
                AddressInfo addressInfo = array.getObject(i,AddressInfo.class);
                if (addressInfo.isDefault){
                    setAddress(addressInfo);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // action_update_address carries an AddressInfo in update_data and selects it.
            // action_update_address2 resets the header to the choose prompt but leaves addressID
            // and mAddressInfo as they were.
            if (action.equals("action_update_address")){
                AddressInfo addressInfo = (AddressInfo) intent.getSerializableExtra("update_data");
                setAddress(addressInfo);
            }else if (action.equals("action_update_address2")){
                tvNamePhone.setText(R.string.store_goods_address_choose);
                tvAddress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null){
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
        // Pending HTTP and bus callbacks are cut off so they stop updating this fragment's views
        // after it is destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        if (mBusSubscription != null && !mBusSubscription.isUnsubscribed()){
            mBusSubscription.unsubscribe();
        }
    }

    /**
     * 加载购物列表
     */
    private void getShopCartList(int pageNum,boolean isLoadMore) {
        // The JSON body holds the stored user token (empty string if none), the page number and
        // PAGE_SIZE.
        JSONObject jsonObj=new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("pageNum", pageNum);
        jsonObj.put("pageSize", PAGE_SIZE);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // The request runs on a new thread, and results come back on the main thread, where the
        // views are updated.
        mSubscription = Http.getInstance().getNormalService().cartList(requestBody).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
                // Closes the refresh or the load-more indicator to match how the request was
                // started; onError closes the same one with a failure flag.
                if (isLoadMore){
                    ptr.finishLoadMore();
                }else {
                    ptr.finishRefresh();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (isLoadMore){
                    ptr.finishLoadMore(false);
                }else {
                    ptr.finishRefresh(false);
                }
            }

            @Override
            public void onNext(String s) {
                JSONObject obj = JSON.parseObject(s);
                String code = obj.getString("code");
                // Code 01 carries a page, 02 means there are no items, 03 posts token-expired, and
                // any other code shows the server's message.
                switch (code){
                    case "01":
                        JSONObject param = obj.getJSONObject("param");
                        JSONArray array = param.getJSONArray("cartList");
                        // Only a refresh writes the cache and clears the list; a load-more page is
                        // appended to what is shown and is not cached.
                        if (!isLoadMore) ACache.get(mActivity).put("all_cart_list", array, 604800);
                        if (!isLoadMore) goodsList.clear();
                        for (int i = 0;i < array.size();i++){
                            GoodsInfo goodsInfo = array.getObject(i,GoodsInfo.class);
                            goodsList.add(goodsInfo);
                        }
                        // Deduplication also drops items without a cart id and sorts, so
                        // overlapping pages do not produce duplicate rows.
                        goodsList = noSameGoods(goodsList);
                        mCartListAdapter.setGoodsList(goodsList);
                        mCartListAdapter.notifyDataSetChanged();
                        break;
                    case "02":
                        // An empty result during load-more keeps the current list; only a refresh
                        // empties it.
                        if (!isLoadMore){
                            goodsList.clear();
                            ACache.get(mActivity).remove("all_cart_list");
                            mCartListAdapter.setGoodsList(goodsList);
                            mCartListAdapter.notifyDataSetChanged();
                        }
                        break;
                    case "03":
                        // Token expiry is broadcast on the bus, and the local cart and cache are
                        // dropped whether or not this was load-more.
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        goodsList.clear();
                        ACache.get(mActivity).remove("all_cart_list");
                        mCartListAdapter.setGoodsList(goodsList);
                        mCartListAdapter.notifyDataSetChanged();
                        break;
                    default:
                        ToastUtil.showShortToastByString(mActivity,obj.getString("message"));
                        break;
                }
            }
        });
    }

    /**
     * 获取默认地址
     */
    private void defaultAddress(){
        // Only the token is sent. Code 01 with a non-empty address array selects its first entry;
        // an empty array or code 02 shows the choose-address prompt.
        JSONObject jsonObj=new JSONObject();
        jsonObj.put("token",PreferenceUtil.getInstance().getShareData("user_token",""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        mSubscription = Http.getInstance().getNormalService().getDefaultAddress(requestBody).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                        if (array.size() > 0){
                            AddressInfo addressInfo = array.getObject(0,AddressInfo.class);
                            setAddress(addressInfo);
                        }else {
                            tvNamePhone.setText(R.string.store_goods_address_choose);
                            tvAddress.setVisibility(View.GONE);
                        }
                        break;
                    case "02":
                        tvNamePhone.setText(R.string.store_goods_address_choose);
                        tvAddress.setVisibility(View.GONE);
                        break;
                    // Other codes leave the address header unchanged, and request errors are
                    // ignored.
                    default:
                        break;
                }
            }
        });
    }

    private void scanCartListFromLocal() {
        // When there is no cached copy, the method leaves the current list untouched.
        JSONArray array = ACache.get(mActivity).getAsJSONArray("all_cart_list");
        if (array != null){
            goodsList.clear();
            for (int i = 0; i < array.size(); i++) {
                GoodsInfo goods = array.getObject(i, GoodsInfo.class);
                goodsList.add(goods);
            }
            goodsList = noSameGoods(goodsList);
            mCartListAdapter.setGoodsList(goodsList);
            mCartListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the first item seen for each non-empty cart id and drops items whose id is empty or
     * null, then sorts by GoodsInfo's own ordering. Example: ids A, B, A and an empty id give A, B
     * before sorting.
     */
    private ArrayList<GoodsInfo> noSameGoods (List<GoodsInfo> goodsList) {
        ArrayList<GoodsInfo> newGoodsList = new ArrayList<>();
        for (GoodsInfo goodsInfo : goodsList) {
            if (!TextUtils.isEmpty(goodsInfo.getCart_id())) {
                if (!containName(newGoodsList, goodsInfo.getCart_id())) {
                    newGoodsList.add(goodsInfo);
                }
            }
        }
        // Relies on GoodsInfo being Comparable; the order is whatever its compareTo defines.
        Collections.sort(newGoodsList);
        return newGoodsList;
    }

    /**
     * Linear scan, so noSameGoods makes up to n*(n-1)/2 comparisons for n distinct items.
     */
    private boolean containName(List<GoodsInfo> sr, String cartID) {
        boolean flag = false;
        for (GoodsInfo goodsInfo : sr) {
            if (!TextUtils.isEmpty(goodsInfo.getCart_id())) {
                if (goodsInfo.getCart_id().equals(cartID)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    private void deleteCart(final int position) {
        // The progress dialog stays up until onCompleted or onError dismisses it.
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObj=new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        // position is read from goodsList here, and the same index is removed again when the reply
        // arrives.
        jsonObj.put("cart_id", goodsList.get(position).getCart_id());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        Http.getInstance().getNormalService().removeCart(requestBody).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                if (code.equals("01")){
                    goodsList.remove(position);
                    mCartListAdapter.setGoodsList(goodsList);
                    // Only the removed row and the rows after it are refreshed. Example: with 5
                    // items, deleting index 1 removes that row and then rebinds the 3 rows from
                    // index 1 so their positions stay right. Deleting the last index skips the
                    // range update.
                    mCartListAdapter.notifyItemRemoved(position);
                    if (position != goodsList.size()) {
                        mCartListAdapter.notifyItemRangeChanged(position, goodsList.size() - position);
                    }
                }else if (code.equals("03")){
                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                }else {
                    ToastUtil.showShortToastByString(mActivity,obj.getString("message"));
                }
            }
        });
    }

    private void requestSettleCart(ArrayList<String> cartIdList){
        showProgress(getResources().getString(R.string.loading),false);
        JSONObject jsonObj=new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token",""));
        jsonObj.put("address_id", addressID);
        JSONArray array = new JSONArray();
        array.addAll(cartIdList);
        // cart_id is sent as a JSON array serialized to text inside the outer object, so the
        // field's value is a string such as ["a","b"] rather than an array.
        jsonObj.put("cart_id", array.toJSONString());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // This request subscribes on the io scheduler, while the other requests use a new thread.
        mSubscription = Http.getInstance().getNormalService().settlement(requestBody).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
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
                        JSONObject param = resObj.getJSONObject("param");
                        String order_id = param.getString("order_id");
                        // On success the payment screen receives the selected address and the new
                        // order id.
                        Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
                        intent.putExtra("address", mAddressInfo);
                        intent.putExtra("order_id", order_id);
                        startActivity(intent);
                        // The cart is cleared locally at once, then reloaded from page 1.
                        goodsList.clear();
                        mCartListAdapter.setGoodsList(goodsList);
                        mCartListAdapter.notifyDataSetChanged();
                        getShopCartList(PAGE_NUM = 1,false);
                        break;
                    case "03":
                        RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        break;
                    default:
                        ToastUtil.showShortToastByString(mActivity,resObj.getString("message"));
                        break;
                }
            }
        });
    }

    private void getAddress(){
        // Starts with the first address in the addressList cache and switches to any whose id
        // equals the user_addr_id preference; if several match, the last one wins. With no cache
        // or an empty one, the header shows the choose-address prompt.
        final ArrayList<AddressInfo> addressList = scanAddrListFromLocal();
        if (addressList != null && addressList.size() > 0){
            AddressInfo addressInfo = addressList.get(0);
            for (int i = 0; i < addressList.size();i++){
                String defaultAddr = PreferenceUtil.getInstance().getShareData("user_addr_id");
                AddressInfo addressinfo =  addressList.get(i);
                if (addressinfo.getAddress_id().equals(defaultAddr)){
                    addressInfo = addressinfo;
                }
            }
            setAddress(addressInfo);
        }else {
            tvNamePhone.setText(R.string.store_goods_address_choose);
            tvAddress.setVisibility(View.GONE);
        }
    }

    private void setAddress(AddressInfo addressInfo){
        // Stores the address for submit and payment, then fills the header. The address line joins
        // province, city, district and street with dashes, such as P-C-D-Street.
        mAddressInfo = addressInfo;
        addressID = addressInfo.getAddress_id();
        String address = addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress();
        // Receiver and phone are separated by a fixed run of spaces.
        tvNamePhone.setText(String.format(Locale.getDefault(),"%s       %s",addressInfo.getReceiver(),addressInfo.getPhone()));
        tvAddress.setVisibility(View.VISIBLE);
        tvAddress.setText(address);
    }

    private ArrayList<AddressInfo> scanAddrListFromLocal(){
        ArrayList<AddressInfo> addrList = new ArrayList<>();
        // Returns null rather than an empty list when the cache entry is missing; getAddress
        // treats both the same way.
        JSONArray array = ACache.get(mActivity).getAsJSONArray("addressList");
        if (array != null){
            for (int i = 0;i < array.size();i++){
                AddressInfo addressInfo = array.getObject(i,AddressInfo.class);
                addrList.add(addressInfo);
            }
        }else {
            addrList =  null;
        }
        return addrList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the address picker's reply is handled, and only when its addressinfo extra really
        // is an AddressInfo.
        if (requestCode == REQUEST_CODE_ADDRSS && data != null){
            Serializable serializable = data.getSerializableExtra("addressinfo");
            if (serializable != null && serializable instanceof AddressInfo){
                AddressInfo addressInfo = (AddressInfo) serializable;
                setAddress(addressInfo);
            }
        }
    }
}
