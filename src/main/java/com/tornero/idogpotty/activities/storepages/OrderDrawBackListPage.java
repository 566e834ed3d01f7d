/*
 * Shows the user's after-sales requests as a paged list with pull-to-refresh and load-more. Both
 * gestures and the RxBus refresh event lead into getAllReturnList. It posts the page number, a
 * page size of 10 and the token, and on success either replaces returnList (refresh) or appends to
 * it (load-more). After each merge, noSameOrder drops entries whose return_id is empty or repeated
 * and sorts the rest before the list goes to the adapter. PAGE_NUM is shared by all three entry
 * points; mSubscription holds only the latest request, and freeMe releases it together with the
 * event subscription.
 */
package com.tornero.idogpotty.activities.storepages;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.adapters.OrderDrawbackAdapter;
import com.tornero.idogpotty.domain.ReturnGoodsBean;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.dratelor.base.BaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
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

/**
 * 售后服务List
 */
public class OrderDrawBackListPage extends BaseActivity {
    /**
     * 售后订单
     */
    private ArrayList<ReturnGoodsBean> returnList = new ArrayList<>();
    /**
     * Reassigned on every request, so it refers only to the most recent call.
     */
    private Subscription mSubscription;
    private Subscription mEventSubscription;
    private OrderDrawbackAdapter mAdapter;
    /**
     * One-based page index. It is incremented before a load-more request, decremented when that
     * request fails, and reset to 1 on pull-to-refresh and on event 10010.
     */
    private int PAGE_NUM = 1;
    private RecyclerView recyclerView;
    private SmartRefreshLayout ptr;
    /**
     * Fixed page size sent with each request.
     */
    private static final int PAGE_SIZE = 10;

