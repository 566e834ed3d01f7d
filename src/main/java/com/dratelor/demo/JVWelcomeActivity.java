/*
 * Splash screen that loads the native libraries, creates storage folders, sets up the image
 * loader, SDK and crash handler, shows the app version, and then opens the main page after 2.5
 * seconds or on the first touch. The static block runs when the class loads, so the libraries are
 * in place before any native call in initSettings. The same OpenRunnable instance is posted from
 * initUi and cancelled through tvVersion wherever another path takes over. When the launching
 * intent carries a device number, onResume routes straight to an alarm list, paper detail or share
 * page according to its type and finishes instead.
 */
package com.dratelor.demo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.devicepages.AlarmDialogPage;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.activities.devicepages.LooDetailPage;
import com.tornero.idogpotty.activities.devicepages.RecShareActivity;
import com.tornero.idogpotty.utils.CrashHandler;
import com.dratelor.AppConsts;
import com.dratelor.JniUtil;
import com.dratelor.Utils.ResourcesUnusualUtil;
import com.dratelor.base.BaseActivity;
import com.dratelor.server.AccountServiceImpl;
import com.dratelor.server.utils.DnsXmlUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.xiaowei.core.utils.SimpleLog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面，加载资源
 *
 */
public class JVWelcomeActivity extends BaseActivity {
	
	static{
    	// Libraries load in the listed order; the C++ runtime libraries come first so the later
    	// libraries that link against them can resolve their symbols.
    	System.loadLibrary("gnustl_shared");  
        System.loadLibrary("stlport_shared");  
        System.loadLibrary("tools");
        System.loadLibrary("nplayer");
        System.loadLibrary("alu");
        System.loadLibrary("play");
        
    }
	
    /**
     * Besides showing the version, this view serves as the handler for posting and cancelling the
     * delayed open.
     */
    private TextView tvVersion;

    /**
     * Holds the exact runnable instance that was posted, so removeCallbacks can cancel that same
     * instance.
     */
    private OpenRunnable mOpenRunnable;

    @Override
    protected void initSettings() {

        // The folders are created up front so later log, capture, video, download and alarm writes
        // have somewhere to go.
        JniUtil.createDirectory(AppConsts.LOG_PATH);

        JniUtil.createDirectory(AppConsts.CAPTURE_PATH);

        JniUtil.createDirectory(AppConsts.VIDEO_PATH);

        JniUtil.createDirectory(AppConsts.DOWNLOAD_PATH);

        JniUtil.createDirectory(AppConsts.ALARM_PATH);

        // The ImageLoader singleton must be initialized before any screen asks it to display an
        // image.
        initImageLoader(this);

        SimpleLog.enableFile(false);

        ResourcesUnusualUtil.register(this);
    }

    /**
     * Before the account service starts, the local DNS data is checked. When DnsXmlUtils reports
     * that it needs updating, the cached data is reset and then a fresh file is downloaded.
     */
    private void initAccount() {

        if (DnsXmlUtils.isUpdateLocalDnsFile()) {
            DnsXmlUtils.resetDnsData();
            DnsXmlUtils.downloadDnsFile();
        }
        // The singleton is initialized first and only then given this activity as its context.
        AccountServiceImpl.getInstance().init();

        AccountServiceImpl.getInstance().setContext(this);
    }

