/*
 * Screen that offers ways to add a device: typing an id, scanning a QR code, AP mode or a LAN
 * search. Typed and scanned ids go to DevAddPage as the "ystid" extra. AP mode opens
 * AddWifiDevicePage with the fixed string extras that ConnectBaseActivity.initSettings parses. The
 * LAN search makes this activity the application's notifier and starts the native search, and
 * onNotify collects the ids it reports. A report with timeout 1 makes onNotify post message 1 to
 * handler, and onHandler then removes duplicates and offers a single-choice dialog.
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

/**
 * Also watches the id field as a TextWatcher to show or hide the add button.
 */
public class DevAddMethodsPage extends BaseActivity implements View.OnClickListener, TextWatcher {
    private ClearableEditText et_add_device;
    private LinearLayout mode_wave;
    private LinearLayout mode_ap;
    private LinearLayout mode_other;
    private LinearLayout container;
    private Button btn_add;
    private ImageView iv_qr;

    /**
     * Request code for the scanner page, matched in onActivityResult.
     */
    private static final int REQUEST_CODE = 1002;

    /**
     * Filled by onNotify, cleared at the start of each search and de-duplicated in onHandler; it
     * also backs the dialog's adapter, so list positions index into it.
     */
    private ArrayList<String> broadStrList = new ArrayList<>();
    private ProgressDialog pd;

    @Override
    protected void initSettings() {

    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_dev_add_methods);
        // 实例化修改过的标题
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        // 设置标题
        ((TextView) findViewById(R.id.title)).setText(R.string.page_dev_congig_way);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        container = (LinearLayout) findViewById(R.id.content);
        mode_wave = (LinearLayout) findViewById(R.id.mode_wave);
        mode_ap = (LinearLayout) findViewById(R.id.mode_ap);
        mode_other = (LinearLayout) findViewById(R.id.mode_other);
        et_add_device = (ClearableEditText) findViewById(R.id.et_add_device);
        btn_add = (Button) findViewById(R.id.btn_add);
        iv_qr = (ImageView) findViewById(R.id.iv_qr);

        // The sound-wave entry is hidden, though its click listener is still registered below.
        mode_wave.setVisibility(View.GONE);

        mode_wave.setOnClickListener(this);
        mode_ap.setOnClickListener(this);
        mode_other.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        iv_qr.setOnClickListener(this);
        et_add_device.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.btn_add:
                // The isNotFastClick check stops repeated taps from opening duplicate pages; the
                // mode_wave branch has no such check.
                if (QMUIDisplayHelper.isNotFastClick()) {
                    String ystId = et_add_device.getText().toString().trim();
                    intent.setClass(this, DevAddPage.class);
                    intent.putExtra("ystid", ystId);
                    startActivity(intent);
                }
                break;
            case R.id.iv_qr:
                if (QMUIDisplayHelper.isNotFastClick()) {
                    intent.setClass(this, CapturesPage.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
                break;
            case R.id.mode_wave:
                intent.setClass(this, DevConfigSoundPage.class);
                startActivity(intent);
                break;
            case R.id.mode_ap:
                if (QMUIDisplayHelper.isNotFastClick()) {
                    // All values except isApConnect are strings because ConnectBaseActivity parses
                    // port, channel count and channel with Integer.parseInt; connectChannel "1"
                    // selects the first channel.
                    intent.putExtra("ip", "");
                    intent.putExtra("port", "9101");
                    intent.putExtra("devNum", "");
                    intent.putExtra("devUser", "admin");
                    intent.putExtra("devPwd", "");
                    intent.putExtra("devChannelCount", "1");
                    intent.putExtra("connectChannel", "1");
                    intent.putExtra("isApConnect", true);
                    intent.setClass(this, AddWifiDevicePage.class);
                    startActivity(intent);
                }
                break;
            case R.id.mode_other:
                if (QMUIDisplayHelper.isNotFastClick()) {
                    doSerchDevice();
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The add button shows only while the field holds text.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        switch (requestCode) {
            // The scanner sends result_type 1 with result_string on success and 2 on failure; only
            // text starting with "H" goes to DevAddPage, and any other text is shown in a long
            // toast. resultCode is not checked.
            case REQUEST_CODE://处理扫描结果
                if(null!= data){
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    if (bundle.getInt("result_type") == 1) {
                        String result = bundle.getString("result_string");
                        if(!TextUtils.isEmpty(result)&&result.startsWith("H")){
                            intent = new Intent(this, DevAddPage.class);
                            intent.putExtra("ystid", result);
                            startActivity(intent);
                        }else {
                            ToastUtil.showLongToastByString(this, "解析结果:"+result);
                        }
                    } else if (bundle.getInt("result_type") == 2) {
                        ToastUtil.showShortToastByString(this, "解析二维码失败");
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The notifier must be set before the search starts so that the native results reach onNotify.
     * The list is cleared first so results from an earlier search do not mix in. The dialog cannot
     * be cancelled, so the posted runnable closes it after 30000 ms if no timeout report arrives.
     */
    private void doSerchDevice(){
        MainApplication app = (MainApplication) getApplication();
        app.setCurrentNotifyer(this);

        broadStrList.clear();
        JniUtil.searchLanDev();

        pd = new ProgressDialog(this);
        pd.setMessage("正在搜索设备");
        pd.setCancelable(false);
        pd.show();
        mode_other.postDelayed(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        }, 30000);
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        Log.e("TAG", "onNotify:what=" + what + ";arg1=" + arg1 + ";arg2=" + arg2 + ";obj=" + obj);

        try {
            JSONObject broadJson = new JSONObject(obj.toString());

            // The id joins gid and no, e.g. gid "H" and no 123 give "H123"; value is only logged.
            String ystNum = broadJson.getString("gid") + broadJson.getInt("no");
            String value = ystNum + "-ip=" + broadJson.getString("ip") + "-port=" + broadJson.getInt("port") + "-count=" + broadJson.getInt("count");

            Log.e("TAG", "key=" + ystNum + ";value=" + value);

            int timeout = broadJson.getInt("timeout");
            // An entry whose joined id is exactly "0" is skipped.
            if (!"0".equals(ystNum)) {
                broadStrList.add(ystNum);
            }
            // timeout 1 ends the search; the dialog is built in onHandler from the handler's
            // message. A report that fails to parse is printed and dropped.
            if (1 == timeout) {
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
                if (pd != null) {
                    pd.dismiss();
                }

                final ListView broadListView = new ListView(this);
                broadListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                // Copying through a HashSet removes duplicate ids but does not keep their order.
                HashSet<String> hSet = new HashSet<String>(broadStrList);
                broadStrList.clear();
                broadStrList.addAll(hSet);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, broadStrList);
                broadListView.setAdapter(adapter);

                if (broadStrList.size() > 0) {
                    // Checking the first row at the start means confirm always has a checked
                    // position to read.
                    broadListView.setItemChecked(0, true);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("选择设备").setCancelable(false)
                            .setView(broadListView)
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DevAddMethodsPage.this, DevAddPage.class);
                                    Log.i("TAG", broadListView.getCheckedItemPosition() + "");
                                    Log.i("TAG", broadStrList.get(broadListView.getCheckedItemPosition()));
                                    intent.putExtra("ystid", broadStrList.get(broadListView.getCheckedItemPosition()));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    dialog.show();
                } else {
                    // Reached when the search found no ids.
                    ToastUtil.showShortToastByString(this, "未找到设备");
                }
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this page when the toolbar's up arrow is pressed.
        this.finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {

    }

    @Override
    protected void freeMe() {

    }
}
