/*
 * Searches the local network for devices, shows a spinning radar and a 60-second countdown, then
 * lets the user pick one found device and registers it with the server. A search starts from
 * onResume or the retry button, but when an SSID was passed in the intent it starts only if the
 * phone's current Wi-Fi matches it. Notifications reaching onNotify add device IDs to
 * broadStrList. One carrying timeout 1 posts message 1, whose handler shows a single-choice dialog
 * of the deduplicated IDs. Confirming calls addDev, which posts the ID with the stored user token;
 * a "05" reply chains to bindingCode, which reuses ystid and the same progress indicator.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.SoundPlayer;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;
import com.xiaowei.core.rx.RxBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 添加设备-搜索设备
 */
public class DevSearchPage extends BaseActivity implements View.OnClickListener {

    /**
     * SSID the device was configured on, read from the "ssid" extra; when it is null or empty,
     * startSearch skips the network check.
     */
    private String configuredSSID;
    private ImageButton retry;
    private ImageView rader;
    private TextView time;
    /**
     * Its start and end listeners swap the countdown text and the retry button, so the visible
     * controls follow the animation state.
     */
    private ObjectAnimator rotate;

    private static final int SEARCH_DURATION = 4000;
    /**
     * This is a repeat count, not a total: the spin plays 16 times at 4000 ms, 64 seconds in all,
     * so the 60-second countdown normally ends the search first through onSearchEnd.
     */
    private static final int SEARCH_REACPEAT_COUNT = 15;

    /**
     * Device IDs gathered during the current search; it is cleared at each search start and may
     * hold duplicates until the chooser removes them.
     */
    private ArrayList<String> broadStrList = new ArrayList<>();
    private CountDownTimer mCountDownTimer;
    private AlertDialog devChooseDialog;
    private SoundPlayer mSoundPlayer;
    private Subscription mSubscription;
    /**
     * ID picked in the chooser; bindingCode sends it, so it must be set before a bind request.
     */
    private String ystid;
    /**
     * Set when the add reply asks for binding, so addDev's onCompleted leaves the progress
     * indicator for bindingCode's callbacks to dismiss.
     */
    private boolean isNeedBind;


    @Override
    protected void initSettings() {
        this.configuredSSID = getIntent().getStringExtra("ssid");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_dev_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        retry = (ImageButton) findViewById(R.id.retry);
        rader = (ImageView) findViewById(R.id.rader);
        time = (TextView) findViewById(R.id.time);
        retry.setOnClickListener(this);


        rotate = ObjectAnimator.ofFloat(rader, "rotation", 0F, 359F).setDuration(SEARCH_DURATION);
        // 动画重复的次数:ValueAnimator.INFINITE表示无限次
        rotate.setRepeatCount(SEARCH_REACPEAT_COUNT);
        // Linear interpolation keeps the spin speed constant through each 4-second run.
        rotate.setInterpolator(new LinearInterpolator());
        // RESTART jumps back to 0 degrees on each repeat instead of reversing direction.
        rotate.setRepeatMode(ValueAnimator.RESTART);
        rotate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // An invisible retry button takes no clicks, so a second search cannot be started
                // from it mid-run.
                retry.setVisibility(View.INVISIBLE);
                time.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //结束
                retry.setVisibility(View.VISIBLE);
                time.setVisibility(View.INVISIBLE);

                // onSearchEnd and freeMe both call rotate.end(), which fires this listener, so the
                // search sound stops on each path that ends the spin.
                if (mSoundPlayer != null) {
                    mSoundPlayer.stopAudio();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                startSearch();
                break;
        }
    }

    /**
     * Returns false when no current SSID is reported; otherwise compares it with configuredSSID.
     */
    private boolean isConfiguredWifi() {
        String curSSID = NetWorkUtils.getInstance().getSSID(this);
        boolean equals = false;
        if (curSSID != null) {
            // Quotes are removed before comparing, so a reported "\"Home\"" matches a configured
            // Home.
            curSSID = curSSID.replace("\"", "");
            equals = curSSID.equals(configuredSSID);
        }
        return equals;
    }

