/*
 * Shows one store product with a banner of title images, a column of detail images, the price and
 * a bottom sheet for choosing options, quantity and an address before buying or adding to the
 * cart. initSettings reads the product id, name, preview image and price from the launch intent.
 * initUi builds the views, replays image lists cached by an earlier visit once the banner has been
 * measured, then requests the default address and the product detail. The detail response
 * refreshes the price, caches the image lists and fills productInfoList, which addProductPropsView
 * turns into one radio group per option. The sheet state (popupWindow, isAddCart, goodsNum,
 * selectedOptionIDs, price_prefix) is shared by onClick, the option listeners and the purchase and
 * cart requests, and many tap handlers first check whether popupWindow is non-null to decide
 * whether the tap only closes the sheet.
 */
package com.tornero.idogpotty.activities.storepages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.domain.AddressInfo;
import com.tornero.idogpotty.domain.ProductInfo;
import com.tornero.idogpotty.domain.ProductOption;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.AniManager;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.BadgeActionProvider;
import com.tornero.idogpotty.widget.Banner.Banner;
import com.tornero.idogpotty.widget.Banner.BannerImageLoader;
import com.tornero.idogpotty.widget.Banner.OnBannerListener;
import com.tornero.idogpotty.widget.ScrollChangedScrollView;
import com.tornero.idogpotty.wxapi.WXPayEntryActivity;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The activity is itself the click listener for the sheet's quantity and confirm buttons, the buy
 * and add-to-cart buttons and the color and size links, and onClick tells them apart by view id.
 */
public class GoodsDetailPage extends BaseActivity implements View.OnClickListener {
    /**
     * Request code used to open the address list, matched again in onActivityResult to pick up the
     * chosen address.
     */
    private static final int REQUEST_CODE_ADDRSS = 101;
    /**
     * Suffixes joined to productId to form ACache keys, so product "42" stores its banner list
     * under "42title" and its detail list under "42detail".
     */
    private static final String KEY_TITLE_IMAGE = "title", KEY_DETAIL_IMAGE = "detail";

    /**
     * The popup_* views, tvPrice and ivPre belong to the sheet and stay null until showBuyInfo
     * first inflates it, which is why onClick checks popup_goods_num for null.
     */
    private TextView tvGoodsPrice, popup_addr_name_phone, tvGoodsBuy, popup_goods_num, tvPrice, tvNetWork, popup_addr_address;
    private LinearLayout container, llGoodsDetail, ll_add_props, llBootom;
    private Banner banner;
    /**
     * goodsNum is the chosen quantity and the remove button keeps it at 1 or more; shopCartNum
     * counts successful cart adds made from this screen and is what the toolbar badge shows.
     */
    private int bannerH, goodsNum, shopCartNum;
    /**
     * Base price with no option deltas; productPrice holds the shown price, which is this base
     * plus the delta of each chosen option.
     */
    private Float preProductPrice;
    private String productId, productPre, productName;
    private Subscription mSubscription;
    private Subscription mBusSubscription;
    private AddressInfo mAddressInfo;
    private ScrollChangedScrollView scrollView;
    private TabLayout tabLayout;
    private ImageView ivPre;
    /**
     * Filled from the detail response's "option" array; each entry becomes one radio group in the
     * sheet.
     */
    private ArrayList<ProductInfo> productInfoList = new ArrayList<>();
    /**
     * Maps each product_option_id to the product_option_value_id of its checked option; both the
     * purchase and the cart requests send it as the "option" field.
     */
    private HashMap<String, String> selectedOptionIDs = new HashMap<>();
    /**
     * Maps each product_option_id to the signed price delta of its checked option.
     */
    private HashMap<String, Float> price_prefix = new HashMap<>();
    private Float productPrice;
    /**
     * Non-null while the sheet is shown; the dismiss listener and the image tap handlers set it
     * back to null so the next showBuyInfo call builds a new sheet.
     */
    private PopupWindow popupWindow;
    /**
     * isDoScroll becomes true on a finger press in the scroll view and false when a tab is
     * selected, so tab indicator syncing follows only user scrolling and not the smooth scroll a
     * tab tap starts.
     */
    private boolean isAddCart, isDoScroll;
    private BadgeActionProvider mActionProvider;
    /**
     * addressID is set only by setAddress; while it is empty, requestNewOrder refuses to send the
     * order.
     */
    private String addressID, option_value_id1 = "", option_value_id2 = "";
    private AniManager mAniManager;

