/*
 * Sends Wi-Fi credentials as sound through JniUtil. The name, password and MAC address are packed
 * into a semicolon-separated string; in hidden-Wi-Fi mode the name, password and hidden/encryption
 * values are packed instead. That string goes to the old or the new sound sender on a background
 * thread, together with the number typed in the count field. The new sender also raises the music
 * volume to 80% of its maximum, locks the button and runs a ripple for 8 s, then restores the
 * earlier volume. A toolbar menu item switches hidden-Wi-Fi mode, and the next-step button, shown
 * after a new send, opens DevSearchPage with the SSID.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.NetWorkUtils;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.RippleBackground;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;

import java.util.Locale;

public class DevConfigSoundPage extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceConfigActivity";
    private EditText wifiName1, wifiPwd1, macAddress, sendCounts1;
    private ImageButton wifiPwdState;
    private RippleBackground sendback;
    private boolean isShowPwd;
    private Button sendOldBtn, nextStep, sendNewBtn;
    /**
     * Built in onClick just before each send and read by the background thread that the same click
     * starts.
     */
    private String param;
    private AudioManager mAudioManager;
    private Spinner wifi_encryption;
    /**
     * Index into the spinner's five labels, 0 for OPEN through 4 for WPANONE. The selection
     * listener sets it, and it is sent as the se= value in hidden-Wi-Fi mode.
     */
    private int encryption;
    /**
     * The music volume captured just before a new send raises it; the 8 s callback restores it.
     */
    private int currentVolume;
    private TableRow hidewifi_layout;
    /**
     * Starts false, so the encryption row starts hidden; only the menu item flips it.
     */
    private boolean isToConfigHideWifi;

    @Override
    protected void initSettings() {
        JniUtil.initElian();
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.layout_config_sound);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView)findViewById(R.id.title)).setText(R.string.page_dev_config);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        wifiName1 = (EditText) findViewById(R.id.wifi_name1);
        wifiPwd1 = (EditText) findViewById(R.id.wifi_pwd1);
        wifiPwdState = (ImageButton) findViewById(R.id.wifi_pwd_hidden);
        macAddress = (EditText) findViewById(R.id.wifi_mac);
        sendCounts1 = (EditText) findViewById(R.id.send_counts1);
        sendback = (RippleBackground) findViewById(R.id.sendback);
        sendOldBtn = (Button) findViewById(R.id.send_old_btn);
        sendNewBtn = (Button) findViewById(R.id.send_new_btn);
        nextStep = (Button) findViewById(R.id.next_step);

        wifiPwd1.setText(PreferenceUtil.getInstance().getShareData("config_pwd"));
        nextStep.setVisibility(View.INVISIBLE);
        wifiPwdState.setOnClickListener(this);
        sendOldBtn.setOnClickListener(this);
        sendNewBtn.setOnClickListener(this);
        nextStep.setOnClickListener(this);


        hidewifi_layout = (TableRow) findViewById(R.id.hidewifi_layout);
        hidewifi_layout.setVisibility(isToConfigHideWifi ? View.VISIBLE : View.GONE);
        wifi_encryption = (Spinner) findViewById(R.id.wifi_encryption);

        ArrayAdapter<String> adapter_encryption = new ArrayAdapter<String>(DevConfigSoundPage.this,
                android.R.layout.simple_spinner_item,
                new String[]{"OPEN", "WEB", "WPAPSK", "WPA2PSK", "WPANONE"});
        adapter_encryption
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifi_encryption.setAdapter(adapter_encryption);
        // The spinner opens on index 4, WPANONE.
        wifi_encryption.setSelection(4);

        wifi_encryption
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        encryption = position;
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refills the name field with the current SSID, quotes removed and the caret
        // at the end, which replaces any edit the user made. The MAC field is refilled from
        // NetWorkUtils on each resume as well.
        if (!TextUtils.isEmpty(NetWorkUtils.getInstance().getSSID(this))) {
            wifiName1.setText(NetWorkUtils.getInstance().getSSID(this).replace("\"", "").trim());
            wifiName1.setSelection(wifiName1.getText().length());
            wifiPwd1.requestFocus();
        }
        macAddress.setText(NetWorkUtils.getInstance().getLocalMacAddressFromWifiInfo(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_old_btn:
                // The default format is name;password;mac;, e.g. "Home;abc;<mac>;". Hidden mode
                // drops the MAC and uses name;password;hd=1;se=<encryption>;, so WPA2PSK gives
                // "Home;abc;hd=1;se=3;".
                param = String.format("%s;%s;%s;", wifiName1.getText().toString()
                        , wifiPwd1.getText().toString(), macAddress.getText().toString());
                if (isToConfigHideWifi)
                    param = String.format(Locale.getDefault(), "%s;%s;hd=%d;se=%d;", wifiName1.getText().toString()
                            , wifiPwd1.getText().toString(), 1, encryption);
                // Sending runs off the UI thread. An empty or non-numeric count sends nothing and
                // asks for the count.
                final int oldCount;
                try {
                    oldCount = Integer.parseInt(sendCounts1.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtil.showShortToast(this, R.string.normal_input_null);
                    break;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JniUtil.oldSendSoundWave(param, oldCount);
                    }
                }).start();
                break;
            case R.id.send_new_btn:
                // A bad count is caught before the ripple starts and the volume is raised.
                final int newCount;
                try {
                    newCount = Integer.parseInt(sendCounts1.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtil.showShortToast(this, R.string.normal_input_null);
                    break;
                }
                sendback.startRippleAnimation();
                sendNewBtn.setSelected(true);
                sendNewBtn.setEnabled(false);
                sendNewBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNewBtn.setSelected(false);
                        sendNewBtn.setEnabled(true);
                        nextStep.setVisibility(View.VISIBLE);
                        sendback.stopRippleAnimation();
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    }
                }, 8000L);

                // The volume is set to 80% of the maximum, truncated: a maximum of 15 gives 12,
                // and 7 gives (int) 5.6 = 5. The earlier level is read first so the 8 s callback
                // can put it back.
                int mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mMaxVolume * 0.8f), 0);

                // Only the password is saved for the next visit; the name comes from the current
                // connection in onResume.
                PreferenceUtil.getInstance().putShareData("config_pwd", wifiPwd1.getText().toString());
                param = String.format("%s;%s;%s;", wifiName1.getText().toString()
                        , wifiPwd1.getText().toString(), macAddress.getText().toString());
                if (isToConfigHideWifi)
                    param = String.format(Locale.getDefault(), "%s;%s;hd=%d;se=%d;", wifiName1.getText().toString()
                            , wifiPwd1.getText().toString(), 1, encryption);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JniUtil.newSendSoundWave(param, newCount);
                    }
                }).start();
                break;
            case R.id.next_step:
                // Goes straight to DevSearchPage with the name field's SSID; this button is only
                // visible after a new send's 8 s wait.
                Intent intent = new Intent(this, DevSearchPage.class);
                intent.putExtra("ssid", wifiName1.getText().toString());
                startActivity(intent);
                break;
            case R.id.wifi_pwd_hidden:
                // Toggles between plain and masked text, then puts the caret at the end of the
                // trimmed text.
                isShowPwd = !isShowPwd;
                if (isShowPwd) {
                    wifiPwdState.setImageResource(R.mipmap.ic_password_show);
                    wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    wifiPwdState.setImageResource(R.mipmap.ic_password_hidden);
                    wifiPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {
        // Page cleanup stops the LAN search in JniUtil.
        JniUtil.stopSearchLan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem item = menu.findItem(R.id.action_do);
        // The title shows the action the item will take: "取消" (cancel) while hidden mode is on,
        // "隐藏WiFi" (hidden WiFi) while it is off.
        item.setTitle(isToConfigHideWifi ? "取消" : "隐藏WiFi");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_do) {
            // Flipping the mode updates the title and the encryption row together, so the row's
            // visibility matches the flag that both send buttons check.
            isToConfigHideWifi = !isToConfigHideWifi;
            item.setTitle(isToConfigHideWifi ? "取消" : "隐藏WiFi");
            hidewifi_layout.setVisibility(isToConfigHideWifi ? View.VISIBLE : View.GONE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
