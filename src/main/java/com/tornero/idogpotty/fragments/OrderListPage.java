/*
 * Lists orders for one status, taken from the fragment arguments, in pages of 10. Refresh, the
 * first autoRefresh and becoming visible all reset PAGE_NUM to 1 and clear orderList. Load-more
 * raises PAGE_NUM and appends. Each successful page is merged into orderList, with duplicate ids
 * dropped, and the list is sorted before being handed to the adapter. An RxBus subscription, made
 * in initView and released in onDestroyView, either removes a single order by id or reloads page 1
 * for the statuses "19004" and "19000". orderList and PAGE_NUM are the state shared by the
 * listeners, the bus handler and the request callbacks.
 */
package com.tornero.idogpotty.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.adapters.OrdersListAdapter;
import com.tornero.idogpotty.domain.Order;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OrderListPage extends BaseFragment {

    private static final String ARG = "arg";
    private OrdersListAdapter mOrdersAdapter;
    private ImageView ivNoResult;
    /**
     * Next page to request, starting at 1; it is changed by load-more, by refresh, by visibility
     * and by bus events, and stepped back when a load-more request fails.
     */
    private int PAGE_NUM = 1;
    private static final int PAGE_SIZE = 10;
    /**
     * Only the latest order request is kept, so onDestroy can cancel only that one.
     */
    private Subscription mSubscription;
    private Subscription mBusSubscription;
    private ArrayList<Order> orderList;
    private RecyclerView recyclerView;
    private RefreshLayout ptr;

    /**
     * The order status is sent unchanged as "orderStatus" in every request.
     */
    public static OrderListPage newInstance(String orderStatus) {
        // Storing the status in the arguments Bundle lets Android restore it when it recreates the
        // fragment.
        OrderListPage fragment = new OrderListPage();
        Bundle args = new Bundle();
        args.putString(ARG, orderStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initData() {
        // The list is created here and then reassigned by noSameOrder after each successful page,
        // so it always refers to the most recent merged list.
        this.orderList = new ArrayList<Order>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_order_list;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ivNoResult = (ImageView) view.findViewById(R.id.iv_no_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(mOrdersAdapter = new OrdersListAdapter(mActivity));
        ptr = (RefreshLayout) view.findViewById(R.id.content);
        // 全部加载完成后 Footer 跟随内容
        ptr.setEnableFooterFollowWhenLoadFinished(true);
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Raises the page before the request. If that page fails, onError lowers it again,
                // so the next load-more retries the same page.
                PAGE_NUM = PAGE_NUM + 1;
                getAllOrders(PAGE_NUM, true);
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                PAGE_NUM = 1;
                getAllOrders(PAGE_NUM, false);
                // Re-enables load-more in case an earlier load reported no more data.
                refreshlayout.setNoMoreData(false);
            }
        });

        // Triggers onRefresh, so the first page is fetched as soon as the view exists.
        ptr.autoRefresh();

        // Released in onDestroyView, as each new view subscribes again.
        mBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        // A list-refresh event carries an order id, and every order with that id
                        // (trimmed before comparing) is removed from the list in place.
                        if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_ORDER_LIST_REFRESH) {
                            String orderID = dataBeanEvent.getMsgStringData().trim();
                            for (int i = 0; i < orderList.size(); i++) {
                                if (orderList.get(i).getOrder_id().trim().equals(orderID)) {
                                    orderList.remove(i);
                                    // The removal is animated, then the items below it are rebound
                                    // so their positions are correct. For example, with 5 orders
                                    // and index 2 removed, the size becomes 4 and positions 2 to 3
                                    // are rebound; removing the last item skips the rebind.
                                    mOrdersAdapter.notifyItemRemoved(i);
                                    if (i != orderList.size()) {
                                        mOrdersAdapter.notifyItemRangeChanged(i, orderList.size() - i);
                                    }
                                }
                            }
                        }else if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_ORDER_LIST_REFRESH2){
                            // The second event type reloads page 1, and resets PAGE_NUM in the
                            // same step, only on the pages for "19004" and "19000"; other statuses
                            // ignore it.
                            if (getArguments().getString(ARG).equals("19004")){
                                getAllOrders(PAGE_NUM = 1,false);
                            }else if (getArguments().getString(ARG).equals("19000")){
                                Log.d("idogpotty","19000刷新全部订单列表");
                                getAllOrders(PAGE_NUM = 1,false);
                            }
                        }
                    }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible to the user, it reloads from page 1, which clears the
        // current list.
        if (isVisibleToUser) {
            PAGE_NUM = 1;
            getAllOrders(PAGE_NUM, false);
        }
    }

    /**
     * isLoadMore decides three things: whether orderList is cleared first, which finish call ends
     * the spinner, and how the "02" and error cases are handled.
     */
    private void getAllOrders(int page_num, boolean isLoadMore) {
        // A non-load-more call clears the list before the request, so the response replaces the
        // content rather than adding to it.
        if (!isLoadMore && orderList != null){
            orderList.clear();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("orderStatus", getArguments().getString(ARG));
        jsonObject.put("pageSize", PAGE_SIZE);
        jsonObject.put("pageNum", page_num);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = Http.getInstance().getNormalService().orderlist(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        if (isLoadMore){
                            ptr.finishLoadMore();
                        }else {
                            ptr.finishRefresh();
                        }
                        // The empty image shows only when the list ended up with no orders, for
                        // example when the first page comes back empty.
                        ivNoResult.setVisibility((orderList.size() == 0) ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isLoadMore){
                            // The failed page is asked for again by the next load-more.
                            PAGE_NUM--;
                            ptr.finishLoadMore(false);
                        }else {
                            ptr.finishRefresh(false);
                        }
                        ivNoResult.setVisibility((orderList.size() == 0) ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // Only "01" adds data. "02" empties the list only on a fresh load, "03"
                        // posts a token-expired event on the bus, and any other code shows the
                        // server's message as a toast.
                        switch (code){
                            case "01":
                                JSONArray array = obj.getJSONObject("param").getJSONArray("orderList");
                                for (int i = 0; i < array.size(); i++) {
                                    Order order = array.getObject(i, Order.class);
                                    orderList.add(order);
                                }

                                // Duplicates are merged out here, because a load-more page may
                                // repeat orders already in the list; the result becomes the new
                                // orderList.
                                orderList = noSameOrder(orderList);
                                mOrdersAdapter.setOrders(orderList);
                                mOrdersAdapter.notifyDataSetChanged();
                                break;
                            case "02":
                                if (!isLoadMore){
                                    orderList.clear();
                                    mOrdersAdapter.setOrders(orderList);
                                    mOrdersAdapter.notifyDataSetChanged();
                                }
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(mActivity, obj.getString("message"));
                                break;
                        }

                    }
                });
    }

    /**
     * Keeps the first order seen for each non-empty id and drops orders with an empty id, then
     * sorts with Order's natural ordering. For example, ids A, B, A and an empty id give A and B,
     * then sorted. The check is a linear scan per order, so the cost grows with the square of the
     * list size.
     */
    private ArrayList<Order> noSameOrder(List<Order> orderList) {//去除重复订单
        ArrayList<Order> newOrderList = new ArrayList<>();
        for (Order order : orderList) {
            if (!TextUtils.isEmpty(order.getOrder_id())) {
                if (!containName(newOrderList, order.getOrder_id())) {
                    newOrderList.add(order);
                }
            }
        }
        //排序
        Collections.sort(newOrderList);
        return newOrderList;
    }


    /**
     * True if any order already in sr has exactly this id; orders with an empty id are skipped.
     */
    private boolean containName(List<Order> sr, String orderId) {
        for (Order order : sr) {
            if (TextUtils.isEmpty(order.getOrder_id()))
                continue;
            if (order.getOrder_id().equals(orderId))
                return true;
        }
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new bus subscription is made each time the view is built, so it is released with the
        // view.
        mBusSubscription.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight so its callbacks do not run after the fragment is
        // destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
