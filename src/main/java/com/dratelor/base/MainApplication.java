/*
 * Keeps process-wide state for the app: a static instance, three shared status maps, an activity
 * stack, a foreground flag and a current notifier. onCreate builds that state, sets up the Baidu
 * map SDK with BD09LL coordinates, registers a push callback that turns push payloads into system
 * notifications, gives Http the context, and tracks the foreground flag through activity lifecycle
 * callbacks. Native events reach onJniNotify, which hands them to whichever notifier was last set
 * with setCurrentNotifyer. The static block sets the default SmartRefreshLayout header and footer,
 * and the header creator calls getInstance(), so no refresh layout may be built before onCreate
 * has run.
 */
package com.dratelor.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.activities.devicepages.LooDetailPage;
import com.tornero.idogpotty.activities.devicepages.RecShareActivity;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.DynamicTimeFormat;
import com.tornero.idogpotty.utils.NotificationUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;
import com.xiaowei.core.CoreApplication;

import java.util.HashMap;
import java.util.Stack;

public class MainApplication extends CoreApplication implements
        IHandlerLikeNotify {

    /**
     * Created in onCreate; the getters below return these same map objects, so a change made by
     * any caller is seen by all others.
     */
    private HashMap<String, String> statusHashMapString;
    private HashMap<String, Integer> statusHashMapInteger;
    private HashMap<String, Boolean> statusHashMapBoolean;

    /**
     * Null until onCreate assigns it; getInstance() returns whatever is here at the time of the
     * call.
     */
    private static MainApplication instance;
    /**
     * Target for onJniNotify; null until setCurrentNotifyer is called, and while null, native
     * events are logged and dropped.
     */
    private IHandlerLikeNotify currentNotifyer;

    /**
     * Filled only through push/pop below; nothing in this class adds to it on its own.
     */
    private Stack<BaseActivity> activityStack;
    /**
     * Set true by any activity's resume and false by any pause, so it reads false in the gap
     * between one activity pausing and the next resuming.
     */
    private boolean isForeground = false;  //判断Application当前是否处于前台

    public static MainApplication getInstance() {
        return instance;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public IHandlerLikeNotify getCurrentNotifyer() {
        return currentNotifyer;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes kept in secondary dex files can
        // load by the time onCreate runs.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("idogpotty", "MainApplication onCreate()");

        activityStack = new Stack<BaseActivity>();
        statusHashMapString = new HashMap<String, String>();
        statusHashMapInteger = new HashMap<String, Integer>();
        statusHashMapBoolean = new HashMap<String, Boolean>();
        currentNotifyer = null;
        // Assigned after the collections exist, so a caller that gets a non-null instance also
        // finds its maps and stack ready.
        instance = this;

        //在使用SDK各组间之前初始化context信息
        SDKInitializer.initialize(this);
        //设置使用的坐标类型
        SDKInitializer.setCoordType(CoordType.BD09LL);

        //推送通知监听
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
            // Routes on the payload's "type": "0" opens AlarmListPage, "1" LooDetailPage and "2"
            // RecShareActivity. Any other value, no type or no payload shows no notification. Each intent is wrapped in a
            // notification rather than started directly.
            @Override
            public void handleNotify(XGNotifaction xGNotifaction) {
                // The title is passed twice and the content once to
                // NotificationUtils.showNotification2 in each branch below; customContent holds
                // the JSON used for routing.
                String title = xGNotifaction.getTitle();
                String content = xGNotifaction.getContent();
                String customContent = xGNotifaction.getCustomContent();

                //使用阿里巴巴fastjson来进行Json解析
                JSONObject jsonObject = JSON.parseObject(customContent);
                // If the custom content does not parse into an object, there is nothing to route
                // on.
                if (jsonObject == null) {
                    return;
                }

                // fastjson's getString returns null for a missing key, so the comparisons below
                // are written as "0".equals(type) to stay free of null errors.
                String type = jsonObject.getString("type");
                String devNum = jsonObject.getString("device_mac");

                Log.d("idogpotty", "MainApplication devNum: " + devNum + " type: " + type);

                // A single Intent is filled by whichever branch matches; if no branch matches, it
                // is dropped.
                Intent intent = new Intent();
                if ("0".equals(type)) {
                    intent.setClass(MainApplication.this, AlarmListPage.class);
                    // NEW_TASK is required to start an activity from the Application context
                    // rather than an Activity; CLEAR_TOP reuses an existing instance of the target
                    // and removes the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Connection extras are fixed values: port "9101", user "admin", empty ip and
                    // password, one channel, and isApConnect false; only the device number comes
                    // from the payload.
                    intent.putExtra("devNum", jsonObject.getString("device_mac"));
                    intent.putExtra("ip", "");
                    intent.putExtra("port", "9101");
                    intent.putExtra("devUser", "admin");
                    intent.putExtra("devPwd", "");
                    intent.putExtra("devChannelCount", "1");
                    intent.putExtra("connectChannel", "1");
                    intent.putExtra("isApConnect", false);
                    NotificationUtils.showNotification2(MainApplication.this, title, title, content, intent);
                } else if ("1".equals(type)) {
                    intent.setClass(MainApplication.this, LooDetailPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    String surplus_aps_count = jsonObject.getString("surplus_aps_count");
                    // loo_rest holds the payload's surplus_aps_count as a String (null if absent),
                    // while loo_total is always the int 0.
                    intent.putExtra("loo_rest", surplus_aps_count);
                    intent.putExtra("loo_total", 0);
                    intent.putExtra("ip", "");
                    intent.putExtra("devName", "");
                    intent.putExtra("port", "9101");
                    // "devNum" is put again further down from device_mac; the later put replaces
                    // this one, though both come from the same key.
                    intent.putExtra("devNum", devNum);
                    intent.putExtra("devUser", "admin");
                    intent.putExtra("devPwd", "");
                    intent.putExtra("devChannelCount", "1");
                    intent.putExtra("connectChannel", "1");
                    intent.putExtra("isApConnect", false);
                    // Both image URLs come straight from the payload and are null when their keys
                    // are absent.
                    intent.putExtra("apic", jsonObject.getString("image_url"));
                    intent.putExtra("HDimage_url", jsonObject.getString("HDimage_url"));
                    intent.putExtra("devNum", jsonObject.getString("device_mac"));
                    intent.putExtra("isNeedAlert", false);
                    NotificationUtils.showNotification2(MainApplication.this, title, title, content, intent);
                } else if ("2".equals(type)) {
                    intent.setClass(MainApplication.this, RecShareActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    String token = jsonObject.getString("token");
                    // The device MAC goes in under both "device_mac" and "devNum", and the payload
                    // token goes in as "admin_token".
                    intent.putExtra("device_mac", devNum);
                    intent.putExtra("admin_token", token);
                    intent.putExtra("apic", jsonObject.getString("image_url"));
                    intent.putExtra("HDimage_url", jsonObject.getString("HDimage_url"));
                    intent.putExtra("devNum", jsonObject.getString("device_mac"));
                    intent.putExtra("isNeedAlert", false);
                    NotificationUtils.showNotification2(MainApplication.this, title, title, content, intent);
                }
            }
        });

        //在MainApplication中初始化Http
        Http.getInstance().setContext(this);

        // Only resume and pause do anything; they drive isForeground.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                isForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                isForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Events sent to the application itself are ignored; native events go through onJniNotify to
     * the current notifier instead.
     */
    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    public HashMap<String, String> getStatusHashMapString() {
        return statusHashMapString;
    }

    public HashMap<String, Integer> getStatusHashMapInteger() {
        return statusHashMapInteger;
    }

    public HashMap<String, Boolean> getStatusHashMapBoolean() {
        return statusHashMapBoolean;
    }

    /**
     * Replaces any earlier notifier; passing null makes onJniNotify log and drop events.
     */
    public void setCurrentNotifyer(IHandlerLikeNotify currentNotifyer) {
        this.currentNotifyer = currentNotifyer;
    }

    /**
     * Synchronized on the application, so concurrent native callbacks are delivered one at a time;
     * the notifier runs on the calling thread.
     */
    public synchronized void onJniNotify(int what, int arg1, int arg2,
                                         Object obj) {

        if (currentNotifyer != null) {
            currentNotifyer.onNotify(what, arg1, arg2, obj);
        } else {
            Log.e("TAG", "currentNotifyer is null!");
        }
    }

    public void push(BaseActivity activity) {
        activityStack.push(activity);
    }

    /**
     * Returns null instead of throwing when the stack is empty.
     */
    public BaseActivity pop() {
        if (!activityStack.isEmpty()) {
            return activityStack.pop();
        } else {
            return null;
        }
    }

    static {  //获取矢量图标
        // Runs when the class loads, which is before onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        //设置全局默认配置
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            @NonNull
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                // The creator runs only when a refresh layout is built, so getInstance() is
                // already set by then; the time text is size 12 and the title size 14.
                return new ClassicsHeader(context).setTimeFormat(new DynamicTimeFormat(MainApplication.getInstance().getString(R.string.srl_update))).setTextSizeTime(12).setTextSizeTitle(14);
            }
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            @NonNull
            public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout) {
                //指定为经典Footer
                ClassicsFooter classicsFooter = new ClassicsFooter(context);
                // The footer title uses the same size 12 as the header's time text.
                classicsFooter.setTextSizeTitle(12);
                return classicsFooter;
            }
        });
    }
}
