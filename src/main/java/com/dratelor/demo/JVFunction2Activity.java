/*
 * Demo screen with two tabs for sending Wi-Fi credentials to a device through native calls. The
 * "Sound" tab joins the Wi-Fi name, password and MAC into a "name;password;mac;" string and sends
 * it with a repeat count through either the old or the new JniUtil sound wave call. The "Smart"
 * tab passes the name, password and a fixed auth mode byte to JniUtil.sendElian. initSettings
 * calls initElian and freeMe calls stopElian, so setup and teardown of that native feature follow
 * the BaseActivity hooks.
 */
package com.dratelor.demo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import com.tornero.idogpotty.R;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;

public class JVFunction2Activity extends BaseActivity implements View.OnClickListener {

	/* 所有需要重新获取的系统资源，请在freeMe函数中实现释放 */

	/******************** view start ********************/
	// 字段相关
	private EditText wifiName1;
	private EditText wifiPwd1;
	private EditText macAddress;
	private EditText sendCounts1;
	private Button sendOldBtn;
	private Button sendNewBtn;
	private EditText wifiName2;
	private EditText wifiPwd2;
	private Button sendBtn2;
	/**
	 * Stays null if finding the TabHost fails inside the try below.
	 */
	private TabHost tabHost = null;

	/******************** view end ********************/

	/******************** value start ********************/
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	/**
	 * Set on each Smart click just before sendElian reads it.
	 */
	private byte mAuthMode;

	/******************** value end ********************/

	/******************** init start ********************/
	protected void initSettings() {
		// Must run before any sendElian call; freeMe makes the matching stopElian call.
		JniUtil.initElian();
	}

	protected void initUi() {
		setContentView(R.layout.activity_function2);
		// Any failure in tab setup is printed, and initUi goes on to bind the fields and buttons.
		try {
			tabHost = (TabHost) findViewById(R.id.tab_host);
			// setup() is required before addTab when a TabHost is found with findViewById rather
			// than supplied by a TabActivity.
			tabHost.setup();
			tabHost.addTab(tabHost.newTabSpec("Sound")
					.setContent(R.id.sound_layout)
					.setIndicator(getResources().getString(R.string.wave_config), null));
			tabHost.addTab(tabHost.newTabSpec("Smart")
					.setContent(R.id.smart_layout)
					.setIndicator(getResources().getString(R.string.smart_config), null));
			// Tab 0 is the "Sound" tab added first.
			tabHost.setCurrentTab(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		wifiName1 = (EditText) findViewById(R.id.wifi_name1);
		wifiPwd1 = (EditText) findViewById(R.id.wifi_pwd1);
		macAddress = (EditText) findViewById(R.id.wifi_mac);
		sendCounts1 = (EditText) findViewById(R.id.send_counts1);
		sendOldBtn = (Button) findViewById(R.id.send_old_btn);
		sendNewBtn = (Button) findViewById(R.id.send_new_btn);
		wifiName2 = (EditText) findViewById(R.id.wifi_name2);
		wifiPwd2 = (EditText) findViewById(R.id.wifi_pwd2);
		sendBtn2 = (Button) findViewById(R.id.send_btn2);

		sendOldBtn.setOnClickListener(this);
		sendNewBtn.setOnClickListener(this);
		sendBtn2.setOnClickListener(this);

		// The MAC field is filled with this phone's Wi-Fi MAC, but the user can edit it before
		// sending.
		macAddress.setText(getLocalMacAddressFromWifiInfo(this));
	}

	/**
	 * 获取当前wifi设备MAC 地址
	 */
	public static String getLocalMacAddressFromWifiInfo(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Reads the current connection's info from WifiManager; the MAC string is returned exactly
		// as WifiInfo reports it.
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/******************** init end ********************/

	/******************** save/free start ********************/
	/**
	 * 存储当前activity需要保存的一些变量
	 */
	protected void saveSettings() {

	}

	protected void freeMe() {
		JniUtil.stopElian();
	}

	/******************** save/free end ********************/

	/** the click events of view start **/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_old_btn:
			// For example, name "home", password "abc" and MAC "aa" give "home;abc;aa;", with a
			// semicolon after each field.
			String pwdString = String.format("%s;%s;%s;", wifiName1.getText()
					.toString(), wifiPwd1.getText().toString(), macAddress.getText().toString());
			// An empty or non-numeric count sends nothing and asks for the count.
			try {
				// The count is parsed on every click, so "3" sends with a count of 3.
				JniUtil.oldSendSoundWave(pwdString, Integer.parseInt(sendCounts1
						.getText().toString()));
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.normal_input_null, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.send_new_btn:
			// Builds the same string as the old send; only the native call differs.
			String pwdString1 = String.format("%s;%s;%s;", wifiName1.getText()
					.toString(), wifiPwd1.getText().toString(), macAddress.getText().toString());
			try {
				JniUtil.newSendSoundWave(pwdString1, Integer.parseInt(sendCounts1
						.getText().toString()));
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.normal_input_null, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.send_btn2:
			// The auth mode is always WPA, whatever security the network actually uses.
			mAuthMode = AuthModeWPA;
			JniUtil.sendElian(wifiName2.getText().toString(), wifiPwd2
					.getText().toString(), mAuthMode);
			break;

		default:
			break;
		}

	}

	/** the click events of view end **/

	/** handle the events received from activity or service start **/
	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {

	}

	/** handle the events received from activity or service end **/
}
