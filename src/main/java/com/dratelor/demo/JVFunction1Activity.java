/*
 * Demo screen that collects device connection fields and opens JVPlayActivity. Both buttons read
 * every field at click time and pass the values as raw strings; the only difference is the
 * isApConnect flag, false for the normal button and true for the AP button. Of the BaseActivity
 * hooks, only initUi does any work.
 */
package com.dratelor.demo;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tornero.idogpotty.R;
import com.dratelor.base.BaseActivity;
import com.dratelor.play.JVPlayActivity;

/**
 * Implements the BaseActivity hooks; all except initUi are empty.
 */
public class JVFunction1Activity extends BaseActivity {

	/* 所有需要重新获取的系统资源，请在freeMe函数中实现释放 */

	/******************** view start ********************/
	// 登录设备相关
	private EditText deviceIp;
	/**
	 * The text is read when a button is clicked, not at setup, so edits made after the screen
	 * opens are used.
	 */
	private EditText devicePort;
	private EditText deviceNum;
	private EditText deviceUser;
	private EditText devicePwd;
	private EditText deviceChannelCount;
	private EditText connectChannel;
	private Button connectNormalBtn;
	private Button connectApBtn;
	/******************** view end ********************/

	/******************** init start ********************/
	protected void initSettings() {
	}

	/**
	 * setContentView must come before the findViewById calls, or they find no views.
	 */
	protected void initUi() {
		setContentView(R.layout.activity_function1);
		deviceIp = (EditText) findViewById(R.id.device_ip);
		devicePort = (EditText) findViewById(R.id.device_port);
		deviceNum = (EditText) findViewById(R.id.device_num);
		deviceUser = (EditText) findViewById(R.id.device_user);
		devicePwd = (EditText) findViewById(R.id.device_pwd);
		deviceChannelCount = (EditText) findViewById(R.id.device_channel_count);
		connectChannel = (EditText) findViewById(R.id.connect_channel);
		connectNormalBtn = (Button) findViewById(R.id.connect_normal_btn);
		connectApBtn = (Button) findViewById(R.id.connect_ap_btn);
		connectNormalBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// No validation: an empty field is sent as an empty string, and the port and
				// counts stay text for JVPlayActivity to interpret.
				intent.putExtra("ip", deviceIp.getText().toString());
				intent.putExtra("port", devicePort.getText().toString());
				intent.putExtra("devNum", deviceNum.getText().toString());
				intent.putExtra("devUser", deviceUser.getText().toString());
				intent.putExtra("devPwd", devicePwd.getText().toString());
				intent.putExtra("devChannelCount", deviceChannelCount.getText()
						.toString());
				intent.putExtra("connectChannel", connectChannel.getText()
						.toString());
				// Apart from this false flag, this extras set is the same as the AP button's.
				intent.putExtra("isApConnect", false);
				intent.setClass(JVFunction1Activity.this, JVPlayActivity.class);
				startActivity(intent);
			}

		});
		connectApBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("ip", deviceIp.getText().toString());
				intent.putExtra("port", devicePort.getText().toString());
				intent.putExtra("devNum", deviceNum.getText().toString());
				intent.putExtra("devUser", deviceUser.getText().toString());
				intent.putExtra("devPwd", devicePwd.getText().toString());
				intent.putExtra("devChannelCount", deviceChannelCount.getText()
						.toString());
				intent.putExtra("connectChannel", connectChannel.getText()
						.toString());
				// These keys were already put above; putting them again stores the same text, and
				// the later put replaces the earlier.
				intent.putExtra("devChannelCount", deviceChannelCount.getText()
						.toString());
				intent.putExtra("connectChannel", connectChannel.getText()
						.toString());
				// true marks an AP connection for JVPlayActivity.
				intent.putExtra("isApConnect", true);
				intent.setClass(JVFunction1Activity.this, JVPlayActivity.class);
				startActivity(intent);
			}
		});
	}

	/******************** init end ********************/

	/******************** save/free start ********************/
	/**
	 * 存储当前activity需要保存的一些变量
	 */
	protected void saveSettings() {
	}

	/**
	 * Nothing is acquired in initSettings, so there is nothing to release here.
	 */
	protected void freeMe() {
	}

	/******************** save/free end ********************/

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
	}
}
