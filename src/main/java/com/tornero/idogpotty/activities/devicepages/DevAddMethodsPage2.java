/*
 * Offers the ways to add a device: typing a device ID, scanning a QR code, the AP setup page, the
 * sound-wave page, or a local network search, with most paths starting DevAddPage with the chosen
 * ID in extra "ystid". For the search, doSerchDevice registers this activity as the application's
 * current notifier, clears the found-ID list, starts JniUtil.searchLanDev() and shows a blocking
 * progress dialog. onNotify adds each ID parsed from incoming JSON to broadStrList, and a
 * notification carrying timeout 1 queues message 1 on the inherited handler. onHandler with what 1
 * removes duplicate IDs and shows them in a single-choice dialog.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.CapturesPage;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.widget.ClearableEditText;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;
import com.dratelor.base.MainApplication;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**智能设备-配置端 ：选择配网方式页面
 *
 */

public class DevAddMethodsPage2 extends BaseActivity implements View.OnClickListener, TextWatcher {
	private LinearLayout container;
	private LinearLayout mode_wave, mode_ap, mode_other;
	private ClearableEditText et_add_device;
	private Button btn_add;
	private ImageView iv_qr;
	/**
	 * Matches the QR scanner's reply in onActivityResult to the request started from the iv_qr
	 * click.
	 */
	private static final int REQUEST_CODE = 1002;
	private ProgressDialog pd;// 搜索进度条
	/**
	 * Filled by onNotify and deduplicated in onHandler; it also backs the selection adapter, so
	 * the confirm listener reads the chosen ID from this list.
	 */
	private ArrayList<String> broadStrList = new ArrayList<String>();//找到的设备编号

	@Override
	protected void initUi() {
		setContentView(R.layout.page_dev_add_methods2);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		setTitle("");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.page_dev_congig_way);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		container = (LinearLayout) findViewById(R.id.content);
		mode_wave = (LinearLayout) findViewById(R.id.mode_wave);
		mode_ap = (LinearLayout) findViewById(R.id.mode_ap);
		mode_other = (LinearLayout) findViewById(R.id.mode_other);
		et_add_device = (ClearableEditText) findViewById(R.id.et_add_device);
		btn_add = (Button) findViewById(R.id.btn_add);
		iv_qr=(ImageView) findViewById(R.id.iv_qr);

		// The sound-wave option is hidden here, though its click listener is still attached below.
		mode_wave.setVisibility(View.GONE);

		mode_wave.setOnClickListener(this);
		mode_ap.setOnClickListener(this);
		mode_other.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		iv_qr.setOnClickListener(this);

