/*
 * Drives the account tab of a shop app: it shows either the user's phone number or a tappable
 * login/register prompt, order-status shortcuts with count badges, and links to settings,
 * addresses, logistics, password, about and help pages. Login state comes from PreferenceUtil in
 * initData and again in each onResume. onResume then either shows the prompt and hides the account
 * area, or shows the name and fills the badges, first from the ACache copy and then from a server
 * request. An RxBus listener set up in initView changes the same area when a token-expired or
 * token-revalid event arrives. Badges are drawn only through addBadgeView, and clearBadgeView
 * resets all five to "0".
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.AppSettingPage;
import com.tornero.idogpotty.activities.login.HelpPage;
import com.tornero.idogpotty.activities.login.LoginPage;
import com.tornero.idogpotty.activities.login.RegisterPage;
import com.tornero.idogpotty.activities.login.ResetPwdPage;
import com.tornero.idogpotty.activities.storepages.AddressListPage;
import com.tornero.idogpotty.activities.storepages.LogisticsMainPage;
import com.tornero.idogpotty.activities.storepages.OrderDrawBackListPage;
import com.tornero.idogpotty.activities.storepages.OrdersMainPage;
import com.tornero.idogpotty.domain.OrderCount;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.QMUIStatusBarHelper;
import com.tornero.idogpotty.utils.StatusBarUtil;
import com.tornero.idogpotty.widget.BadgeView;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.RoundedImageView.RoundedImageView;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements View.OnClickListener so that one onClick method handles every tappable view on the
 * page, dispatching on the view id.
 */
public class MainMePage extends BaseFragment implements View.OnClickListener {
    private RoundedImageView ivAvater;
    private TextView tvUserName;
    private LinearLayout llItem1;
    private TextView tvViewAll;
    private TextView btnToPay;
    private TextView btnToPost;
    private TextView btnToRev;
    private TextView btnToComm;
    private TextView btnDrawback;
    private TextView tvManageAddr;
    private TextView tvLogisticsInfo;
    private ImageButton ibMessage;
    private ImageButton ibSet;
    private TextView tvBindTel;
    private TextView tvPwdModify;
    private TextView tvAbout;
    private TextView tvHelpAdvice;
    /**
     * Holds the order-count request started by the most recent requestOrderCount call; only
     * onDestroy unsubscribes it.
     */
    private Subscription mSubscription;
    /**
     * Created in initView and released in onDestroyView, so it lives exactly as long as the
     * fragment's view.
     */
    private Subscription mBusSubscription;
    /**
     * Phone number stored under "user_tel"; it is shown as the account name and refreshed when a
     * TYPE_TOKEN_REVALID event arrives.
     */
    private String userName;

    /**
     * Creates the fragment with no arguments bundle; it needs no input, because all state is read
     * from preferences and the cache.
     */
    public static MainMePage newInstance(){
        return new MainMePage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_main_me;
    }

    @Override
    protected void initData() {
        // The user_tel lookup passes an empty-string default, which is what onResume shows as the
        // name when no number was stored.
        isUserOnline = PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline");
        userName = PreferenceUtil.getInstance().getShareData("user_tel", "");
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        Toolbar mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
        TextView mTitleTextView = (TextView)view.findViewById(R.id.title);
        mTitleTextView.setText(R.string.me_fragment);
        //不显示toolbar默认标题
        mToolbar.setTitle("");
        //去除toolbar左侧图标
        mToolbar.setNavigationIcon(null);
        ((AppCompatActivity) mActivity).setSupportActionBar(mToolbar);
        //修改状态栏区域背景色
        StatusBarUtil.setTranslucentForImageViewInFragment(mActivity, 0, mToolbar);
        //修改状态栏图标颜色为黑色
        QMUIStatusBarHelper.setStatusBarLightMode(mActivity);

        //登录成功后显示账户名称
        mBusSubscription = RxBus.getInstance().toObserverable(DataBeanEvent.class)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DataBeanEvent>() {
                    @Override
                    public void call(DataBeanEvent mDataBeanEvent) {
                        // Fragment.getResources() throws when the fragment is not attached to an
                        // activity, so the prompt is rebuilt only while isAdded() is true; hiding
                        // the area and clearing the badges run either way.
                        if(mDataBeanEvent.getMsgType() == DataBeanEvent.TYPE_TOKEN_EXPIRED){
                            if(isAdded()){
                                setSpannableContent();
                            }

                            // INVISIBLE rather than GONE keeps the hidden area's space, so the
                            // layout does not shift when the account goes offline.
                            llItem1.setVisibility(View.INVISIBLE);
                            //清除各种status对应的订单数量角标
                            clearBadgeView();
                        }
                        else if(mDataBeanEvent.getMsgType() == DataBeanEvent.TYPE_TOKEN_REVALID){
                            // Only the name is restored here; badge counts are not fetched again
                            // until the next onResume runs requestOrderCount.
                            llItem1.setVisibility(View.VISIBLE);
                            // Read again: the account may have logged in after initData ran.
                            userName = PreferenceUtil.getInstance().getShareData("user_tel", "");
                            tvUserName.setText(userName);
                        }
                    }
                });