    @Override
    protected void initSettings() {
        // Quantity always starts at 1 for a new screen.
        goodsNum = 1;
        productId = getIntent().getStringExtra("product_id");
        productPre = getIntent().getStringExtra("product_pre");
        productName = getIntent().getStringExtra("product_name");
        // The price extra may be absent, in which case productPrice stays null until the detail
        // response sets it; a non-numeric string makes Float.valueOf throw here.
        String str_productPrice = getIntent().getStringExtra("product_price");
        if (!TextUtils.isEmpty(str_productPrice)) {
            productPrice = Float.valueOf(str_productPrice);
            preProductPrice = productPrice;
        }
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_goods_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Empty title so the toolbar shows only the up arrow and the menu.
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = (LinearLayout) findViewById(R.id.content);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        banner = (Banner) findViewById(R.id.banner);
        scrollView = (ScrollChangedScrollView) findViewById(R.id.scrollview);
        tvNetWork = (TextView) findViewById(R.id.tv_network);
        ImageView ivGoodsPre = (ImageView) findViewById(R.id.iv_goods_pre);
        tvGoodsPrice = (TextView) findViewById(R.id.tv_goods_price);
        TextView tvGoodsTitle = (TextView) findViewById(R.id.tv_goods_title);
        TextView ibAddCart = (TextView) findViewById(R.id.ib_add_cart);
        llGoodsDetail = (LinearLayout) findViewById(R.id.ll_goods_detail);
        llBootom = (LinearLayout) findViewById(R.id.ll_bootom);
        tvGoodsBuy = (TextView) findViewById(R.id.tv_buy_btn);
        TextView tvColor = (TextView) findViewById(R.id.tv_goods_color);
        TextView tvSize = (TextView) findViewById(R.id.tv_goods_size);

        banner.setBannerStyle(Banner.NUM_INDICATOR);
        // Posted so it runs after layout, when getHeight returns the measured height; the cached
        // lists let images appear before the network answers, and on a cache miss both arrays are
        // null and loadingDetailImages does nothing.
        banner.post(new Runnable() {
            @Override
            public void run() {
                bannerH = banner.getHeight();
                JSONArray titleImages = ACache.get(GoodsDetailPage.this).getAsJSONArray(productId + KEY_TITLE_IMAGE);
                JSONArray descriptionImages = ACache.get(GoodsDetailPage.this).getAsJSONArray(productId + KEY_DETAIL_IMAGE);
                loadingDetailImages(titleImages, descriptionImages);
            }
        });
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // While the sheet is open, a banner tap only closes it instead of opening the
                // full-screen image viewer.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                } else {
                    Intent intent = new Intent(GoodsDetailPage.this, SpaceImageDetailPage.class);
                    intent.putExtra("index", position);
                    intent.putStringArrayListExtra("imgs", banner.getImageUrls());
                    startActivity(intent);
                    overridePendingTransition(-1, -1);
                }
            }
        });
        // The loader must be set before start so the banner can render its first images.
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // The banner height is pinned to the value measured after layout, and the width is
                // set to MATCH_PARENT.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
                params.height = bannerH;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                banner.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setAdjustViewBounds(true);

                Glide
                        .with(GoodsDetailPage.this)
                        .load((String) path)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.ic_placeholder_photo)
                        .dontAnimate()
                        .into(imageView);
            }
        }).start();
        // Tab 0 stands for the top of the page and tab 1 for the detail image column; tabToScroll
        // relies on these positions.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.store_goods));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.store_goods_detail));
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isDoScroll = true;
                }
                // Returning false leaves the touch to the scroll view, so this listener only
                // records that the user started a scroll.
                return false;
            }
        });
        scrollView.setScrollViewListener(new ScrollChangedScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Posted so getScrollY is read after the change settles; once the scroll passes
                // the top of llGoodsDetail, tab 1 is marked, otherwise tab 0, and
                // setScrollPosition moves only the indicator without firing onTabSelected, so this
                // does not start another scroll.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDoScroll) {
                            if (scrollView.getScrollY() > llGoodsDetail.getTop()) {
                                tabLayout.setScrollPosition(1, 0, true);
                            } else {
                                tabLayout.setScrollPosition(0, 0, true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onScrollStop(boolean isScrollStop) {

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Cleared before scrolling so the scroll that follows does not move the indicator
                // back; the next finger press sets it again.
                isDoScroll = false;
                tabToScroll(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab scrolls again, so tapping the current tab returns to its
                // section after the user scrolled away.
                tabToScroll(tab);
            }
        });

        mAniManager = new AniManager();
        ibAddCart.setOnClickListener(this);
        tvGoodsTitle.setText(productName);
        // Shows the intent price until the detail response replaces it with the special price.
        tvGoodsPrice.setText(String.format(Locale.getDefault(), "¥%.2f", productPrice));
        tvGoodsBuy.setOnClickListener(this);
        tvColor.setOnClickListener(this);
        tvSize.setOnClickListener(this);
        tvNetWork.setVisibility(View.GONE);

        // Event 10003 hides the network notice and 10004 shows it. Released in freeMe.
        mBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent dataBeanEvent) {
                        if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_NETWORK_AVAILABLE) {
                            tvNetWork.setVisibility(View.GONE);
                        } else if (dataBeanEvent.getMsgType() == DataBeanEvent.TYPE_NETWORK_UNAVAILABLE) {
                            tvNetWork.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Both requests store their subscription in mSubscription, so after this pair the field
        // holds the product detail request and freeMe cancels only that one.
        defaultAddress();
        showProductDetail();
    }

    @Override
    protected void onNetWorkUnAvailable() {
        // Called by BaseActivity; shows the same network notice that the bus event toggles.
        tvNetWork.setVisibility(View.VISIBLE);
    }

    /**
     * Position 1 scrolls to the top of the detail image column; position 0 and any other position
     * scroll to the very top.
     */
    private void tabToScroll(TabLayout.Tab tab) {
        int position = tab.getPosition();
        int top = 0;
        switch (position) {
            case 1:
                top = llGoodsDetail.getTop();
                break;
        }
        scrollView.smoothScrollTo(0, top);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remove:
                // Decrements but never below 1, so 3 becomes 2 and 1 stays 1.
                goodsNum = goodsNum > 1 ? goodsNum - 1 : 1;
                if (popup_goods_num != null) {
                    // The count text exists only once the sheet has been inflated, hence the null
                    // checks on both branches.
                    popup_goods_num.setText(String.valueOf(goodsNum));
                }
                break;
            case R.id.btn_add:
                goodsNum++;
                if (popup_goods_num != null) {
                    popup_goods_num.setText(String.valueOf(goodsNum));
                }
                break;
            case R.id.popup_shop_confirm:
                // isAddCart is set by the add-to-cart button; the buy button and the color and
                // size links, which open the buy sheet, clear it.
                if (isAddCart) {
                    requestAddCart();
                } else {
                    requestNewOrder();
                }
                break;
            case R.id.tv_goods_color:
                // The mode resets only when no sheet is open, so tapping color while the cart
                // sheet is shown keeps cart mode; with the sheet open showBuyInfo only refreshes
                // the address lines.
                if (popupWindow == null) isAddCart = false;
                showBuyInfo(false);
                break;
            case R.id.tv_goods_size:
                if (popupWindow == null) isAddCart = false;
                showBuyInfo(false);
                break;
            case R.id.ib_add_cart:
                // Set even when the sheet is already open, so the confirm action follows the last
                // of the two bottom buttons tapped.
                isAddCart = true;
                if (popupWindow == null) {
                    showBuyInfo(true);
                }
                break;
            case R.id.tv_buy_btn:
                isAddCart = false;
                if (popupWindow == null) {
                    showBuyInfo(false);
                }
                break;
        }
    }

    /**
     * Loads the product, updates the price, caches and shows both image lists and fills
     * productInfoList; a progress dialog stays up until the stream completes or fails.
     */
    private void showProductDetail() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("product_id", productId);
        String shareData = PreferenceUtil.getInstance().getShareData("user_token");
        boolean isAccountOnline = PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline");
        // The saved token is sent only when the account is marked online; otherwise the request
        // carries an empty token.
        jsonObj.put("token", isAccountOnline ? shareData : "");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        mSubscription = Http.getInstance().getNormalService().goodsDetail(requestBody)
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
                        Log.i("TAG", "onError: " + e.toString());
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject resObj = JSON.parseObject(s);
                        // Only code "01" is handled; any other code leaves the page as it is and
                        // the progress dialog is still dismissed by onCompleted.
                        if (resObj.getString("code").equals("01")) {
                            JSONObject productJson = resObj.getJSONObject("param").getJSONObject("product");
                            // The id from the server replaces the intent id and is what the image
                            // lists are cached under.
                            productId = productJson.getString("product_id");
                            // Both the base and the shown price become the special price, dropping
                            // any option deltas applied before the response arrived.
                            preProductPrice = productPrice = Float.valueOf(productJson.getString("special_price"));

                            tvGoodsPrice.setText(String.format(Locale.getDefault(), "¥%.2f", productPrice));

                            JSONArray optionArray = productJson.getJSONArray("option");
                            JSONArray titleImages = productJson.getJSONArray("title_images");
                            // cached for one week
                            ACache.get(GoodsDetailPage.this).put(productId + KEY_TITLE_IMAGE, titleImages, 604800);
                            JSONArray descriptionImages = productJson.getJSONArray("description_images");
                            ACache.get(GoodsDetailPage.this).put(productId + KEY_DETAIL_IMAGE, descriptionImages, 604800);

                            // Appended to productInfoList, which is never cleared, so each
                            // response adds its options to what is already there.
                            for (int i = 0; i < optionArray.size(); i++) {
                                ProductInfo productInfo = optionArray.getObject(i, ProductInfo.class);
                                productInfoList.add(productInfo);
                            }

                            loadingDetailImages(titleImages, descriptionImages);

                            // If the sheet was opened before this response, its option groups are
                            // built now, since showBuyInfo found an empty list then.
                            if (popupWindow != null) {
                                addProductPropsView();
                            }
                        }
                    }
                });
    }

    /**
     * Fills the banner from titleImages and rebuilds the detail image column from
     * descriptionImages; either argument may be null on a cache miss, and a null array leaves its
     * part unchanged.
     */
    private void loadingDetailImages(JSONArray titleImages, JSONArray descriptionImages) {
        if (titleImages != null) {
            ArrayList<String> bannerImageList = new ArrayList<>();
            for (int i = 0; i < titleImages.size(); i++) {
                String url = titleImages.getString(i);
                // Title image entries are file names joined to the store image base path, while
                // detail entries are JSON objects whose "url" field is used as it is.
                bannerImageList.add("http://app.example//store//image/" + url);
            }
            banner.update(bannerImageList);
        }

        if (descriptionImages != null) {
            final ArrayList<String> urls = new ArrayList<>();
            // Cleared first so the network list replaces the cached one shown earlier instead of
            // stacking below it.
            llGoodsDetail.removeAllViews();
            for (int i = 0; i < descriptionImages.size(); i++) {
                String imageUrl = JSON.parseObject(descriptionImages.getString(i)).getString("url");
                urls.add(imageUrl);
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(params);
                // With width MATCH_PARENT and WRAP_CONTENT height, adjustViewBounds lets each
                // image take the height that keeps its aspect ratio.
                imageView.setAdjustViewBounds(true);
                Glide
                        .with(this)
                        .load(imageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.mipmap.ic_placeholder_photo)
                        .into(imageView);
                // Copied into a final local so the tap handler opens the viewer at this image's
                // index.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        } else {
                            Intent intent = new Intent(GoodsDetailPage.this, SpaceImageDetailPage.class);
                            intent.putExtra("index", finalI);
                            intent.putStringArrayListExtra("imgs", urls);
                            startActivity(intent);
                            overridePendingTransition(-1, -1);
                        }
                    }
                });

                llGoodsDetail.addView(imageView);
            }
        }
    }

    /**
     * The isAddCart parameter shadows the field and only hides the address section and labels the
     * confirm button; the whole build block runs once per sheet, while a call with the sheet
     * already open only refreshes the address lines.
     */
    private void showBuyInfo(boolean isAddCart) {
        if (popupWindow == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.layout_buy_info, null);
            // false makes the window non-focusable.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setAnimationStyle(R.style.slide_animation);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Dims the activity window to 30 percent opacity while the sheet is open; the dismiss
            // listener restores full opacity.
            backgroundAlpha(0.3f);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1.0f);
                    // Cleared here so any dismissal, including the one in dismissPopWindow, lets
                    // the next call build a new sheet.
                    popupWindow = null;
                }
            });
            popupWindow.showAtLocation(container, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            ivPre = (ImageView) popupView.findViewById(R.id.iv_goods_pre);
            tvPrice = (TextView) popupView.findViewById(R.id.tv_goods_price);
            TextView tvGoodsRest = (TextView) popupView.findViewById(R.id.tv_goods_rest);
            ll_add_props = (LinearLayout) popupView.findViewById(R.id.ll_add_props);
            LinearLayout chooseAddr = (LinearLayout) popupView.findViewById(R.id.chooseAddr);
            popup_addr_name_phone = (TextView) popupView.findViewById(R.id.tv_name_phone);
            popup_addr_address = (TextView) popupView.findViewById(R.id.tv_address);
            popup_goods_num = (TextView) popupView.findViewById(R.id.tv_num);
            ImageView iv_chooseAddr = (ImageView) popupView.findViewById(R.id.iv_chooseAddr);
            TextView tv_address_title = (TextView) popupView.findViewById(R.id.tv_address_title);

            // Adding to the cart needs no address, so the address row, title and arrow are hidden.
            if (isAddCart) {
                chooseAddr.setVisibility(View.GONE);
                tv_address_title.setVisibility(View.GONE);
                iv_chooseAddr.setVisibility(View.GONE);
            }

            // Builds the option groups from productInfoList; if the detail response has not
            // arrived yet the list is empty and the groups are added later by showProductDetail.
            addProductPropsView();

            ivPre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<String> urls = new ArrayList<>();
                    // productPre may already point at a chosen option's image, since the option
                    // listener replaces it.
                    urls.add(productPre);
                    Intent intent = new Intent(GoodsDetailPage.this, SpaceImageDetailPage.class);
                    intent.putExtra("index", 0);
                    intent.putStringArrayListExtra("imgs", urls);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
            Glide
                    .with(this)
                    .load(productPre)
                    .placeholder(R.mipmap.ic_placeholder_photo)
                    .error(R.mipmap.ic_no_image)
                    .into(ivPre);


            tvPrice.setText(String.format(Locale.getDefault(), "¥%.2f", productPrice));
            popup_goods_num.setText(String.valueOf(goodsNum));

            popupView.findViewById(R.id.btn_remove).setOnClickListener(this);
            popupView.findViewById(R.id.btn_add).setOnClickListener(this);

            TextView shopConfirm = (TextView) popupView.findViewById(R.id.popup_shop_confirm);
            shopConfirm.setOnClickListener(this);
            // The label is fixed when the sheet is built, from the argument of this first call.
            shopConfirm.setText(isAddCart ? R.string.store_add_cart : R.string.store_goods_buy);

            chooseAddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GoodsDetailPage.this, AddressListPage.class);
                    intent.putExtra("isChooseAddr", true);
                    startActivityForResult(intent, REQUEST_CODE_ADDRSS);
                }
            });
        }

        // Runs on every call because the default address arrives asynchronously and may still be
        // null when the sheet first opens.
        if (mAddressInfo == null) {
            popup_addr_name_phone.setText(R.string.store_goods_address_choose);
            popup_addr_address.setVisibility(View.GONE);
        } else {
            setAddress(mAddressInfo);
        }
    }

    /**
     * Keeps the first entry of the returned address array as mAddressInfo, without setting
     * addressID; that happens only when showBuyInfo or onActivityResult passes it to setAddress,
     * and code "02", an empty array or an error leave it null.
     */
    private void defaultAddress() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        mSubscription = Http.getInstance().getNormalService().getDefaultAddress(requestBody).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String response) {
                        JSONObject obj = JSON.parseObject(response);
                        String code = obj.getString("code");
                        switch (code) {
                            case "01":
                                JSONArray array = obj.getJSONObject("param").getJSONArray("address");
                                if (array.size() > 0) {
                                    mAddressInfo = array.getObject(0, AddressInfo.class);
                                }
                                break;
                            case "02":
                                break;
                        }
                    }
                });
    }

    /**
     * Clears both maps first so choices from an earlier build do not carry over, then adds one
     * inflated row per ProductInfo holding its name and a radio group of option buttons, each 60dp
     * wide with a 16dp right margin.
     */
    private void addProductPropsView() {
        selectedOptionIDs.clear();
        price_prefix.clear();
        for (int i = 0; i < productInfoList.size(); i++) {
            final ProductInfo productInfo = productInfoList.get(i);
            LinearLayout ll_prop = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.item_props_new_product, null);
            TextView tv_props = (TextView) ll_prop.findViewById(R.id.tv_item);
            tv_props.setText(productInfo.getName());
            ArrayList<ProductOption> productInfoOptions = productInfo.getProduct_option_value();
            for (int k = 0; k < productInfoOptions.size(); k++) {
                final ProductOption productOption = productInfoOptions.get(k);
                RadioGroup rg = (RadioGroup) ll_prop.findViewById(R.id.rg_item);
                RadioButton rb = new RadioButton(this);
                rb.setGravity(Gravity.CENTER);
                // Button ids equal their index inside the group, so check(0) targets the first
                // button of each group.
                rb.setId(k);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(dp2px(60), RadioGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, dp2px(16), 0);
                rb.setLayoutParams(params);
                rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                rb.setBackgroundResource(R.drawable.sel_check_accent_bg);
                rb.setText(productOption.getName());
                rb.setTextColor(Color.WHITE);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each checked or unchecked event recomputes the shown price from the base
                        // price plus the delta of each group's checked option, the price the cart
                        // gets.
                        productPrice = preProductPrice;
                        if (isChecked){
                            // An option with its own image replaces the sheet preview and also
                            // productPre, which the preview tap then opens.
                            if (!TextUtils.isEmpty(productOption.getImage())){
                                Glide
                                        .with(GoodsDetailPage.this)
                                        .load(productPre = productOption.getImage())
                                        .into(ivPre);
                            }
                            // An option with no price adds nothing. A prefix of "plus" adds the
                            // option price and any other prefix subtracts it. For example, base
                            // 99.00 with "plus" 10 shows ¥109.00, and with another prefix 10 it
                            // shows ¥89.00.
                            if (TextUtils.isEmpty(productOption.getPrice())) {
                                price_prefix.put(productInfo.getProduct_option_id(), 0f);
                            } else if (productOption.getPrice_prefix().equals("plus")) {
                                price_prefix.put(productInfo.getProduct_option_id(), Float.valueOf(productOption.getPrice()));
                            } else {
                                price_prefix.put(productInfo.getProduct_option_id(), -Float.valueOf(productOption.getPrice()));
                            }

                            // One entry per option group, so a later choice in the same group
                            // replaces the earlier one.
                            selectedOptionIDs.put(productInfo.getProduct_option_id(), productOption.getProduct_option_value_id());
                        }

                        // For example, base 99.00 with a color delta of +10 and a size delta of -5
                        // sums to 104.00 and shows ¥104.00.
                        for (Float delta : price_prefix.values()) productPrice = productPrice + delta;
                        tvPrice.setText(String.format(Locale.getDefault(), "¥%.2f", productPrice));
                    }
                });
                rg.addView(rb);
                // The first check(0) in a group checks button 0 and fires its listener, recording
                // that group's default option and delta; repeated calls with the already checked
                // id change nothing.
                rg.check(0);
            }
            ll_add_props.addView(ll_prop);
        }
    }

    /**
     * Stores the address and its id for the purchase request and shows receiver, phone and the
     * province, city, district and street joined with "-"; it writes to sheet views, so it needs
     * the sheet to have been inflated.
     */
    private void setAddress(AddressInfo addressInfo) {
        mAddressInfo = addressInfo;
        addressID = addressInfo.getAddress_id();
        String addressStr = addressInfo.getProvince() + "-" + addressInfo.getCity() + "-" + addressInfo.getDistrict() + "-" + addressInfo.getAddress();
        popup_addr_name_phone.setText(String.format(Locale.getDefault(), "%s       %s", addressInfo.getReceiver(), addressInfo.getPhone()));
        popup_addr_address.setText(addressStr);
        popup_addr_address.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; any returned intent carrying an AddressInfo under
        // "addressinfo" is applied.
        if (requestCode == REQUEST_CODE_ADDRSS) {
            if (data != null) {
                Serializable serializable = data.getSerializableExtra("addressinfo");
                if (serializable != null && serializable instanceof AddressInfo) {
                    AddressInfo addressInfo = (AddressInfo) serializable;
                    setAddress(addressInfo);
                }
            }
        }
    }

    /**
     * Sends the order and opens the payment page on success; it needs an address, unlike
     * requestAddCart.
     */
    private void requestNewOrder() {
        if (TextUtils.isEmpty(addressID)) {
            ToastUtil.showShortToast(GoodsDetailPage.this, R.string.store_goods_address_choose);
        } else {
            showProgress(getResources().getString(R.string.loading), false);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
            // pin and vip_num are always sent empty.
            jsonObj.put("pin", "");
            jsonObj.put("address_id", addressID);
            jsonObj.put("product_id", productId);
            // Quantity is sent as a string here, while requestAddCart sends it as a number.
            jsonObj.put("quantity", String.valueOf(goodsNum));
            jsonObj.put("vip_num", "");
            JSONObject innerJsonObj = new JSONObject();
            for (Map.Entry<String, String> entry : selectedOptionIDs.entrySet()) {
                innerJsonObj.put(entry.getKey(), entry.getValue());
            }
            // The option map is nested as a JSON string, so a choice of option 12 value 34 travels
            // as the text {"12":"34"} inside the outer object.
            jsonObj.put("option", innerJsonObj.toJSONString());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
            mSubscription = Http.getInstance().getNormalService().purchase(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {
                            // The sheet closes only when the stream completes; on an error it
                            // stays open with its choices.
                            dismissPopWindow();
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
                                    String order_id = resObj.getJSONObject("param").getString("order_id");
                                    Intent intent = new Intent(GoodsDetailPage.this, WXPayEntryActivity.class);
                                    // The address object and the new order id are both handed to
                                    // the payment page.
                                    intent.putExtra("address", mAddressInfo);
                                    intent.putExtra("order_id", order_id);
                                    startActivity(intent);
                                    break;
                                case "03":
                                    // Code "03" broadcasts token expiry on the bus for whichever
                                    // screen handles it.
                                    RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                    break;
                                default:
                                    // Any other code shows the server's own message.
                                    ToastUtil.showShortToastByString(GoodsDetailPage.this, resObj.getString("message"));
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Sends the cart add with the product, quantity and chosen options; on success it broadcasts a
     * cart refresh and plays the fly-to-cart animation from the buy button.
     */
    private void requestAddCart() {
        showProgress(getResources().getString(R.string.loading), false);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("token", PreferenceUtil.getInstance().getShareData("user_token", ""));
        jsonObj.put("product_id", productId);
        jsonObj.put("quantity", goodsNum);
        JSONObject innerJsonObj = new JSONObject();
        for (Map.Entry<String, String> entry : selectedOptionIDs.entrySet()) {
            innerJsonObj.put(entry.getKey(), entry.getValue());
        }
        jsonObj.put("option", innerJsonObj.toJSONString());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObj.toString());
        // This assignment replaces whatever request mSubscription held, so freeMe can cancel only
        // this latest one.
        mSubscription = Http.getInstance().getNormalService().addCart(requestBody).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissPopWindow();
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String s) {
                        JSONObject resJson = JSON.parseObject(s);
                        String code = resJson.getString("code");
                        switch (code) {
                            case "01":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_CART_LIST_REFRESH));
                                // Animation starts from the buy button and ends at the toolbar
                                // badge, whose position comes from mActionProvider set in
                                // onCreateOptionsMenu.
                                startAnim(tvGoodsBuy);
                                break;
                            case "03":
                                RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                                break;
                            default:
                                ToastUtil.showShortToastByString(GoodsDetailPage.this, resJson.getString("message"));
                                break;
                        }
                    }
                });
    }

    //开始动画
    public void startAnim(View v) {
        int[] end_location = new int[2];// 这是用来存储动画结束位置的X、Y坐标
        int[] start_location = new int[2];// 这是用来存储动画开始的位置

        v.getLocationInWindow(start_location);// 获取开始点的位置坐标
        mActionProvider.getLocationInWindow(end_location);// 获取结束点的位置坐标
        ImageView buyImg = new ImageView(this);// buyImg是动画的图片
        buyImg.setImageResource(R.mipmap.ic_like_fill);// 设置buyImg的图片
        mAniManager.setAnim(this, buyImg, start_location, end_location);
        mAniManager.setOnAnimListener(new AniManager.AnimListener() {
            @Override
            public void setAnimBegin(AniManager animManager) {

            }

            @Override
            public void setAnimEnd(AniManager animManager) {
                // The badge counts up from 0 for this screen only, once per finished animation,
                // not from the server's cart total.
                shopCartNum++;
                mActionProvider.setBadge(shopCartNum);
            }
        });
    }

    /**
     * dismiss fires the dismiss listener, which restores the window opacity and clears
     * popupWindow.
     */
    private void dismissPopWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Rebuilds the address list cached under "addressList"; a missing cache entry returns null
     * rather than an empty list, while a cached empty array returns an empty list.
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

    /**
     * 设置添加屏幕的背景透明度
     */
    private void backgroundAlpha(float bgAlpha) {
        // Alpha applies to the whole activity window, so 0.3 dims everything behind the sheet.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Converts dp to pixels with the screen density and truncates, so 60dp at density 2.0 gives
     * 120px.
     */
    private int dp2px(int dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet and only finishes the page when none is shown.
        if (popupWindow != null) {
            dismissPopWindow();
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resets the cart icon on every focus change and needs the options menu to have been
        // created so mActionProvider is set.
        mActionProvider.setIcon(R.mipmap.ic_add_shopcart);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_badge, menu);
        MenuItem menuItem = menu.findItem(R.id.action_do);
        // The provider is kept for startAnim, which reads its screen position, and for the badge
        // count and icon updates.
        mActionProvider = (BadgeActionProvider) MenuItemCompat.getActionProvider(menuItem);
        mActionProvider.setOnClickListener(0, new BadgeActionProvider.OnClickListener() {
            @Override
            public void onClick(int what) {
                Intent intent = new Intent(GoodsDetailPage.this, ShopCartPage.class);
                startActivity(intent);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Same rule as back, closing the sheet before leaving, though the superclass result is
        // returned either way.
        if (popupWindow != null) {
            dismissPopWindow();
        } else {
            finish();
        }
        return super.onSupportNavigateUp();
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
    protected void freeMe() {
        // Only the request assigned last is held here, besides the bus subscription.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // The bus subscription is always created in initUi, so it is released without a null
        // check.
        mBusSubscription.unsubscribe();
    }
}
