/*
 * Shows an alarm pop-up built from intent extras alone, with no device connection. initSettings
 * reads the picture name, HD image URL, device number and isNeedAlert, and it prepares the sound
 * and the vibrator. initUi then labels the dialog, schedules the alert and loads the picture over
 * HTTP with Glide. When the page receives a new intent, onNewIntent swaps in the new values and
 * reloads the picture without replaying the alert. Open passes a scaled copy of the shown picture
 * and the HD URL to AlarmDetailPage, while ignore and back just close the page with a fade.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.dratelor.base.BaseActivity;

/**
 * Description: 报警页面
 */

public class AlarmDialogPage extends BaseActivity {

    private TextView alarm_device;
    private ImageView iv_alarm_image;
    private Button ignore, open;
    private SoundPool mSoundPool;
    private Vibrator vibrator;
    private int soundID;
    /**
     * Comes from the intent and defaults to false, so a push without it shows the dialog silently.
     */
    private boolean isNeedAlert;

    private long[] pattern = {0, 1000};//长度为2，索引[0]：静止时长，索引[1]：震动时长
    private Handler mHandler = new Handler();
    /**
     * These start empty but take whatever the intent holds, which is null when an extra is
     * missing.
     */
    private String apic = "";
    private String mHDimage_url = "";
    private String devNum = "";

    @Override
    protected void initSettings() {
        apic = getIntent().getStringExtra("apic");
        mHDimage_url = getIntent().getStringExtra("HDimage_url");
        devNum = getIntent().getStringExtra("devNum");
        isNeedAlert = getIntent().getBooleanExtra("isNeedAlert", false);
        initAlert();
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_alarm_dialog);

        // Keeps the orientation the page opened in, so the dialog doesn't rotate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setFinishOnTouchOutside(false);

        alarm_device = (TextView) findViewById(R.id.alarm_device);
        iv_alarm_image = (ImageView) findViewById(R.id.alarm_detail);
        // Kept local because this page never shows progress, so the bar is only hidden.
        ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progress);
        ignore = (Button) findViewById(R.id.ignore);
        open = (Button) findViewById(R.id.open);

        iv_alarm_image.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is disconnected here; the detail page starts after half a second, and
                // this page finishes with a fade.
                open.postDelayed(new Runnable() {
                    private Intent intent;

                    @Override
                    public void run() {
                        intent = new Intent(AlarmDialogPage.this, AlarmDetailPage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Takes the image currently shown, which is the default picture if Glide
                        // hasn't delivered one yet.
                        Bitmap bitmap = copyImage(iv_alarm_image);
                        intent.putExtra("bitmap", bitmap);
                        // Passed on under the key mHDimage_url, not under the HDimage_url key it
                        // arrived with.
                        intent.putExtra("mHDimage_url", mHDimage_url);
                        intent.putExtra("ip", "");
                        intent.putExtra("port", "9101");
                        intent.putExtra("devNum", devNum);
                        intent.putExtra("devUser", "admin");
                        intent.putExtra("devPwd", "");
                        intent.putExtra("devChannelCount", "1");
                        intent.putExtra("connectChannel", "1");

                        intent.putExtra("isApConnect", false);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }, 500);
            }
        });

        // A missing or empty device number skips both the label and the alert.
        if (!TextUtils.isEmpty(devNum)) {
            alarm_device.setText("I-Dogpotty-"+devNum);
            Runnable mPlaySoundRunnable = new Runnable() {
                @Override
                public void run() {
                    //判断是否开启声音提醒
                    if (PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.sound", true)) {
                        // Sound needs both the preference, which defaults to true, and
                        // isNeedAlert; vibration below follows the same rule.
                        if (isNeedAlert) {
                            mSoundPool.play(soundID, 1, 1, 0, 0, 1f);
                        }
                    }

                    //判断是否开启震动提醒
                    if (PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.vibrate", true)) {
                        if (isNeedAlert) {
                            vibrator.vibrate(pattern, -1);//-1：不重复，非-1：为重复pattern的index
                        }
                    }
                }
            };
            // Posted once when the UI is built and fires one second later; onDestroy removes it if
            // the page closes earlier.
            mHandler.postDelayed(mPlaySoundRunnable, 1000);
        }

        // The picture name is appended to a fixed image path. The default alarm picture shows
        // until the bitmap arrives and also if loading fails, and DiskCacheStrategy.ALL caches
        // both the source and the resized result.
        Glide.with(this)
                .load("http://app.petvendor.example//store//image/" + apic)
                .asBitmap()
                .placeholder(R.mipmap.ic_alram_default)
                .error(R.mipmap.ic_alram_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv_alarm_image);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        apic = intent.getStringExtra("apic");
        mHDimage_url = intent.getStringExtra("HDimage_url");
        devNum = intent.getStringExtra("devNum");
        isNeedAlert = intent.getBooleanExtra("isNeedAlert", false);
        // An empty number leaves the previous label in place, and no alert is scheduled again for
        // the reused page.
        if (!TextUtils.isEmpty(devNum)) {
            alarm_device.setText("I-Dogpotty-"+devNum);
        }
        Glide.with(this)
                .load("http://app.petvendor.example//store//image/" + apic)
                .asBitmap()
                .placeholder(R.mipmap.ic_alram_default)
                .error(R.mipmap.ic_alram_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv_alarm_image);
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {
    }

    private void initAlert() {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        //如果需要更换铃声
        soundID = mSoundPool.load(this, R.raw.sms_received6, 1);
        //获取震动系统服务
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An alert still pending (ignore tapped within the first second) would play on the
        // released pool.
        mHandler.removeCallbacksAndMessages(null);
        mSoundPool.release();
    }

    /**
     * Both message callbacks are left empty, so this page reacts to no notifications or handler
     * messages.
     */
    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private Bitmap copyImage(ImageView iv){
        // Reads the bitmap behind the view's current drawable.
        Bitmap image = ((BitmapDrawable)iv.getDrawable()).getBitmap();
        // The copy travels in the intent, which the binder caps at about 1 MB: at most 320 px a side
        // (a preview; the detail page downloads the full picture).
        float scale = Math.min(1f, 320f / Math.max(image.getWidth(), image.getHeight()));
        // For example, a 1280x720 image gives scale 320/1280 = 0.25 and becomes 320x180, while a
        // 200x150 image keeps scale 1 and its size. Filtering smooths the downscale.
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
                Math.round(image.getHeight() * scale), true);
    }
}