    private void startSearch() {
        // No SSID was passed, so there is nothing to match and the search starts directly.
        if (TextUtils.isEmpty(this.configuredSSID)) {
            search();
        } else {
            if (isConfiguredWifi()) {
                search();
            } else {
                // Otherwise the search is withheld and a dialog names the SSID to join; its button
                // opens the system Wi-Fi settings, and coming back runs startSearch again through
                // onResume.
                String s = "手机与设备未连接同一热点,请将手机连接热点";
                String content = s + this.configuredSSID;
                SpannableString str = new SpannableString(content);
                // The span starts where the fixed message ends, so only the appended SSID takes
                // the accent colour; with SSID "Home", only those four characters are coloured.
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), s.length(), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                new CustomDialog(this).setContentText(str).setDialogCancelable(true).setConfirmText("去设置").setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                }).show();
            }
        }
    }

    /**
     * Clearing first keeps IDs from an earlier search out of this chooser; the LAN search, spin,
     * countdown and search sound then start together.
     */
    private void search() {
        broadStrList.clear();
        JniUtil.searchLanDev();
        rotate.start();
        showTime();
        mSoundPlayer = SoundPlayer.getInstance(this);
        mSoundPlayer.playSearchSound();
    }

    /**
     * Common stop point for the countdown's finish, both chooser buttons and the empty-result
     * case; nulling the timer after cancelling it means a later call does not cancel a stale
     * timer.
     */
    private void onSearchEnd() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        rotate.end();
        time.setVisibility(View.INVISIBLE);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Searching...time
     */
    private void showTime() {
        time.setVisibility(View.VISIBLE);
        retry.setVisibility(View.INVISIBLE);
        // A countdown of an earlier search is stopped, so its end cannot end this search.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // 60000 ms with 1000 ms ticks: the label shows whole seconds left by integer division, so
        // 59999 ms prints "59s", and onFinish ends the search.
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                time.setText(String.format(Locale.getDefault(), "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                onSearchEnd();
            }
        }.start();
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        Log.e("TAG", "onNotify:" + "what=" + what + ";arg1=" + arg1 + ";arg2=" + arg2 + ";obj=" + obj);
        try {
            // A missing key or unparsable text throws and is caught below, so that notification
            // adds nothing and sends no message.
            JSONObject broadJson = new JSONObject(obj.toString());
            // The ID joins gid and no as text, so gid "AB" and no 12 give "AB12"; the value "0" is
            // not stored.
            String ystNum = broadJson.getString("gid") + broadJson.getInt("no");

            String s = ystNum + "-ip=" + broadJson.getString("ip") + "-port="
                    + broadJson.getInt("port") + "-count=" + broadJson.getInt("count");
            int timeout = broadJson.getInt("timeout");
            if (!"0".equals(ystNum)) {
                broadStrList.add(ystNum);
            }
            // A timeout of 1 marks the result set as complete and hands it to onHandler as message
            // 1.
            if (1 == timeout) {
                handler.sendMessage(handler.obtainMessage(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        // Only message 1 is handled; onNotify sends it when a notification reports timeout 1.
        switch (what) {
            case 1:
                final ListView broadListView = new ListView(this);
                broadListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Passing the list through a HashSet removes IDs repeated across notifications,
                // but the new order follows the set, not arrival order.
                HashSet<String> hSet = new HashSet<>(broadStrList);
                broadStrList.clear();
                broadStrList.addAll(hSet);
                // This display prefix is stripped again by length when OK is pressed, so both
                // places must use the same text. The chooser keeps its own list, so a later
                // search or end message does not change the rows OK reads.
                final ArrayList<String> chooserList = new ArrayList<>();
                for (int i = 0; i < broadStrList.size(); i++) {
                    String s = "I-Dogpotty-" + broadStrList.get(i);
                    chooserList.add(s);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, android.R.layout.simple_list_item_single_choice,
                        chooserList);
                broadListView.setAdapter(adapter);
                // Item 0 is checked up front so OK reads a valid position even if the user taps
                // nothing.
                if (broadStrList.size() > 0) {
                    broadListView.setItemChecked(0, true);
                    // A chooser still open from an earlier timeout is dismissed so that only one
                    // is shown.
                    if (devChooseDialog != null) {
                        devChooseDialog.dismiss();
                        devChooseDialog = null;
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    // Not cancelable, so the dialog closes only through OK or Cancel, and both
                    // call onSearchEnd.
                    dialog.setTitle(R.string.page_dev_chose).setCancelable(false).setView(broadListView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onSearchEnd();
                                    // The chosen ID is kept in ystid because bindingCode sends it
                                    // if the add reply asks for binding.
                                    ystid = chooserList.get(broadListView.getCheckedItemPosition()).substring("I-Dogpotty-".length());
                                    addDev(ystid);
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onSearchEnd();
                        }
                    });
                    // If showing fails, the exception is only logged and devChooseDialog keeps its
                    // null value.
                    try {
                        devChooseDialog = dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // No IDs were found, so the search stops and a short toast reports it.
                    onSearchEnd();
                    ToastUtil.showShortToast(this, R.string.page_dev_none);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here, and resuming in onResume, keeps the search sound in step with the page's
        // visibility.
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A search starts on every resume, including the first start and each return from the
        // Wi-Fi settings screen.
        this.startSearch();
        if (mSoundPlayer != null) {
            mSoundPlayer.resumeAudio();
        }
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {
        // Ends the spin, unsubscribes any add or bind request still running, and releases the
        // sound player.
        rotate.end();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The page closes before the default up handling runs.
        finish();

        return super.onSupportNavigateUp();
    }


    /**
     * 添加设备
     */
    private void addDev(String guid) {
        // The request's callbacks dismiss this progress indicator, or bindingCode's callbacks do
        // when binding follows.
        showProgress(getResources().getString(R.string.loading), true);
        // Reset on each add so a flag from an earlier reply cannot keep the progress indicator
        // open.
        isNeedBind = false;
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", guid);
        jsonObject.put("isshare", "0");
        // The JSON body carries the token, the chosen ID as "mac", and "isshare" set to "0"; the
        // request runs on a new thread and its callbacks run on the main thread.
        mSubscription = Http.getInstance().getNormalService().addDev(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        if (!isNeedBind) {
                            dismissProgress();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                    }

                    @Override
                    public void onNext(String jsonString) {
                        com.alibaba.fastjson.JSONObject json = JSON.parseObject(jsonString);
                        String code = json.getString("code");
                        // Reply codes: "01" closes the page and posts a device-list refresh; "03"
                        // posts a token-expired event; "05" chains to bindingCode; any other code
                        // shows the server's message.
                        if (code.equals("01")) {
                            ToastUtil.showShortToast(DevSearchPage.this, R.string.add_dev_lan_success);
                            finish();
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                        } else if (code.equals("03")) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else if (code.equals("05")) {
                            // Set before bindingCode starts, because this request's onCompleted
                            // runs after onNext and reads it to keep the progress indicator open.
                            isNeedBind = true;
                            bindingCode("10000000000");
                        } else {
                            ToastUtil.showLongToastByString(DevSearchPage.this, json.getString("message"));
                        }
                    }
                });
    }

    private void bindingCodeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        final EditText et = (EditText) view.findViewById(R.id.et);
        et.setHint(R.string.pet_store_id);
        CustomDialog alert = new CustomDialog(this)
                .setCustomView(view)
                .setCancelText(android.R.string.cancel)
                .setConfirmText(android.R.string.ok)
                .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        if (TextUtils.isEmpty(et.getText().toString().trim())) {
                            ToastUtil.showShortToast(DevSearchPage.this, R.string.pet_store_id);
                        } else {
                            bindingCode(et.getText().toString());
                        }
                    }
                });
        alert.show();
        final Window window = alert.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    /**
     * Sends ystid with the given code and replaces mSubscription, so freeMe unsubscribes this bind
     * request instead of the add request. It handles the same reply codes as addDev except "05",
     * and dismisses the progress indicator on completion or error.
     */
    private void bindingCode(String recommendCode) {
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        jsonObject.put("mac", ystid);
        jsonObject.put("recommendCode", recommendCode);
        mSubscription = Http.getInstance().getNormalService().devBindingCode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();

                    }

                    @Override
                    public void onNext(String jsonString) {
                        com.alibaba.fastjson.JSONObject json = JSON.parseObject(jsonString);
                        String code = json.getString("code");
                        if (code.equals("01")) {
                            ToastUtil.showShortToast(DevSearchPage.this, R.string.add_dev_lan_success);
                            finish();
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_DEVICE_LIST_REFRESH));
                        } else if (code.equals("03")) {
                            RxBus.getInstance().post(new DataBeanEvent(DataBeanEvent.TYPE_TOKEN_EXPIRED));
                        } else {
                            ToastUtil.showLongToastByString(DevSearchPage.this, json.getString("message"));
                        }

                    }
                });
    }
}
