package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.dratelor.base.BaseActivity;

/**
 * Adding a device on Xiaomi (MIUI) phones: MIUI leaves a Wi-Fi without internet, such as the
 * device's hotspot, unless told to stay, so this page says how to join the hotspot and keep it,
 * then configures the device over it (DevConfigAPPage) or offers the other ways to add one.
 */
public class MIUIActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void initSettings() {
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_miui);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.add_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btn_wifi_settings).setOnClickListener(this);
        findViewById(R.id.next_step).setOnClickListener(this);
        findViewById(R.id.tv_other_methods).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifi_settings:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.next_step:
                Intent intent = new Intent(this, DevConfigAPPage.class);
                intent.putExtra("ip", "");
                intent.putExtra("port", "9101");
                intent.putExtra("devNum", "");
                intent.putExtra("devUser", "admin");
                intent.putExtra("devPwd", "");
                intent.putExtra("devChannelCount", "1");
                intent.putExtra("connectChannel", "1");
                intent.putExtra("isApConnect", true);
                startActivity(intent);
                finish();
                break;
            case R.id.tv_other_methods:
                startActivity(new Intent(this, DevAddMethodsPage.class));
                finish();
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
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
    }
}