        // The views below are looked up after the bus subscription is made; the handler above uses
        // llItem1, tvUserName and the badge targets, which are assigned by these lookups.
        ivAvater = (RoundedImageView)view.findViewById(R.id.iv_avater);
        tvUserName = (TextView)view.findViewById(R.id.tv_username);
        llItem1 = (LinearLayout)view.findViewById(R.id.ll_item1);

        ibMessage = (ImageButton)view.findViewById(R.id.ib_message);
        ibSet = (ImageButton)view.findViewById(R.id.ib_set);
        tvViewAll = (TextView)view.findViewById(R.id.tv_view_all);
        btnToPay = (TextView)view.findViewById(R.id.btn_to_pay);
        btnToPost = (TextView)view.findViewById(R.id.btn_to_post);
        btnToRev = (TextView)view.findViewById(R.id.btn_to_rev);
        btnToComm = (TextView)view.findViewById(R.id.btn_to_comm);
        btnDrawback = (TextView)view.findViewById(R.id.btn_to_withdraw);
        tvManageAddr = (TextView)view.findViewById(R.id.tv_manage_addr);
        tvLogisticsInfo = (TextView)view.findViewById(R.id.tv_logistics_info);
        tvBindTel = (TextView)view.findViewById(R.id.tv_bind_tel);
        tvPwdModify = (TextView)view.findViewById(R.id.tv_pwd_modify);
        tvAbout = (TextView)view.findViewById(R.id.tv_about);
        // tv_version and layout_version are locals because they are only set up once here and are
        // never touched after initView.
        TextView tv_version = (TextView)view.findViewById(R.id.tv_version);
        tvHelpAdvice = (TextView)view.findViewById(R.id.tv_help_advice);

        RelativeLayout layout_version = (RelativeLayout)view.findViewById(R.id.layout_version);

