/*
 * Settings screen with a push-notification popup and a logout entry. The three push flags are read
 * from shared preferences in initSettings and kept in fields. Each toggle in onClick flips a
 * field, writes it back under the same key and refreshes the popup's switches. The popup is built
 * in showPushSetWindow, which also binds its rows to onClick, so the popup row cases can only fire
 * after it has been shown. Logout sends a server request, clears stored credentials and cache,
 * unregisters push and returns to the login page, while freeMe cancels that request if it is still
 * running.
 */
package com.tornero.idogpotty.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.login.LoginPage;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.SwitchButton;
import com.tornero.idogpotty.xgpush.XGPush;
import com.dratelor.base.BaseActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AppSettingPage extends BaseActivity implements View.OnClickListener {
    /**
     * Popup currently on screen, or null once dismissWindow has closed it; each showPushSetWindow
     * call replaces it with a new PopupWindow.
     */
    private PopupWindow window;
    /**
     * Rows and switches inside the popup; null until showPushSetWindow first inflates it, and
     * rebound to the new views on every later call.
     */
    private RelativeLayout pushMsgSet, pushSoundSet, pushVibrateSet, pushVoiceSet;
    private SwitchButton pushMainFlag, pushSoundFlag, pushVibrateFlag;
    /**
     * In-memory copies of the three stored flags; onClick toggles and persists them together, so
     * they stay equal to the stored values while this screen is open.
     */
    private boolean isPushMsgOn;
    private boolean isPushSoundOn;
    private boolean isPushVibrateOn;
    private LinearLayout set_push, set_logout;
    private ImageButton close;
    private LinearLayout container;
    /**
     * Subscription of the latest logout request, kept so freeMe can cancel it.
     */
    private Subscription mSubscription;

    @Override
    protected void initSettings() {
        // Each flag defaults to true when its key was never stored, so push, sound and vibration
        // start enabled.
        isPushMsgOn = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch", true);
        isPushSoundOn = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.sound", true);
        isPushVibrateOn = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.vibrate", true);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_settings);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.usercenter_set);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Used only as the anchor view for showing the popup.
        container = (LinearLayout) findViewById(R.id.content);
        set_push = (LinearLayout) findViewById(R.id.set_push);
        set_logout = (LinearLayout) findViewById(R.id.set_logout);
        set_push.setOnClickListener(this);
        set_logout.setOnClickListener(this);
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
        // Skips the call when no logout was started (null) or the request has already ended.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismissWindow();
                break;
            case R.id.set_push_msg:
                // The new value is stored first; push is then registered with the stored phone
                // number as the account, or unregistered.
                isPushMsgOn = !isPushMsgOn;
                PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch", isPushMsgOn);

                if (isPushMsgOn) {
                    XGPush.getInstance(this).registerPush(PreferenceUtil.getInstance().getShareData("user_tel"));
                } else {
                    XGPush.getInstance(this).unregisterPush();
                }

                // The sub-rows are re-enabled and their switches restored from the remembered
                // flags, then disabled and forced off below if push is now off. The stored sound
                // and vibrate values are left untouched, so turning push back on shows them again.
                pushSoundSet.setEnabled(true);
                pushVibrateSet.setEnabled(true);

                pushMainFlag.setChecked(isPushMsgOn);
                pushSoundFlag.setChecked(isPushSoundOn);
                pushVibrateFlag.setChecked(isPushVibrateOn);

                if (!isPushMsgOn) {
                    pushSoundSet.setEnabled(false);
                    pushVibrateSet.setEnabled(false);
                    pushSoundFlag.setChecked(false);
                    pushVibrateFlag.setChecked(false);
                }
                break;
            case R.id.set_push_sound:
                // Only this row's own flag flips; Android delivers no clicks to these rows while
                // they are disabled, which is the case whenever the master switch is off.
                isPushSoundOn = !isPushSoundOn;
                PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.sound", isPushSoundOn);
                pushSoundFlag.setChecked(isPushSoundOn);
                break;
            case R.id.set_push_vibrate:
                isPushVibrateOn = !isPushVibrateOn;
                PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.vibrate", isPushVibrateOn);
                pushVibrateFlag.setChecked(isPushVibrateOn);
                break;
            case R.id.set_push:
                showPushSetWindow();
                break;
            case R.id.set_logout:
                // logout() must run before user_token is cleared below, because it reads the token
                // into the request body; the local cleanup does not wait for the server reply.
                logout();
                PreferenceUtil.getInstance().putShareData("password", "");
                PreferenceUtil.getInstance().putShareData("user_token", "");
                PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);
                // The push switch is reset to on, so the next login starts with push enabled,
                // matching the default in initSettings.
                PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch", true);
                ACache.get(this).clear();
                XGPush.getInstance(this).unregisterPush();

                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
                // Finishing keeps back navigation from the login page from returning to this
                // screen.
                finish();
                break;
        }
    }

    private void logout() {
        // The phone number falls back to an empty string when it was never stored. The request is
        // posted on a new thread and its reply is delivered on the main thread.
        String loginName = PreferenceUtil.getInstance().getShareData("user_tel", "");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("telephone", loginName);
        mSubscription = Http.getInstance().getNormalService()
                .logout(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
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
                        JSONObject jsonObject = JSON.parseObject(s);
                        if (jsonObject.getString("code").equals("01")) {
                        }
                    }
                });
    }

    private void showPushSetWindow() {

        // Inflated without a parent, so the MATCH_PARENT sizes given to the PopupWindow fill the
        // screen.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_set_push, null);
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setAnimationStyle(android.R.style.Animation_Dialog);
        // 允许点击外部消失
        window.setOutsideTouchable(true);
        // 获得焦点
        window.setFocusable(true);

        window.showAtLocation(container, Gravity.CENTER, 0, 0);

        // Views are looked up after showing, and every row, including the close button, routes to
        // this activity's onClick.
        close = (ImageButton) view.findViewById(R.id.close);
        pushMsgSet = (RelativeLayout) view.findViewById(R.id.set_push_msg);
        pushSoundSet = (RelativeLayout) view.findViewById(R.id.set_push_sound);
        pushVibrateSet = (RelativeLayout) view.findViewById(R.id.set_push_vibrate);
        pushVoiceSet = (RelativeLayout) view.findViewById(R.id.set_push_voice);

        pushMainFlag = (SwitchButton) view.findViewById(R.id.set_push_main_flag);
        pushSoundFlag = (SwitchButton) view.findViewById(R.id.set_push_sound_flag);
        pushVibrateFlag = (SwitchButton) view.findViewById(R.id.set_push_vibrate_flag);

        close.setOnClickListener(this);
        pushMsgSet.setOnClickListener(this);
        pushSoundSet.setOnClickListener(this);
        pushVibrateSet.setOnClickListener(this);
        pushVoiceSet.setOnClickListener(this);

        // Same state rules as the set_push_msg case in onClick: with push off, the sub-rows are
        // disabled and their switches shown off, while their stored flags keep their values.
        if (!isPushMsgOn) {
            pushSoundSet.setEnabled(false);
            pushVibrateSet.setEnabled(false);
        }

        pushMainFlag.setChecked(isPushMsgOn);
        pushSoundFlag.setChecked(isPushSoundOn);
        pushVibrateFlag.setChecked(isPushVibrateOn);

        if (!isPushMsgOn) {
            pushSoundFlag.setChecked(false);
            pushVibrateFlag.setChecked(false);
        }
    }

    private void dismissWindow() {
        // The null check makes repeated close clicks harmless, and clearing the field drops the
        // dismissed popup.
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar back arrow closes this screen directly.
        finish();
        return super.onSupportNavigateUp();
    }
}
