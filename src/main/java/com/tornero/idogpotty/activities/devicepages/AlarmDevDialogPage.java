/*
 * Shows an alarm pop-up for one device over a live connection: it labels the dialog with devNum,
 * plays a sound and vibrates one second after each resume, and fetches the alarm picture through
 * the connection. Once onConnected runs with a non-empty apic, downFile starts a native remote
 * download to a dated file under AppConsts.ALARM_PATH, and onHandler later decodes that file from
 * savePath into the image view. Ignore closes the page, while open disconnects and starts
 * ControlPage; the isGotoControlPage flag then stops onStop from disconnecting a second time.
 * Without a picture name or a connected channel, loadImageFailed shows the bundled default
 * picture.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.Utilities;
import com.dratelor.AppConsts;
import com.dratelor.JniUtil;

import java.util.Date;

public class AlarmDevDialogPage extends ConnectBaseActivity {

    private TextView alarm_device;
    private ImageView iv_alarm_image;
    private Button ignore, open;
    private ProgressBar mProgressBar;
    private String savePath, apic;
    private SoundPool mSoundPool;
    private Vibrator vibrator;
    private int soundID;
    /**
     * Set only by the open button; while true, onStop leaves the connection alone because open has
     * already called disconnect.
     */
    private boolean isGotoControlPage;

    private long[] pattern = {0, 1000};//长度为2，索引[0]：静止时长，索引[1]：震动时长
    private Handler mHandler = new Handler();

    @Override
    protected void initUi() {
        super.initUi();
        setContentView(R.layout.page_alarm_dialog);

        // Locks the page to the orientation it opened in, so turning the device doesn't rotate the
        // dialog; any other configuration value leaves the requested orientation untouched.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A tap outside the dialog window doesn't close it, so it is closed through ignore, open
        // or back instead.
        setFinishOnTouchOutside(false);

        alarm_device = (TextView) findViewById(R.id.alarm_device);
        iv_alarm_image = (ImageView) findViewById(R.id.alarm_detail);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        ignore = (Button) findViewById(R.id.ignore);
        open = (Button) findViewById(R.id.open);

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
                // Raised before disconnect so that onStop, which runs after this page finishes,
                // skips its own disconnect.
                isGotoControlPage = true;
                disconnect();
                // ControlPage starts half a second after disconnect is requested, and this page
                // then finishes with a fade instead of the default transition.
                open.postDelayed(new Runnable() {
                    private Intent intent;

                    @Override
                    public void run() {
                        intent = new Intent(AlarmDevDialogPage.this, ControlPage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The connection extras are fixed values; only devNum varies, taken from
                        // the inherited field the alert was shown for.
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
        initAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume; an empty or missing name shows the default picture at once,
        // and onConnected then skips the download.
        apic = getIntent().getStringExtra("apic");
        if(TextUtils.isEmpty(apic)) {
            loadImageFailed();
        }
        // With no device number there is no label and no alert at all.
        if (!TextUtils.isEmpty(devNum)) {
            alarm_device.setText(devNum);
            Runnable mPlaySoundRunnable = new Runnable() {
                @Override
                public void run() {
                    //判断是否开启声音提醒
                    if (PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.sound", true)) {
                        // Both preferences default to true, so sound and vibration stay on until
                        // the user turns them off. The sound is played once at full volume with no
                        // loop and normal rate, and it only plays after the asynchronous load in
                        // initAlert has finished.
                        mSoundPool.play(soundID, 1, 1, 0, 0, 1f);
                    }

                    //判断是否开启震动提醒
                    if (PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.vibrate", true)) {
                        vibrator.vibrate(pattern, -1);//-1：不重复，非-1：为重复pattern的index
                    }
                }
            };
            // The alert fires one second after the page resumes; because it is posted on each
            // resume, coming back to the page repeats it.
            mHandler.postDelayed(mPlaySoundRunnable, 1000);
            getIntent().putExtra("ystid", "");
        }
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        super.onHandler(what, arg1, arg2, obj);
        // Only message 166 is handled here, and arg2 selects the branch.
        switch (what) {
            // remote file download result
            case 166: {
                switch (arg2) {
                    // Decodes the file that downFile named in savePath; if decoding yields null,
                    // the view is simply cleared.
                    case 34: {
                        Log.i("TAG", "run: 下载完成");
                        try {
                            iv_alarm_image.setImageBitmap(BitmapFactory
                                    .decodeFile(savePath));
                            iv_alarm_image.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    // Makes the view visible with whatever image it already holds.
                    case 35: {
                        try {
                            iv_alarm_image.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // A push without a picture already shows the default image (onResume).
        if (!TextUtils.isEmpty(apic)) {
            downFile(apic);
        }

    }

    /**
     * Does nothing, so progress requests from the base class show no indicator on this page.
     */
    @Override
    protected void showProgress(String text, boolean cancelable) {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isGotoControlPage) {
            disconnect();
        }
    }

    @Override
    protected void onDisConnected(String why) {
        // Doesn't call the base handler; instead, a tap on the progress bar calls connect to try
        // again.
        mProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
    }

    private void initAlert() {
        // Plays one stream at a time on the system stream; SoundPool ignores the quality argument.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void downFile(String apic) {
        if (channel != null && channel.isConnected()) {
            // Builds a new file name from the current time, so earlier alarm pictures are kept
            // unless two downloads format to the same date string.
            String filename = Utilities.getFormatDate(new Date()) + ".jpg";
            savePath = AppConsts.ALARM_PATH + filename;
            // Starts the download on the connected channel. The result comes back through
            // onHandler, which reads savePath, so savePath must be set before this call.
            JniUtil.startRemoteDownload(channel.getIndex(), apic.getBytes(), savePath);
        }else {
            loadImageFailed();
        }
    }

    /**
     * Hides the spinner and shows the bundled default picture. It runs when there is no picture
     * name or no connected channel.
     */
    private void loadImageFailed() {
        mProgressBar.setVisibility(View.INVISIBLE);
        iv_alarm_image.setVisibility(View.VISIBLE);
        iv_alarm_image.setImageResource(R.mipmap.ic_alram_default);
    }
}