    @Override
    protected void initUi() {
        // The fullscreen flag is set before the layout is inflated.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        try {
			// The SDK logs into the folder created in initSettings. An IOException is only
			// printed, so the splash carries on even if initialization fails.
			JniUtil.initSDK(getApplication(), AppConsts.LOG_PATH, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The crash handler is installed after the SDK has started.
        CrashHandler.getInstance().init(this);//异常捕获日志保存
        tvVersion = (TextView) findViewById(R.id.tv_version);

        try {
            // Produces text such as "Ver 1.2.0". If the package cannot be found, the view keeps
            // its layout text.
            String versionName = "Ver "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The 2500 ms timer is the default path to the main page. The reference is kept so a touch
        // or a notification route can cancel it and the main page is not opened a second time.
        tvVersion.postDelayed(mOpenRunnable = new OpenRunnable(), 2500);
    }

    private class OpenRunnable implements Runnable {

        @Override
        public void run() {
            openNextPage();
        }
    }

    @Override
    public void onNotify(int mainAction, int subAction, int param, Object object) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    protected void saveSettings() {
    	

    }

    @Override
    protected void freeMe() {

    }
    
    /**
     * 接收消息通知
     * 
     * @Title: onXGPushNotification
     */
    private void onXGPushNotification() {
        // 获取标签、内容、自定义内容
        XGPushClickedResult clickedResult = XGPushManager.onActivityStarted(this);
        if (null != clickedResult) {
        	// A clicked notification replaces the timed open, so the timer is cancelled first.
        	tvVersion.removeCallbacks(mOpenRunnable);
            String customContent = clickedResult.getCustomContent();
            if (null != customContent && customContent.length() != 0) {
                try {
                    JSONObject obj = new JSONObject(customContent);
                    // Both values default to empty strings when their key is missing or null in
                    // the JSON.
                    String apic = "";
                    String devNum = "";
                    if (!obj.isNull("image_url"))
                    	apic = obj.getString("image_url");
                    // The if guards only the devNum assignment. The AlarmDialogPage intent below
                    // is built and started whenever the custom content parses as JSON.
                    if (!obj.isNull("device_mac"))
                    	devNum = obj.getString("device_mac");
                    	Intent intent = new Intent(JVWelcomeActivity.this,
                                AlarmDialogPage.class);
                        clickedResult.parseIntent(intent);
                        // NEW_TASK is set, and SINGLE_TOP lets an alarm page already on top be
                        // reused.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("apic", apic);
                        intent.putExtra("ip", "");
                        // The connection extras are fixed literals (empty ip and password, port
                        // "9101", user "admin", one channel); only apic and devNum come from the
                        // payload.
                        intent.putExtra("port", "9101");
                        intent.putExtra("devNum", devNum);
                        intent.putExtra("devUser", "admin");
                        intent.putExtra("devPwd", "");
                        intent.putExtra("devChannelCount", "1");
                        intent.putExtra("connectChannel", "1");
                        intent.putExtra("isApConnect", false);
                        intent.putExtra("isNeedAlert", false);
                        startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The splash closes only when it is not the root of its task.
            if (!isTaskRoot()) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //处理点击消息通知
        String HDimage_url = getIntent().getStringExtra("HDimage_url");
        String apic = getIntent().getStringExtra("apic");
        String devNum = getIntent().getStringExtra("devNum");
        boolean isNeedAlert = getIntent().getBooleanExtra("isNeedAlert", false);
        String type = getIntent().getStringExtra("type");
        Log.d("idogpotty","JVWelcomeActivity devNum: "+devNum + " type: "+type);
        // Routing happens only when a device number was passed in; without one, the normal timed
        // splash flow continues.
        if(!TextUtils.isEmpty(devNum)) {

            // Type "0" opens the alarm list, "1" the paper detail and "2" the share confirmation.
            // Any other type starts nothing but still cancels the timer and finishes below.
            if(type.equals("0")) {
                //报警消息
                // 跳转报警列表页
                Intent alarmIntent = new Intent(JVWelcomeActivity.this, AlarmListPage.class);
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                alarmIntent.putExtra("ip", "");
                alarmIntent.putExtra("port", "9101");
                alarmIntent.putExtra("devNum", devNum);
                alarmIntent.putExtra("devUser", "admin");
                alarmIntent.putExtra("devPwd", "");
                alarmIntent.putExtra("devChannelCount", "1");
                alarmIntent.putExtra("connectChannel", "1");
                alarmIntent.putExtra("isApConnect", false);
                JVWelcomeActivity.this.startActivity(alarmIntent);
            }else if(type.equals("1")){
                //厕纸不足消息
                final Intent intent = new Intent(JVWelcomeActivity.this, LooDetailPage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The remaining count is forwarded unchanged as a string under loo_rest, while
                // loo_total is always 0.
                String surplus_aps_count = getIntent().getStringExtra("surplus_aps_count");
                intent.putExtra("loo_rest", surplus_aps_count);
                intent.putExtra("loo_total", 0);
                intent.putExtra("ip", "");
                intent.putExtra("devName", "");
                intent.putExtra("port", "9101");
                intent.putExtra("devNum", devNum);
                intent.putExtra("devUser", "admin");
                intent.putExtra("devPwd", "");
                intent.putExtra("devChannelCount", "1");
                intent.putExtra("connectChannel", "1");
                intent.putExtra("isApConnect", false);
                JVWelcomeActivity.this.startActivity(intent);
            }else if(type.equals("2")){
                // 跳转分享确认页
                Intent shareIntent = new Intent(JVWelcomeActivity.this, RecShareActivity.class);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The pushed token is passed as admin_token together with devNum as device_mac.
                String token = getIntent().getStringExtra("token");
                shareIntent.putExtra("device_mac", devNum);
                shareIntent.putExtra("admin_token", token);
                JVWelcomeActivity.this.startActivity(shareIntent);
            }
            // Once a route has been taken, the pending open is cancelled and the splash finishes,
            // so the main page does not also appear.
            tvVersion.removeCallbacks(mOpenRunnable);
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down skips the rest of the wait: the timer is cancelled and the main
                // page opens at once.
                tvVersion.removeCallbacks(mOpenRunnable);
                openNextPage();
                break;
        }
        // The superclass result is returned whether or not the touch opened the page.
        return super.onTouchEvent(event);
    }

    private void openNextPage() {
        Intent intent = new Intent();

        intent.setClass(JVWelcomeActivity.this, MainPage.class);
        // SINGLE_TOP reuses a MainPage already at the top of the stack instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The custom transition has to be set right after startActivity to apply to this switch.
        overridePendingTransition(R.anim.mainpage_anim_in, R.anim.mainpage_anim_out);
        // Finishing removes the splash, so Back from the main page does not return here.
        finish();
    }

    public static void initImageLoader(Context context)
    {
        // The cache folder lives under the app's own folder on external storage.
        String CACHE_PATH = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
                + "/cache/";
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, CACHE_PATH);
        Log.d("cacheDir", cacheDir.getPath());
        // The loader uses 3 threads at priority NORM_PRIORITY - 2 (5 - 2 = 3) and a 12 MB LRU
        // memory cache. Disc cache file names are MD5 hashes. LIFO order loads the most recently
        // requested images first. Downloads use a 5000 ms connect timeout and a 30000 ms read
        // timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(12 * 1024 * 1024))
                .memoryCacheSize(10 * 1024 * 1024)
                .discCacheSize(32 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .discCacheFileCount(100) //缓存的文件数量
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();
        // All later ImageLoader.getInstance() calls in the app use this configuration.
        ImageLoader.getInstance().init(config);
    }
}
