/*
 * Home screen with four tab fragments under a bottom navigation bar, plus a location lookup and
 * push registration. A tab selection goes through onNavigationItemSelected to showFragment, which
 * creates each fragment on first use, hides the others and records position. That position is
 * saved and replayed when the activity is recreated. initUi starts a location client whose
 * listener tags push with the province and then stops the client. onResume re-registers push when
 * the stored flags allow it, and the back key must be pressed twice within two seconds to leave.
 */
package com.tornero.idogpotty.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.fragments.MainCartPage;
import com.tornero.idogpotty.fragments.MainDevicePage;
import com.tornero.idogpotty.fragments.MainMePage;
import com.tornero.idogpotty.fragments.MainStorePage;
import com.tornero.idogpotty.utils.NotificationsUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.BottomNavigationViewEx;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.xgpush.XGPush;
import com.dratelor.Utils.ResourcesUnusualUtil;
import com.dratelor.base.BaseActivity;

public class MainPage extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Bundle key for the selected tab index.
     */
    private static final String POSITION = "position";

    /**
     * Tab indexes passed to showFragment and stored in position; onNavigationItemSelected maps
     * menu item ids to them.
     */
    private static final int FRAGMENT_ONE = 0;
    private static final int FRAGMENT_TWO = 1;
    private static final int FRAGMENT_THREE = 2;
    private static final int FRAGMENT_FOUR = 3;

    private BottomNavigationViewEx mBottomNavigationView;
    /**
     * Each fragment field stays null until its tab is first shown; hideFragment and showFragment
     * take null to mean the fragment was never added.
     */
    private MainDevicePage mDevicePage;
    private MainStorePage mStorePage;
    private MainCartPage mCartPage;
    private MainMePage mMePage;
    /**
     * Index of the tab last passed to showFragment; its default of 0 matches the device page that
     * initUi adds.
     */
    private int position;
    private LocationClient mLocClient;
    private MyLocationListenner myListener;

    @Override
    protected void initSettings() {
    }

    @Override
    protected void initUi() {
        Log.d("idogpotty", "MainPage onCreate()");
        setContentView(R.layout.page_main);

        // The device tab is added directly rather than through showFragment, so position keeps its
        // default 0, which is FRAGMENT_ONE.
        getSupportFragmentManager().beginTransaction().add(R.id.content, mDevicePage = MainDevicePage.newInstance()).commit();

        // The listener stops the client after its first non-null fix, so the repeat interval only
        // matters until a location arrives. Address lookup is enabled because the listener reads
        // the province.
        mLocClient = new LocationClient(this);
        myListener = new MyLocationListenner();
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true);// 打开gps

        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(3000); // 设置发起定位请求的间隔时间为3000ms

        mLocClient.setLocOption(option);
        mLocClient.start();

        mBottomNavigationView = (BottomNavigationViewEx) findViewById(R.id.bottomNavigation);
        mBottomNavigationView.setIconSize(22, 22);
        mBottomNavigationView.setTypeface(Typeface.createFromAsset(getAssets(), "msyh.ttf"));

        // The listener is set before the intent check below, so setSelectedItemId there runs
        // onNavigationItemSelected and shows that tab.
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);
        mBottomNavigationView.enableAnimation(false);
        mBottomNavigationView.enableShiftingMode(false);
        mBottomNavigationView.enableItemShiftingMode(false);

        Intent intent = getIntent();
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals("action_setUp_SelectedItemId")) {
                    // Callers that start this page with this action land on the menu item at index
                    // 1 instead of the device tab.
                    mBottomNavigationView.setSelectedItemId(mBottomNavigationView.getMenu().getItem(1).getItemId());
                }
            }
        }
        openNotification();
    }

    private void openNotification() {
        // The notification check and settings prompt only run on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d("idogpotty", "Notification: " + NotificationsUtils.isNotificationEnabled(this));

            if (!NotificationsUtils.isNotificationEnabled(this)) {
                CustomDialog dialog = new CustomDialog(this)
                        .setContentText(getString(R.string.notification_hint))
                        .setConfirmText(R.string.sure)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog customDialog) {
                                // Confirming opens this app's details page in system settings as a
                                // new task, where the user can turn notifications on.
                                Intent localIntent = new Intent();
                                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= 9) {
                                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    localIntent.setData(Uri.fromParts("package", MainPage.this.getPackageName(), null));
                                } else if (Build.VERSION.SDK_INT <= 8) {
                                    localIntent.setAction(Intent.ACTION_VIEW);
                                    localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    localIntent.putExtra("com.android.settings.ApplicationPkgName", MainPage.this.getPackageName());
                                }
                                startActivity(localIntent);
                            }
                        })
                        .setCancelText(R.string.cancel);
                dialog.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible tab so the same tab is shown after recreation. The tab fragments are not
        // restored (initUi and showFragment make them anew), else the old ones would stay visible underneath.
        outState.remove("android:support:fragments");
        outState.putInt(POSITION, position);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs before super so the saved tab is shown. Because fragments were stripped from the
        // saved state, showFragment hides the device page that initUi added and creates the saved
        // tab anew. Example: saved position 2 hides the device page and adds a new MainCartPage.
        showFragment(savedInstanceState.getInt(POSITION));
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returns true for every id, so the item is marked selected even when an unmatched id
        // falls to default and changes nothing.
        switch (item.getItemId()) {
            case R.id.navigation_device:
                showFragment(FRAGMENT_ONE);
                break;
            case R.id.navigation_store:
                showFragment(FRAGMENT_TWO);
                break;
            case R.id.navigation_cart:
                showFragment(FRAGMENT_THREE);
                break;
            case R.id.navigation_me:
                showFragment(FRAGMENT_FOUR);
                break;
            default:
                break;
        }
        return true;
    }

    private void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // All created tabs are hidden in the same transaction that shows or adds the chosen one.
        // For indexes 0 to 3 only that tab is visible after commit, while any other index hides
        // every tab but still sets position.
        hideFragment(ft);

        position = index;
        switch (index) {
            case FRAGMENT_ONE:
                // The first visit creates and adds the fragment; later visits only show the
                // existing instance, so its state is kept.
                if (mDevicePage == null) {
                    mDevicePage = MainDevicePage.newInstance();
                    ft.add(R.id.content, mDevicePage);
                } else {
                    ft.show(mDevicePage);
                }
                break;
            case FRAGMENT_TWO:
                if (mStorePage == null) {
                    mStorePage = MainStorePage.newInstance();
                    ft.add(R.id.content, mStorePage);
                } else {
                    ft.show(mStorePage);
                }
                break;
            case FRAGMENT_THREE:
                if (mCartPage == null) {
                    mCartPage = MainCartPage.newInstance();
                    ft.add(R.id.content, mCartPage);
                } else {
                    ft.show(mCartPage);
                }
                break;
            case FRAGMENT_FOUR:
                if (mMePage == null) {
                    mMePage = MainMePage.newInstance();
                    ft.add(R.id.content, mMePage);
                } else {
                    ft.show(mMePage);
                }
                break;
            default:
                break;
        }
        ft.commit();
    }

    private void hideFragment(FragmentTransaction ft) {
        // Only created fragments are hidden, because null ones were never added to the
        // transaction's manager.
        if (mStorePage != null) {
            ft.hide(mStorePage);
        }
        if (mDevicePage != null) {
            ft.hide(mDevicePage);
        }
        if (mCartPage != null) {
            ft.hide(mCartPage);
        }
        if (mMePage != null) {
            ft.hide(mMePage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResourcesUnusualUtil.register(this);
        // Registration repeats on every resume, using the stored phone number as the account, while
        // logged in with push switched on (the settings page and logout turn it off).
        if (PreferenceUtil.getInstance().getBooleanShareData("isAccountOnline")
                && PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch", true)) {
            XGPush.getInstance(this).registerPush(PreferenceUtil.getInstance().getShareData("user_tel"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates in case no fix arrived before the page closed; the listener may
        // already have done the same.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(myListener);
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means there has been none yet.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: with exitTime 0, a press at t=10000 ms shows the hint and sets exitTime to
            // 10000. A press at 11500 gives a difference of 1500, which is not over 2000, so the
            // page finishes. A press at 12500 would instead show the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {

                Toast.makeText(
                        getApplicationContext(),
                        getText(R.string.press_again_exit), Toast.LENGTH_SHORT)
                        .show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back-key presses are always consumed here, so super never receives them.
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Receives fixes from mLocClient on each scan until it stops the client.
     */
    private class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            if (location != null) {
                // The province becomes a push tag, and updates then stop, so the tag is set from
                // the first non-null fix after each creation of this page.
                XGPush.getInstance(MainPage.this).setTag(location.getProvince());
                mLocClient.stop();
                mLocClient.unRegisterLocationListener(myListener);
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
