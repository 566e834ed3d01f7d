/*
 * Runs the store home page: a collapsing app bar whose toolbar and title fade in as it collapses,
 * a banner carousel, and a one-page goods list. When the view is built, it first fills the banner
 * and list from the ACache copies under "bannerList" and "goodsList", then asks the server for
 * both. The two requests share the view fields, mGoodsList and the adapter, and each success
 * writes a fresh copy back to the cache for the next start. Pull-to-refresh repeats both requests,
 * load-more is switched off, and onDestroy cancels the two subscriptions still held.
 */
package com.tornero.idogpotty.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.adapters.GoodsListAdapter;
import com.tornero.idogpotty.domain.BannerImages;
import com.tornero.idogpotty.domain.GoodsInfo;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.QMUIStatusBarHelper;
import com.tornero.idogpotty.utils.StatusBarUtil;
import com.tornero.idogpotty.widget.Banner.Banner;
import com.tornero.idogpotty.widget.Banner.BannerImageLoader;
import com.tornero.idogpotty.widget.Banner.OnBannerListener;
import com.tornero.idogpotty.widget.SwipeLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainStorePage extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
    private Toolbar mToolbar;
    private Banner banner;
    private TextView searchview;
    private GoodsListAdapter mGoodsListAdapter;
    private ArrayList<GoodsInfo> mGoodsList;
    /**
     * Holds only the latest goods request; each call to requestGoods replaces it.
     */
    private Subscription mSubscription;
    /**
     * Holds only the latest banner request, replaced on each call to requestBanner.
     */
    private Subscription mBannerSubscription;
    private RefreshLayout ptr;
    /**
     * Kept as a field so the goods callbacks can change its span count after data arrives.
     */
    private StaggeredGridLayoutManager gridLayoutManager;

    public static MainStorePage newInstance() {
        return new MainStorePage();
    }

    @Override
    protected void initData() {
        // The adapter is given this list later through setGoodsList, and both the cache loader and
        // the network callback fill this same list.
        mGoodsList = new ArrayList<GoodsInfo>();
        mGoodsListAdapter = new GoodsListAdapter(mActivity);
        // Its result lands in onNext, which uses the banner view, so the banner must exist by the
        // time the response arrives.
        requestBanner();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_store;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Closes whatever row SwipeLayoutManager still reports as swiped open before this page
        // builds its views.
        SwipeLayoutManager.getInstance().closeOpenInstance();
        ptr = (RefreshLayout) view.findViewById(R.id.content);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        searchview = (TextView) view.findViewById(R.id.title);
        AppBarLayout mAppBarLayout = (AppBarLayout) view.findViewById(R.id.abl);
        banner = (Banner) view.findViewById(R.id.banner);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        StatusBarUtil.setTranslucentForImageViewInFragment(mActivity, 0, mToolbar);
        QMUIStatusBarHelper.setStatusBarLightMode(mActivity);
        mAppBarLayout.addOnOffsetChangedListener(this);
        // 在调用了 setEnableLoadMore(false) 方法后将不会触发 onLoadMore() 回调
        ptr.setEnableLoadMore(false);

        // Refresh reloads both sources. It has no local spinner of its own: only the goods request
        // ends the refresh, with finishRefresh on completion or failure.
        ptr.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                requestBanner();
                requestGoods();
            }
        });

        recyclerView.setHasFixedSize(false);
        //spanCount 就是多少列，方向 1 为竖向（VERTICAL），0 为横向
        gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // The manager is created with one column, vertical, so with the current code the list is a
        // single column.
        recyclerView.setLayoutManager(gridLayoutManager);
        // Nested scrolling is off so the app bar and refresh layout handle the scroll instead of
        // the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(mGoodsListAdapter);
        // The loader receives each entry of the list passed to banner.update, and each entry is
        // cast to String, so only URL strings may be given.
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Glide shows the placeholder while loading and the no-image icon if the load
                // fails.
                Glide.with(mActivity)
                        .load((String) path)
                        .placeholder(R.mipmap.ic_placeholder_photo)
                        .error(R.mipmap.ic_no_image)
                        .into(imageView);
            }
        }).start();
        // Banner taps are received but do nothing.
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {

            }
        });

        // The cached content is shown first, so the page is not empty while the network requests
        // run; a later goods response clears this list before refilling it.
        getLocalBannerListAndGoodsList();

        requestBanner();
        requestGoods();
    }


    /*
     * 0：无任何偏移，处于展开的状态。
     * -appBarLayout.getTotalScrollRange() ：处于折叠的状态。
     * 0>offset>-appBarLayout.getTotalScrollRange() ：处于中间状态
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // Turns the offset into a collapse fraction between 0 and 1. For example, an offset of
        // -150 with a total scroll range of 300 gives 150 / 300 = 0.5.
        float alpha = (Math.abs(verticalOffset * 1.0f) / appBarLayout.getTotalScrollRange());
        // The toolbar colour keeps its RGB, and its alpha is scaled by the fraction; changeAlpha
        // clamps the fraction to the range 0 to 1.
        mToolbar.setBackgroundColor(changeAlpha(getResources().getColor(R.color.colorPrimary), alpha));
        searchview.setAlpha(alpha);
        // The status bar alpha follows the same fraction: 0.5 gives (int)(255 * 0.5) = 127.
        StatusBarUtil.setColor(mActivity, ContextCompat.getColor(mActivity, R.color.colorPrimary), (int) (255 * alpha));
    }

    private void requestBanner() {
        // Runs on a new thread, and results are delivered on the main thread, where the views are
        // touched; errors are ignored, so on failure the current banner stays.
        mBannerSubscription = Http.getInstance().getNormalService().homeBanner()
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
                        // Only a resultCode of "001" updates anything; any other code leaves the
                        // banner and cache as they were.
                        if (obj.getString("resultCode").equals("001")) {
                            JSONArray bannerArray = obj.getJSONArray("bannerList");
                            // Stores the raw array for 604800 seconds (seven days), in the same
                            // form getLocalBannerListAndGoodsList reads back.
                            ACache.get(mActivity).put("bannerList", bannerArray, 604800);
                            ArrayList<String> bannerImageList = new ArrayList<String>();
                            for (int i = 0; i < bannerArray.size(); i++) {
                                BannerImages bannerBean = bannerArray.getObject(i, BannerImages.class);
                                // Each image name is appended to a fixed base URL; the cache path
                                // builds URLs the same way.
                                bannerImageList.add("http://app.petstore.example//store//image/" + bannerBean.getImage());
                            }
                            banner.update(bannerImageList);
                        }
                    }
                });
    }


    private void requestGoods() {
        // Always asks for the first page of 10 items; there is no paging, and load-more is
        // disabled.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageNum", 1);
        jsonObject.put("pageSize", 10);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        // The body is the JSON object above, sent as UTF-8 JSON.
        mSubscription = Http.getInstance().getNormalService().goodsList(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        // Ends the refresh started by the user for both requests, since the banner
                        // request never calls finishRefresh.
                        ptr.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Marks the refresh as failed, and the list keeps whatever it showed
                        // before.
                        ptr.finishRefresh(false);
                    }

                    @Override
                    public void onNext(String s) {
                        // Clearing happens before the code check, so a response with a code other
                        // than "01" leaves the list empty in memory while the adapter is not yet
                        // notified.
                        mGoodsList.clear();
                        JSONObject obj = JSON.parseObject(s);
                        // The goods endpoint uses "code" with "01", unlike the banner endpoint's
                        // "resultCode" with "001"; the product array sits under param.productList.
                        if (obj.getString("code").equals("01")) {
                            JSONArray goodsArray = obj.getJSONObject("param").getJSONArray("productList");
                            ACache.get(mActivity).put("goodsList", goodsArray, 604800);
                            for (int i = 0; i < goodsArray.size(); i++) {
                                GoodsInfo goodsInfo = goodsArray.getObject(i, GoodsInfo.class);
                                mGoodsList.add(goodsInfo);
                            }
                            // The same mGoodsList instance is handed over again;
                            // notifyDataSetChanged below redraws the whole list.
                            mGoodsListAdapter.setGoodsList(mGoodsList);
                            // With exactly one item the span count is set to 1; the manager
                            // already starts with one column.
                            if (mGoodsList.size() == 1) {
                                gridLayoutManager.setSpanCount(1);
                            }
                            mGoodsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }


    //获取缓存
    private void getLocalBannerListAndGoodsList() {
        // Each lookup returns null when no array is stored under that key, and that case is
        // skipped below.
        JSONArray bannerArray = ACache.get(mActivity).getAsJSONArray("bannerList");
        JSONArray goodsArray = ACache.get(mActivity).getAsJSONArray("goodsList");
        ArrayList<String> bannerImageList = new ArrayList<String>();
        // With no cached banner, the banner is left as it is until the network request succeeds.
        if (bannerArray != null) {
            for (int i = 0; i < bannerArray.size(); i++) {
                BannerImages bannerBean = bannerArray.getObject(i, BannerImages.class);
                bannerImageList.add("http://app.petstore.example//store//image/" + bannerBean.getImage());
            }
            banner.update(bannerImageList);
        }

        // Cached goods are appended to mGoodsList, which is still empty at this point because
        // initView calls this before any goods request.
        if (goodsArray != null) {
            for (int i = 0; i < goodsArray.size(); i++) {
                GoodsInfo goodsInfo = goodsArray.getObject(i, GoodsInfo.class);
                mGoodsList.add(goodsInfo);
            }
            mGoodsListAdapter.setGoodsList(mGoodsList);
            if (mGoodsList.size() == 1) {
                gridLayoutManager.setSpanCount(1);
            }
            mGoodsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clamps the fraction to the range 0 to 1, then scales only the colour's own alpha and keeps
     * red, green and blue. For example, alpha 255 with fraction 0.4 gives (int)(102.0) = 102.
     */
    public int changeAlpha(int color, float fraction) {
        if (fraction >= 1.0f) {
            fraction = 1.0f;
        } else if (fraction <= 0.0f) {
            fraction = 0.0f;
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = (int) (Color.alpha(color) * fraction);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only on hiding does it reapply light status bar mode; being shown again does nothing
        // here.
        if (hidden) {
            QMUIStatusBarHelper.setStatusBarLightMode(mActivity);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the most recent goods and banner requests are held here, so only those are cancelled.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (mBannerSubscription != null && !mBannerSubscription.isUnsubscribed()) {
            mBannerSubscription.unsubscribe();
        }
    }
}
