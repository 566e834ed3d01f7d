/*
 * Sends Wi-Fi settings to a device as sound and then leads on to the device search. The Wi-Fi
 * name, password, MAC address and a send count are read from the form, joined into a
 * semicolon-separated string and passed to JniUtil on a background thread, by one of two send
 * routines. The new routine also runs a ripple, raises the music stream for 8 seconds, then
 * restores the volume and shows the next-step button. A toolbar action toggles hidden-network
 * mode, which shows the encryption row and puts hd and se fields in the string in place of the
 * MAC.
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

public class DeviceSoundConfigPage extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "DeviceConfigActivity";
	private TableRow hidewifi_layout;
	private Spinner wifi_encryption;
	private AudioManager mAudioManager;
	/**
	 * Music-stream volume captured just before a new-routine send raises it, so the delayed
	 * runnable can put it back.
	 */
	private int currentVolume;
	private EditText wifiName1, wifiPwd1, macAddress, sendCounts1;
	private Button nextStep;
	private Button sendOldBtn, sendNewBtn;
	/**
	 * Payload built on each send click and read by the worker thread; it keeps only the most
	 * recent build.
	 */
	private String param;
	private RippleBackground sendback;
	private ImageButton wifiPwdState;
	private boolean isShowPwd;

	/**
	 * Position in the spinner's five labels, sent as se= in hidden mode; for example WPA2PSK is
	 * position 3, giving se=3.
	 */
	private int encryption;
	/**
	 * Starts false, so the encryption row starts hidden and the menu shows its off-state label.
	 */
	private boolean isToConfigHideWifi;

	@Override
	protected void initSettings() {
		JniUtil.initElian();
	}

	@Override
	protected void initUi() {

		setContentView(R.layout.layout_config_sound);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.setTitle("");
		((TextView) findViewById(R.id.title))
				.setText(R.string.page_dev_config);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		wifiName1 = (EditText) findViewById(R.id.wifi_name1);
		wifiPwd1 = (EditText) findViewById(R.id.wifi_pwd1);
		wifiPwdState = (ImageButton) findViewById(R.id.wifi_pwd_hidden);

		macAddress = (EditText) findViewById(R.id.wifi_mac);

		sendCounts1 = (EditText) findViewById(R.id.send_counts1);

		sendback = (RippleBackground) findViewById(R.id.sendback);

		sendOldBtn = (Button) findViewById(R.id.send_old_btn);
		sendNewBtn = (Button) findViewById(R.id.send_new_btn);
		nextStep = (Button) findViewById(R.id.next_step);

		// Refills the password saved by the last new-routine send.
		wifiPwd1.setText(PreferenceUtil.getInstance().getShareData(
				"config_pwd"));
		// INVISIBLE rather than GONE keeps the button's space in the layout until the first
		// new-routine send finishes.
		nextStep.setVisibility(View.INVISIBLE);

		wifiPwdState.setOnClickListener(this);

		sendOldBtn.setOnClickListener(this);
		sendNewBtn.setOnClickListener(this);
		nextStep.setOnClickListener(this);

		hidewifi_layout = (TableRow) findViewById(R.id.hidewifi_layout);
		hidewifi_layout.setVisibility(isToConfigHideWifi ? View.VISIBLE
				: View.GONE);

		wifi_encryption = (Spinner) this.findViewById(R.id.wifi_encryption);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] { "OPEN",
						"WEB", "WPAPSK", "WPA2PSK", "WPANONE" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifi_encryption.setAdapter(adapter);
		// Preselects WPANONE, the last of the five entries.
		wifi_encryption.setSelection(4);
		wifi_encryption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				encryption = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the current network's name is filled in again after returning
		// to the page; surrounding quotes are removed, so "Home" in quotes becomes Home.
		if (!TextUtils.isEmpty(NetWorkUtils.getInstance().getSSID(this))) {
			wifiName1.setText(NetWorkUtils.getInstance().getSSID(this)
					.replace("\"", "").trim());
			// Cursor goes to the end of the name and focus moves to the password, as only that is
			// left to type.
			wifiName1.setSelection(wifiName1.getText().length());
			wifiPwd1.requestFocus();
		}

		// Refreshed on each resume, replacing anything typed into the MAC field.
		macAddress.setText(NetWorkUtils.getInstance()
				.getLocalMacAddressFromWifiInfo(this));

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.wifi_pwd_hidden:
			this.isShowPwd = !isShowPwd;
			if (this.isShowPwd) {
				wifiPwdState.setImageResource(R.mipmap.ic_password_show);
				wifiPwd1.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				wifiPwdState.setImageResource(R.mipmap.ic_password_hidden);
				wifiPwd1.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			// Keeps the cursor at the end, since changing the transformation method can move it.
			wifiPwd1.setSelection(wifiPwd1.getText().toString().trim().length());
			break;

		case R.id.send_old_btn:
			// For name Home, password abc and MAC aa:bb this gives "Home;abc;aa:bb;".
			param = String.format("%s;%s;%s;", wifiName1.getText().toString(),
					wifiPwd1.getText().toString(), macAddress.getText()
							.toString());
			if (isToConfigHideWifi) {
				// Hidden mode drops the MAC and uses hd=1 with the spinner position, e.g.
				// "Home;abc;hd=1;se=3;"; the default locale applies to the %d numbers.
				param = String.format(Locale.getDefault(),
						"%s;%s;hd=%d;se=%d;", wifiName1.getText().toString(),
						wifiPwd1.getText().toString(), 1, encryption);
			}
			// The worker reads the param field when it runs, not when it is created. An empty or
			// non-numeric count sends nothing and asks for the count.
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
			// The button is disabled for the 8-second window, so it cannot start a second
			// overlapping send until the runnable below re-enables it.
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
					// currentVolume has been set by then, because it is captured right after this
					// runnable is posted and the runnable only runs 8 seconds later.
					mAudioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC, currentVolume, 0);
				}
			}, 8000L);

			// The stream is set to 80% of its maximum, truncated; with a maximum of 15 that is
			// (int) 12.0 = 12.
			int maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					(int) (maxVolume * 0.8f), 0);

			// Only this routine saves the password, so it is refilled on the next visit.
			PreferenceUtil.getInstance().putShareData("config_pwd",
					wifiPwd1.getText().toString());

			param = String.format("%s;%s;%s;", wifiName1.getText().toString(),
					wifiPwd1.getText().toString(), macAddress.getText()
							.toString());

			if (isToConfigHideWifi) {
				param = String.format(Locale.getDefault(),
						"%s;%s;hd=%d;se=%d;", wifiName1.getText().toString(),
						wifiPwd1.getText().toString(), 1, encryption);
			}
			new Thread(new Runnable() {

				@Override
				public void run() {
					JniUtil.newSendSoundWave(param, newCount);
				}
			}).start();

			break;
		case R.id.next_step:
			// The search page receives the SSID as it currently stands in the name field, under
			// the key "ssid".
			Intent intent = new Intent(this, DevSearchPage.class);
			intent.putExtra("ssid", wifiName1.getText().toString());
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_toolbar, menu);
		MenuItem item = menu.findItem(R.id.action_do);
		// The title depends on the mode flag, so a rebuilt menu shows the right label.
		item.setTitle(isToConfigHideWifi ? "取消" : "隐藏WiFi");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_do) {
			// The flag is only read when a send is clicked, so toggling changes the next payload,
			// not one already sent.
			isToConfigHideWifi = !isToConfigHideWifi;
			item.setTitle(isToConfigHideWifi ? "取消" : "隐藏WiFi");
			hidewifi_layout.setVisibility(isToConfigHideWifi ? View.VISIBLE
					: View.GONE);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Closes this page rather than navigating to a parent.
		finish();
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
		// Release hook: calls JniUtil.stopSearchLan.
		JniUtil.stopSearchLan();
	}

}
