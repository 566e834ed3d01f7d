/*
 * Demo screen that searches for devices through JniUtil and lists what it finds. initSettings
 * starts the search service and creates the result list, the two buttons clear the list and start
 * a LAN or broader search, and freeMe stops the service. Each result arrives as JSON text in
 * onNotify and is added to broadStrList. When a result carries timeout 1, message 1 is posted to
 * handler, and onHandler's case 1 binds a new adapter over the list.
 */
package com.dratelor.demo;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tornero.idogpotty.R;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JVFunction3Activity extends BaseActivity implements View.OnClickListener {

	/* 所有需要重新获取的系统资源，请在freeMe函数中实现释放 */

	/******************** view start ********************/
	// 字段相关
	private Button lanBroad;
	private Button netBroad;
	private ListView broadListView;

	/******************** view end ********************/

	/******************** value start ********************/
	private static final String TAG = "JVFunction3Activity";
	/**
	 * Each entry is a map with the single key "deviceNum"; it is cleared at the start of each
	 * search.
	 */
	private ArrayList<Map<String, String>> broadStrList = null;
	/**
	 * Replaced with a new adapter each time a final result arrives.
	 */
	SimpleAdapter adapter;

	/******************** value end ********************/

	/******************** init start ********************/
	protected void initSettings() {
		// Must run before searchLanDev or searchAllLanDev; freeMe calls stopSearchLan to match.
		JniUtil.startSearchLan("");
		broadStrList = new ArrayList<Map<String, String>>();
	}

	protected void initUi() {
		setContentView(R.layout.activity_function3);

		lanBroad = (Button) findViewById(R.id.lan_broad_way);
		netBroad = (Button) findViewById(R.id.net_broad_way);
		broadListView = (ListView) findViewById(R.id.broad_list);

		lanBroad.setOnClickListener(this);
		netBroad.setOnClickListener(this);

	}

	/******************** init end ********************/

	/******************** save/free start ********************/
	/**
	 * 存储当前activity需要保存的一些变量
	 */
	protected void saveSettings() {

	}

	protected void freeMe() {
		JniUtil.stopSearchLan();
	}

	/******************** save/free end ********************/

	/** the click events of view start **/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lan_broad_way:
			// Clearing first keeps results from an earlier search out of the new list.
			broadStrList.clear();
			JniUtil.searchLanDev();
			break;
		case R.id.net_broad_way:
			broadStrList.clear();
			JniUtil.searchAllLanDev();
			break;

		default:
			break;
		}

	}

	/** the click events of view end **/

	/** handle the events received from activity or service start **/
	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case 1:
			// The "deviceNum" value of each map is shown in the item's R.id.deviceinfo view.
			adapter = new SimpleAdapter(this, broadStrList,
					R.layout.item_broad_dev, new String[] { "deviceNum" },
					new int[] { R.id.deviceinfo });

			broadListView.setAdapter(adapter);
			break;

		default:
			break;
		}
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
		Log.e(TAG, "onNotify:what=" + what + ";arg1=" + arg1 + ";arg2=" + arg2
				+ ";obj=" + obj);

		try {
			// 第一步，将收到的结果转成json格式
			JSONObject broadJson = new JSONObject(obj.toString());
			// 第二步，获取唯一识别码
			String ystNum = broadJson.getString("gid")
					+ broadJson.getInt("no");
			// The "0" check comes before the timeout is read, so a skipped result never triggers
			// the display.
			if (!"0".equals(ystNum)) {
				// 第三步，其他相关信息获取拼接，并存起来用于展示
				String value = ystNum + "-ip=" + broadJson.getString("ip")
						+ "-port=" + broadJson.getInt("port") + "-count="
						+ broadJson.getInt("count");
				// 检测是否是最后的标志
				int timeout = broadJson.getInt("timeout");

				Map<String, String> map = new HashMap<String, String>();
				map.put("deviceNum", value);
				Log.e(TAG, "key=" + ystNum + ";value=" + value);

				broadStrList.add(map);
				// 如果是最后消息
				if (1 == timeout) {
					// Only a result with timeout 1 triggers the list update; results added before
					// it stay hidden until then.
					handler.sendMessage(handler.obtainMessage(1));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** handle the events received from activity or service end **/
}