		// Each edit runs onTextChanged, which shows or hides the add button.
		et_add_device.addTextChangedListener(this);
	}

	@Override
	protected void initSettings() {

	}

	@Override
	protected void saveSettings() {
	}

	@Override
	protected void freeMe() {
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_add:
			if (QMUIDisplayHelper.isNotFastClick()) {
			// Trimming turns " H123 " into "H123"; input made only of spaces still shows the
			// button and yields "", which DevAddPage answers with a toast instead of a request.
			String ystId = et_add_device.getText().toString().trim();
			intent.setClass(DevAddMethodsPage2.this, DevAddPage.class);
			intent.putExtra("ystid", ystId);
			startActivity(intent);
			}
			break;
		case R.id.iv_qr:
			if (QMUIDisplayHelper.isNotFastClick()) {
			intent.setClass(DevAddMethodsPage2.this, CapturesPage.class);
			startActivityForResult(intent, REQUEST_CODE);
			}
			break;
		// Unlike the other branches, this one starts the page without the isNotFastClick() check.
		case R.id.mode_wave://声波配网
			intent.setClass(this, DeviceSoundConfigPage.class);
			startActivity(intent);
			break;
		case R.id.mode_ap:// ap配网
			if (QMUIDisplayHelper.isNotFastClick()) {
				// The AP page gets fixed defaults: port "9101", user "admin", one channel, empty
				// ip, number and password, and isApConnect true.
				intent.putExtra("ip", "");
				intent.putExtra("port", "9101");
				intent.putExtra("devNum", "");
				intent.putExtra("devUser", "admin");
				intent.putExtra("devPwd", "");
				intent.putExtra("devChannelCount", "1");
				intent.putExtra("connectChannel", "1");
				intent.putExtra("isApConnect", true);
				intent.setClass(this, AddWifiDevicePage2.class);
				startActivity(intent);
			}
			break;
		case R.id.mode_other://局域网搜索配网
			if(QMUIDisplayHelper.isNotFastClick()) {
				doSerchDevice();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any character counts, spaces included, so one typed space already shows the button.
		if (s.length() > 0) {
			btn_add.setVisibility(View.VISIBLE);
		} else {
			btn_add.setVisibility(View.GONE);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		switch (requestCode){
			case REQUEST_CODE:
				if(intent != null){
					Bundle data = intent.getExtras();
					if (data != null){
						// Type 1 carries the decoded text; only text starting with "H" opens
						// DevAddPage, so "H1234" is added while "ABC" is only shown in a long
						// toast.
						if(data.getInt("result_type") == 1){
							String ystID = data.getString("result_string");
							if (!TextUtils.isEmpty(ystID) && ystID.startsWith("H")){
								Intent devAddIntent = new Intent(this, DevAddPage.class);
								devAddIntent.putExtra("ystid", ystID);
								startActivity(devAddIntent);
							}else {
								ToastUtil.showLongToastByString(this, "解析结果:" + ystID);
							}
						}else if(data.getInt("result_type") == 2){
							ToastUtil.showShortToastByString(this, "解析二维码失败");
						}
					} else {
						// With no extras this returns before super.onActivityResult is reached.
						return;
					}
				}

				break;
		}
		super.onActivityResult(requestCode,resultCode,intent);
	}

	private void doSerchDevice() {
		((MainApplication) getApplication()).setCurrentNotifyer(this);
		// Clearing first keeps IDs from an earlier search out of this one's list.
		broadStrList.clear();
		JniUtil.searchLanDev();
		pd = new ProgressDialog(this);
		pd.setMessage("正在搜索设备");
		pd.setCancelable(false);
		pd.show();
		// The progress dialog cannot be cancelled, so it is closed after 30 s (1000*30 = 30000 ms)
		// even if no notification with timeout 1 arrives.
		// The task closes this search's dialog, not the one of a later search.
		final ProgressDialog searchDialog = pd;
		mode_other.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchDialog.dismiss();
			}
		},1000*30);
	}


	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		Log.e("TAG", "onNotify:what=" + what + ";arg1=" + arg1 + ";arg2=" + arg2 + ";obj=" + obj);
		try {
			// A missing key, or JSON that cannot be parsed, throws; the catch drops that
			// notification.
			JSONObject broadJson = new JSONObject(obj.toString());
			// The ID joins gid with the number, so gid "H" and no 123 give "H123"; an empty gid
			// with no 0 gives "0", which is not added.
			final String ystNum = broadJson.getString("gid") + broadJson.getInt("no");
			String value = ystNum + "-ip=" + broadJson.getString("ip")
					+ "-port=" + broadJson.getInt("port") + "-count="
					+ broadJson.getInt("count");
			Log.e("TAG", "key=" + ystNum + ";value=" + value);
			int timeout = broadJson.getInt("timeout");
			if(!"0".equals(ystNum)){
				broadStrList.add(ystNum);
			}
			// Only timeout 1 brings up the result list; other notifications just collect IDs.
			if (1 == timeout ) {
				handler.sendMessage(handler.obtainMessage(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
		switch (what) {
			case 1:
				// pd stays null if no search has run on this page.
				if (pd != null)
					pd.dismiss();
				final ListView broadListView = new ListView(this);
				broadListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// The HashSet drops IDs reported more than once, and the list then follows the
				// set's iteration order rather than arrival order.
				HashSet<String> hSet = new HashSet<>(broadStrList);
				broadStrList.clear();
				broadStrList.addAll(hSet);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
						android.R.layout.simple_list_item_single_choice, broadStrList);
				broadListView.setAdapter(adapter);
				if (broadStrList.size() > 0) {
					// Preselecting row 0 gives the confirm button a checked position even when the
					// user taps nothing.
					broadListView.setItemChecked(0, true);
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("选择设备")
							.setCancelable(false)
							.setView(broadListView)
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
							 				Intent intent = new Intent(DevAddMethodsPage2.this,DevAddPage.class);
											Log.i("TAG", broadListView.getCheckedItemPosition() + "");
											Log.i("TAG", broadStrList.get(broadListView.getCheckedItemPosition()));
											intent.putExtra("ystid",broadStrList.get(broadListView.getCheckedItemPosition()));
											startActivity(intent);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
										}
									});
					dialog.show();
				} else {
					ToastUtil.showShortToastByString(this, "未找到设备");
				}
				break;
		}
	}


	@Override
	public boolean onSupportNavigateUp() {
		// Finishes the page on up navigation instead of relying on the parent-activity setting.
		finish();
		return super.onSupportNavigateUp();
	}

}