        //设置版本名称
        String version;
        // Reads versionName from this app's own package; if NameNotFoundException is thrown, the
        // trace is printed and the text keeps whatever the layout gave it.
        try {
            version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
            tv_version.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //注册事件监听
        ibMessage.setOnClickListener(this);
        // All of these views report to onClick below. The message button is registered too, even
        // though its case does nothing.
        ibSet.setOnClickListener(this);
        tvViewAll.setOnClickListener(this);
        btnToPay.setOnClickListener(this);
        btnToPost.setOnClickListener(this);
        btnToRev.setOnClickListener(this);
        btnToComm.setOnClickListener(this);
        btnDrawback.setOnClickListener(this);
        tvManageAddr.setOnClickListener(this);
        tvLogisticsInfo.setOnClickListener(this);
        tvBindTel.setOnClickListener(this);
        tvPwdModify.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvHelpAdvice.setOnClickListener(this);
        layout_version.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume so that a login or logout done on another page, such as
        // LoginPage or AppSettingPage, shows as soon as the user comes back.
        isUserOnline = PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline");

        // Offline: the name view becomes the tappable login/register prompt, and the account area
        // with its order shortcuts is hidden.
        if(!isUserOnline){
            setSpannableContent();
            //隐藏账户信息区
            llItem1.setVisibility(View.INVISIBLE);
        }
        else{
            //使用户名支持长按复制
            tvUserName.setTextIsSelectable(true);
            // Shows the userName field, which holds either the value from initData or the one
            // re-read by the TYPE_TOKEN_REVALID handler.
            tvUserName.setText(userName);

            //在用户登录状态下查询订单状态数量
            requestOrderCount();
            getLocalOrderCount();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is made before the switch. The cases that call new Intent(...) themselves
        // leave it unused.
        Intent intent = new Intent();

        // Every page below opens only when QMUIDisplayHelper.isNotFastClick() returns true. The
        // message button has no action.
        switch (v.getId()){
            case R.id.ib_message:
                break;
            //应用设置页面
            case R.id.ib_set:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, AppSettingPage.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_version:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    // Only the confirm button has a listener, and it opens the update page by URI.
                    // The dialog's cancel text is set, but no action is attached to it here.
                    new CustomDialog(mActivity)
                            .setTitleText(R.string.version_update)
                            .setCancelText(R.string.cancel)
                            .setConfirmText(R.string.go_update)
                            .setConfirmClickListener(new CustomDialog.
                                    OnMyDialogClickListener() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    Uri uri = Uri.parse("http://appstore.example/qcms/view/t/detail?id=3963821");
                                    // This local intent shadows the one declared at the top of
                                    // onClick; it is an ACTION_VIEW intent for the URI, so the
                                    // system picks which app opens it.
                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
                break;
            // OrdersMainPage receives a "selectedTab" index: 0 for view all, 1 to pay, 2 to post,
            // 3 to receive, 4 to comment. Keep these numbers in line with that page's tabs.
            case R.id.tv_view_all:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrdersMainPage.class);
                    intent.putExtra("selectedTab", 0);
                    startActivity(intent);
                }
                break;
            case R.id.btn_to_pay:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrdersMainPage.class);
                    intent.putExtra("selectedTab", 1);
                    startActivity(intent);
                }
                break;
            case R.id.btn_to_post:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrdersMainPage.class);
                    intent.putExtra("selectedTab", 2);
                    startActivity(intent);
                }
                break;
            case R.id.btn_to_rev:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrdersMainPage.class);
                    intent.putExtra("selectedTab", 3);
                    startActivity(intent);
                }
                break;
            case R.id.btn_to_comm:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrdersMainPage.class);
                    intent.putExtra("selectedTab", 4);
                    startActivity(intent);
                }
                break;
            case R.id.btn_to_withdraw:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(mActivity, OrderDrawBackListPage.class);
                    startActivity(intent);
                }
                break;
            case R.id.tv_manage_addr:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    startActivity(new Intent(mActivity, AddressListPage.class));
                }
                break;
            case R.id.tv_pwd_modify:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    startActivity(new Intent(mActivity, ResetPwdPage.class));
                }
                break;
            case R.id.tv_logistics_info:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    startActivity(new Intent(mActivity, LogisticsMainPage.class));
                }
                break;
            case R.id.tv_about:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    // The about link reuses LogisticsMainPage, giving it a one-element ArrayList
                    // under "logistics_url". That key is the same extra name the logistics page is
                    // opened with, which lets the page show this address.
                    intent.setClass(mActivity, LogisticsMainPage.class);
                    String url = "http://www.pottyshop.example";
                    ArrayList<String> logistic_urls = new ArrayList<>();
                    logistic_urls.add(url);
                    // An ArrayList<String> passed to putExtra resolves to the Serializable
                    // overload, so the receiving page must read it back as a list.
                    intent.putExtra("logistics_url", logistic_urls);
                    startActivity(intent);
                }
                break;
            case R.id.tv_help_advice:
                if(QMUIDisplayHelper.isNotFastClick()) {
                    startActivity(new Intent(mActivity, HelpPage.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the offline prompt by finding the login and register words inside me_offline and
     * making each one a ClickableSpan. For example, with a prompt "Please log in or register" and
     * a login string "log in", lastIndexOf gives 7 and the length is 6, so the login span covers
     * [7, 13).
     */
    private void setSpannableContent(){
        String offLineContent = mActivity.getResources().getString(R.string.me_offline);
        String loginCharsequence = getResources().getString(R.string.login);
        String registerCharsequence = getResources().getString(R.string.register);

        // If any of the three strings is empty, no spans are set and tvUserName keeps its current
        // text.
        if(!TextUtils.isEmpty(offLineContent) && !TextUtils.isEmpty(loginCharsequence)
                && !TextUtils.isEmpty(registerCharsequence)){
            // The login word is searched from the end and the register word from the start, so a
            // repeated word gets its last or first occurrence respectively.
            int loginIndex = offLineContent.lastIndexOf(loginCharsequence);
            final int loginLength = loginCharsequence.length();
            int registerIndex = offLineContent.indexOf(registerCharsequence);
            final int registerLength = registerCharsequence.length();

            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            tvUserName.setMovementMethod(LinkMovementMethod.getInstance());

            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(offLineContent);

            ClickableSpan loginClickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //跳转到登录页面
                    startActivity(new Intent(mActivity, LoginPage.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super.updateDrawState is not called, so the span gets only the accent color
                    // and none of the default link styling such as the underline.
                    ds.setColor(ContextCompat.getColor(mActivity, R.color.colorAccent));
                }
            };

            ClickableSpan registerClickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //跳转到注册界面
                    startActivity(new Intent(mActivity, RegisterPage.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(mActivity, R.color.colorAccent));
                }
            };

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a span out of that
            // span.
            spanBuilder.setSpan(loginClickSpan, loginIndex, loginIndex + loginLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(registerClickSpan, registerIndex, registerIndex + registerLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvUserName.setText(spanBuilder);
        }
    }

    /**
     * Posts {"token": user_token} as a JSON body and draws the per-status counts from the reply;
     * it is called only from the online branch of onResume.
     */
    private void requestOrderCount(){
        JSONObject jsonObject = new JSONObject();

        String user_token = PreferenceUtil.getInstance().getShareData("user_token");
        jsonObject.put("token", user_token);

        //url的Content-Type设置为 json
        RequestBody requestBody = RequestBody.create(MediaType.
                parse("application/json; charset=utf-8"), jsonObject.toString());
        mSubscription = Http.getInstance().getNormalService().getOrderCount(requestBody)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    // Completion and errors are ignored, so on failure the badges keep whatever
                    // getLocalOrderCount drew from the cache.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String jsonString) {
                        JSONObject json = JSON.parseObject(jsonString);
                        String code = json.getString("code");

                        // "01" means the counts came back: they are cached and the badges redrawn.
                        // "02" drops the cache and clears the badges. Any other code leaves
                        // everything unchanged.
                        if(code.equals("01")){
                            JSONObject paramObject = json.getJSONObject("param");
                            JSONArray array = paramObject.getJSONArray("order_count");
                            //将订单量各种数量缓存至本地，保存一周
                            ACache.get(mActivity).put("orderCountsList", array, 604800);

                            //清除之前的角标
                            clearBadgeView();
                            //将订单量添加到各个按钮对应的角标中
                            for(int i=0;i<array.size();i++){
                                OrderCount mOrderCount = array.getObject(i, OrderCount.class);
                                String count = mOrderCount.getCount();
                                int order_status_id = mOrderCount.getOrder_status_id();

                                // Status ids map to buttons as 1 to pay, 2 to post, 3 to receive,
                                // 4 to drawback, 12 to comment; other ids are skipped. For
                                // example, {"order_status_id":12,"count":"3"} puts "3" on
                                // btnToComm.
                                switch (order_status_id){
                                    case 1:
                                        addBadgeView(count, btnToPay);
                                        break;
                                    case 2:
                                        addBadgeView(count, btnToPost);
                                        break;
                                    case 3:
                                        addBadgeView(count, btnToRev);
                                        break;
                                    case 4:
                                        addBadgeView(count, btnDrawback);
                                        break;
                                    case 12:
                                        addBadgeView(count, btnToComm);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        else if(code.equals("02")){
                            ACache.get(mActivity).remove("orderCountsList");
                            clearBadgeView();
                        }
                    }
                });
    }

    private void getLocalOrderCount(){
        // Yields null when nothing usable is cached under "orderCountsList", and in that case no
        // badge is touched.
        JSONArray countArray = ACache.get(mActivity).getAsJSONArray("orderCountsList");
        if(countArray != null){
            for(int i=0;i<countArray.size();i++){
                OrderCount mOrderCount = countArray.getObject(i, OrderCount.class);
                String count = mOrderCount.getCount();
                int order_status_id = mOrderCount.getOrder_status_id();

                // This mapping repeats the one in requestOrderCount, so change both together.
                switch (order_status_id){
                    case 1:
                        addBadgeView(count, btnToPay);
                        break;
                    case 2:
                        addBadgeView(count, btnToPost);
                        break;
                    case 3:
                        addBadgeView(count, btnToRev);
                        break;
                    case 4:
                        addBadgeView(count, btnDrawback);
                        break;
                    case 12:
                        addBadgeView(count, btnToComm);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes "0" to the same five buttons that the status mapping can target.
     */
    private void clearBadgeView(){
        addBadgeView("0", btnToPay);
        addBadgeView("0", btnToPost);
        addBadgeView("0", btnToRev);
        addBadgeView("0", btnDrawback);
        addBadgeView("0", btnToComm);
    }

    /**
     * Makes a new BadgeView on every call and attaches it to textView, with 10 as the third margin
     * argument and 0 for the rest; count is used as given.
     */
    private void addBadgeView(String count, final TextView textView){
        BadgeView badgeView = new BadgeView(mActivity);
        badgeView.setHideOnNull(true);
        badgeView.setBadgeMargin(0,0, 10, 0);
        badgeView.setTargetView(textView);
        badgeView.setText(count);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bus listener belongs to this view; a new view subscribes again in initView.
        mBusSubscription.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check is needed because mSubscription is set only after requestOrderCount has
        // run, which happens only if the user was online at some resume.
        if((mSubscription != null) && (!mSubscription.isUnsubscribed())){
            mSubscription.unsubscribe();
        }
    }
}