    @Override
    protected void initSettings() {

    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_return_goods_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView title =  findViewById(R.id.title);
        title.setText(R.string.my_return_goods);
        //设置返回键可用
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //listView注册
        recyclerView = findViewById(R.id.listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new OrderDrawbackAdapter(this);
        recyclerView.setAdapter(mAdapter);
        //下拉上拉刷新
        ptr =  findViewById(R.id.content);
        // Load-more and refresh both call getAllReturnList; the boolean tells it whether to append
        // or replace, and which finish call to make on the layout.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                //加载下一页
                PAGE_NUM = PAGE_NUM + 1;
                getAllReturnList(PAGE_NUM,true);
            }
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                //重新加载第一页
                PAGE_NUM = 1;
                getAllReturnList(PAGE_NUM,false);
            }
        });
        // Starts the first load through the onRefresh callback above, so the list is fetched as
        // soon as the page opens.
        ptr.autoRefresh();
        mEventSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        // OrderDrawBackInfoSubmitPage posts this event after a successful
                        // submission. Resetting PAGE_NUM to 1 keeps later load-more requests in
                        // step with the reloaded first page.
                        if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_ORDERDRAWBACK_LIST_REFRESH) {
                            //更新售后列表信息
                            getAllReturnList(PAGE_NUM = 1,false);
                        }
                    }
                });
    }

    /**
     * 获得售后列表
     * @param page_num   页码
     * @param isLoadMore 是否为加载更多
     */
    private void getAllReturnList(int page_num,final boolean isLoadMore ) {
        JSONObject object = new JSONObject();
        object.put("pageNum", page_num);
        object.put("pageSize", PAGE_SIZE);//默认
        object.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        // Each call replaces mSubscription without unsubscribing the previous request.
        mSubscription= Http.getInstance().getNormalService().getReturnList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // isLoadMore picks which of the layout's finish calls ends the spinner;
                        // event-driven reloads pass false and so take the refresh path.
                        if (isLoadMore) {
                            ptr.finishLoadMore();
                        } else {
                            ptr.finishRefresh();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isLoadMore) {
                            // The failed page is asked for again by the next load-more.
                            PAGE_NUM--;
                            ptr.finishLoadMore(false);
                        } else {
                            ptr.finishRefresh(false);
                        }
                     }

                    @Override
                    public void onNext(String s) {
                        //进行数据解析
                        JSONObject obj = JSON.parseObject(s);
                        String code = obj.getString("code");
                        // On "01", a refresh clears the list before the new page is added, while a
                        // load-more keeps what is already there.
                        if ("01".equals(code)) {//若校验token校验成功
                            if (!isLoadMore) {
                                returnList.clear();
                            }
                            JSONArray array = obj.getJSONObject("param").getJSONArray("returnList");
                            //并且将数据保存到本地
                            ACache.get(OrderDrawBackListPage.this).put("all_return_list",array, 60*60);
                            for (int i = 0; i < array.size(); i++) {
                                ReturnGoodsBean returnGoods = array.getObject(i, ReturnGoodsBean.class);
                                returnList.add(returnGoods);
                            }
                            // Removing duplicates and sorting run over the whole merged list, so
                            // an entry repeated across pages appears once; for example, page 1
                            // with ids 5 and 6 plus page 2 with ids 6 and 7 gives three entries.
                            returnList = noSameOrder(returnList);
                            mAdapter.setList(returnList);
                            mAdapter.notifyDataSetChanged();
                        } else if("02".equals(code)){//失败
                            if (!isLoadMore) {
                                returnList.clear();
                                // 清除本地缓存
                                ACache.get(OrderDrawBackListPage.this).remove("all_return_list");
                                mAdapter.setList(returnList);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if ("03".equals(code)) {
                            //TOKEN错误
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else {
                            // Any other code shows the server's message as a toast.
                            String msg = obj.getString("message");
                            ToastUtil.showShortToastByString(OrderDrawBackListPage.this, msg);
                        }
                    }
                });
    }

    /**
     * 从本地缓存加载退货订单列表数据
     */
    private void scanReturnOrderListFromLocal() {
        //从本地缓存加载数据
        ACache cache = ACache.get(this);
        // Merges the cached items into the current returnList instead of replacing it, and sets
        // the adapter list without calling notifyDataSetChanged.
        JSONArray array = cache.getAsJSONArray("all_return_list");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                ReturnGoodsBean returnGoods = array.getObject(i, ReturnGoodsBean.class);
                returnList.add(returnGoods);
            }
            returnList = noSameOrder(returnList);
            mAdapter.setList(returnList);
        }
    }
    /**
     * 去除同样的列表
     *
     * @return 去重并排序后的列表
     */
    private ArrayList<ReturnGoodsBean> noSameOrder(List<ReturnGoodsBean> returnLists) {
        // Keeps the first entry seen for each non-empty return_id and drops entries whose id is
        // empty; for example, ids A, B, A and an empty id give A, B before sorting.
        ArrayList<ReturnGoodsBean> newReturnList = new ArrayList<ReturnGoodsBean>();
        for (ReturnGoodsBean returnGoodsBean : returnLists) {
            if (!TextUtils.isEmpty(returnGoodsBean.getReturn_id())) {
                if (!containName(newReturnList, returnGoodsBean.getReturn_id())) {
                    newReturnList.add(returnGoodsBean);
                }
            }
        }
        // The order comes from the compareTo of ReturnGoodsBean, since no comparator is passed.
        Collections.sort(newReturnList);
        return newReturnList;
    }
    /**
     * 判断是否包含在同样的列表中
     *
     * @param sr   原列表
     * @param name 待判断的字符串
     * @return true 包含在原列表中
     */
    private boolean containName(List<ReturnGoodsBean> sr, String name) {
        // A linear scan, so noSameOrder takes time quadratic in the list length; entries with
        // empty ids never match.
        for (ReturnGoodsBean order : sr) {
            if (!TextUtils.isEmpty(order.getReturn_id())) {
                if (order.getReturn_id().equals(name)) {
                    return true;
                }
            }
        }
        return false;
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

    /****左上角返回按钮****/
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void freeMe() {
        // Stops the latest list request and the event-bus listener, each only if it is still
        // active.
        if(mSubscription != null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        if(mEventSubscription != null && !mEventSubscription.isUnsubscribed()){
            mEventSubscription.unsubscribe();
        }
    }
}
