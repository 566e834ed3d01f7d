/*
 * Shows an alarm's preview image and, over a device connection from ConnectBaseActivity, downloads
 * the full-size image, lets the user save it and sends a clean command. initSettings reads the
 * image path, preview bitmap and admin flag from the Intent. onConnected starts the download,
 * whose result comes back through onHandler, and may send a bind-state command. Clean progress
 * arrives both as DataBeanEvent messages and as a broadcast, and both update the move button and
 * isCleaning. savePath links the download, the save and the cleanup in freeMe: the downloaded file
 * is deleted unless the user saved it.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.utils.ComDataHelper;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.ToastUtil;
import com.tornero.idogpotty.utils.Utilities;
import com.tornero.idogpotty.widget.CustomDialog;
import com.dratelor.AppConsts;
import com.dratelor.JniUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AlarmDetailPage extends ConnectBaseActivity implements View.OnClickListener {

    private ImageView iv_alarm_image;
    private Bitmap mBitmap;
    /**
     * Remote path of the full-size image. An empty value means no download: initUi shows the
     * failure image and onConnected skips downFile.
     */
    private String apic;
    private int isAdmin;
    private TextView alarm_device;
    /**
     * Set only when a downloaded file decodes. The save button does nothing while it is null.
     */
    private Bitmap mHDBitmap;
    private ImageButton mIbVideo;
    /**
     * Local file the download writes to. It stays null until downFile runs while connected, and
     * delFile ignores a null value.
     */
    private String savePath;
    private boolean isSave;
    /**
     * Once set, onStop leaves the connection open. openVideo closes it itself before starting
     * ControlPage.
     */
    private boolean isGotoControlPage;
    private Button mBtMove;
    private Button mBtSave;
    private ProgressBar mProgressBar;
    /**
     * Passed to ControlPage so that page starts with the current clean state.
     */
    private boolean isCleaning;

    @Override
    protected void initSettings() {
        super.initSettings();
        apic=getIntent().getStringExtra("mHDimage_url");
        // Both the "No card found!" marker and a missing extra become "", so later code only needs
        // an isEmpty check.
        if ("No card found!".equals(apic)||apic==null) {
            apic="";
        }
        mBitmap=getIntent().getParcelableExtra("bitmap");

        isAdmin = getIntent().getIntExtra("isAdmin", 0);
        // Registered here and unregistered in onDestroy, so the receiver is active for the whole
        // life of the activity.
        initBroadcastReceiver();
    }


    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_update_clean_status");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void initUi() {
        super.initUi();
        setContentView(R.layout.page_alarm_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView mTvTitle = (TextView) findViewById(R.id.title);
        mTvTitle.setText(R.string.alarm_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iv_alarm_image=(ImageView) findViewById(R.id.imageView);
        mIbVideo=(ImageButton)findViewById(R.id.ib_video);
        mBtMove=(Button)findViewById(R.id.bt_move);
        mBtSave=(Button)findViewById(R.id.bt_save);
        mProgressBar=(ProgressBar)findViewById(R.id.progress);
        alarm_device=(TextView)findViewById(R.id.alarm_device);
        // Both buttons start disabled and dimmed. Save is enabled after a successful download, and
        // move after onHandler gets 161 with arg2 1.
        mBtMove.setEnabled(false);
        mBtMove.setAlpha(0.5f);
        mBtSave.setEnabled(false);
        mBtSave.setAlpha(0.5f);
        
        if (TextUtils.isEmpty(apic)) {
            loadImageFailed();
        }else {
            if (mBitmap!=null) {
                iv_alarm_image.setImageBitmap(mBitmap);
            }
        }
        if (!TextUtils.isEmpty(devNum)) {
        }

        mIbVideo.setOnClickListener(this);
        mBtMove.setOnClickListener(this);
        mBtSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_video:
                openVideo(v);
            
                break;
            case R.id.bt_save:
                // saveFile sets isSave once the file is written, so a second tap only shows a
                // toast. It also stops freeMe from deleting the saved file; a failed write leaves
                // it unset, for another try and the cleanup.
                if (isSave) {
                    ToastUtil.showShortToastByString(AlarmDetailPage.this,"已保存");
                }else {
                    //保存图片
                    if (mHDBitmap!=null) {
                        saveFile(mHDBitmap,savePath);
                    }
                }
                break;
            case R.id.bt_move:
                // The timeout toast is scheduled before the command is sent, so a clean event that
                // arrives within 5000 ms can cancel it in onSubscriptionEventReceived.
                handler.postDelayed(mRunnable, 5000);
                sendCMD(ComDataHelper.getInstance().buildCleanCMD());
                break;
        }
    }

    private void openVideo(View v) {
        // Set before disconnect so that onStop, which runs as ControlPage opens, does not
        // disconnect again.
        isGotoControlPage=true;
        disconnect();
        // ControlPage starts 500 ms after the disconnect call and gets this alarm's devNum and
        // isCleaning.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent=new Intent(AlarmDetailPage.this,ControlPage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ip", "");
                intent.putExtra("port", "9101");
                intent.putExtra("devName", "");
                intent.putExtra("devNum", devNum);
                intent.putExtra("devUser", "admin");
                intent.putExtra("devPwd", "");
                intent.putExtra("devChannelCount",
                        "1");
                intent.putExtra("connectChannel",
                        "1");
                intent.putExtra("isApConnect", false);
                intent.putExtra("isCleaning", isCleaning);
                startActivity(intent);
            }
        },500);
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        super.onHandler(what, arg1, arg2, obj);
        switch (what){
            // Results of the download started in downFile, with arg2 selecting the outcome.
            case 166:
                switch (arg2){
                    case 34:
                        Log.i("TAG", "run: 下载完成");
                        try {
                            // BitmapFactory.decodeFile returns null for an unreadable file instead
                            // of throwing, which is why the save click checks mHDBitmap for null.
                            mHDBitmap = BitmapFactory.decodeFile(savePath);
                            iv_alarm_image.setImageBitmap(mHDBitmap);
                            iv_alarm_image.setVisibility(View.VISIBLE);
                            alarm_device.setText("加载高清大图成功");
                            mBtSave.setEnabled(true);
                            mBtSave.setAlpha(1f);
                            // The file is removed right after decoding. Saving later re-encodes
                            // mHDBitmap back to the same path.
                            delFile(savePath);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 35:
                        try {
                            alarm_device.setText("加载高清大图失败");
                            iv_alarm_image.setVisibility(View.VISIBLE);


                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        break;
                }
                break;
            case 161:
                // Only arg2 1 enables the move button. Other values leave it as it is.
                if (arg2==1) {
                    mBtMove.setEnabled(true);
                    mBtMove.setAlpha(1f);
                }
                break;
        }
    }

    @Override
    public void uartCallback(JSONObject jsonParam) {
        String msg=jsonParam.getString("msg");
        //设置清理
        ComDataHelper.getInstance().getCleanCallback(msg);
        // The same msg goes to both the clean parser and the bind parser.
        ComDataHelper.getInstance().getBindCallback(msg);
    }

    @Override
    public void onSubscriptionEventReceived(DataBeanEvent event) {
        super.onSubscriptionEventReceived(event);
        switch (event.getMsgType()){
            case ComDataHelper.MSG_CLEAN:
                //移除清理超时提示
                handler.removeCallbacks(mRunnable);
                int[] msgData=event.getMsgData();
                //清理中 0，清理完成1，提示放入尿不湿2
                if (msgData[1] == 0) {
                    mBtMove.setText(R.string.device_cleaning);
                    mBtMove.setEnabled(false);
                    mBtMove.setAlpha(0.5f);
                    isCleaning=true;
                }
                if (msgData[1] == 1) {
                    new CustomDialog(AlarmDetailPage.this).setContentText(getResources().getString(R.string.device_cleaned)).setConfirmText(android.R.string.ok)
                            .show();
                    mBtMove.setText(R.string.device_clean);
                    mBtMove.setEnabled(true);
                    mBtMove.setAlpha(1f);
                    isCleaning=false;
                }
                if (msgData[1] == 2) {
                    new CustomDialog(AlarmDetailPage.this).setContentText(getString(R.string.please_add_diapers_to_device)).setConfirmText(android.R.string.ok)
                            .show();
                }

                break;
            case ComDataHelper.MSG_BIND:
                // Stores true under the devNum key, which onConnected reads so the bind-state
                // command is not sent again on later visits.
                PreferenceUtil.getInstance().putBooleanShareData(devNum, true);
                break;
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if (!TextUtils.isEmpty(apic)){
            //下载高清大图
            downFile(apic);
        }
        // The bind-state command goes out only when isAdmin is 1 and no true flag is stored for
        // devNum. It is sent 1000 ms after connecting.
        if (isAdmin == 1) {
            if(!PreferenceUtil.getInstance().getBooleanShareData(devNum)){
                mBtMove.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCMD(ComDataHelper.getInstance().buildBingStateCMD(1));
                    }
                },1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isGotoControlPage) {
            disconnect();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDisConnected(String msg) {
        super.onDisConnected(msg);
    }

    private void downFile(String apic) {
        if (channel!=null&&channel.isConnected()) {
            String filename = Utilities.getFormatDate(new Date()) + ".jpg";
            // For example, a formatted date of D gives ALARM_PATH + D + ".jpg". The name is set
            // before the download starts so onHandler and freeMe can use it.
            savePath=AppConsts.ALARM_PATH+filename;
            JniUtil.startRemoteDownload(channel.getIndex(), apic.getBytes(), savePath);
        }else {
            // Without a connected channel, no download starts and savePath stays as it was.
            loadImageFailed();
        }
    }

    private void loadImageFailed() {
        iv_alarm_image.setVisibility(View.VISIBLE);
        iv_alarm_image.setImageResource(R.mipmap.ic_alram_default);
        alarm_device.setText("加载高清大图失败,请检查SD卡连接");
    }

    @Override
    protected void freeMe() {
        super.freeMe();
        // A saved file is kept. If savePath is null because nothing was downloaded, delFile does
        // nothing.
        if(!isSave){
            delFile(savePath);
        }
    }

    private void delFile(String savePath) {
        if (!TextUtils.isEmpty(savePath)) {
            File file = new File(savePath);
            if(file.exists()){
                file.delete();
            }
        }
    }

    /**
     * Writes JPEG at quality 100, replacing any file at filePath. isSave and the success toast
     * follow only if no exception is thrown.
     */
    private void saveFile(Bitmap bm, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            FileOutputStream out;
            try
            {
                out=new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                isSave=true;
                ToastUtil.showShortToastByString(this,"保存成功");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Timeout toast. It is posted by the move click and removed when MSG_CLEAN arrives.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            ToastUtil.showShortToast(AlarmDetailPage.this,R.string.connfailed_timeout);
        }
    };

    private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the clean state the same way as an event with msgData[1] equal to 1, but
            // without showing the dialog.
            if (intent.getAction().equals("action_update_clean_status")) {
                mBtMove.setText(R.string.device_clean);
                mBtMove.setEnabled(true);
                mBtMove.setAlpha(1f);
                isCleaning=false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
}
