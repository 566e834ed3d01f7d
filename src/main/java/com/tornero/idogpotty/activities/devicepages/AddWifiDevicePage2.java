/*
 * Runs a five-step Wi-Fi setup flow over a device connection that comes from ConnectBaseActivity.
 * The pages are fragments in R.id.content that showFragment creates once and then hides or shows,
 * and position holds the visible step for back navigation. The pages call doConnect to open the
 * channel and sendConfigCMD to send the network name and password. onConnected passes the event on
 * to the fourth page by tag. isShowDisConnDialog is set to true in initSettings and cleared when
 * the config command goes out, which stops the inherited disconnect handling. freeMe closes the
 * connection.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.support.v4.app.FragmentTransaction;
import android.view.SurfaceView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.fragments.AddWifiDeviceDelegate;
import com.tornero.idogpotty.fragments.AddWifiDeviceFivePage2;
import com.tornero.idogpotty.fragments.AddWifiDeviceFourPage2;
import com.tornero.idogpotty.fragments.AddWifiDeviceOnePage2;
import com.tornero.idogpotty.fragments.AddWifiDeviceThreePage2;
import com.tornero.idogpotty.fragments.AddWifiDeviceTwoPage2;
import com.dratelor.Jni;

public class AddWifiDevicePage2 extends ConnectBaseActivity  implements  AddWifiDeviceDelegate {
    private AddWifiDeviceOnePage2 mAddWifiDeviceOnePage;
    private AddWifiDeviceTwoPage2 mAddWifiDeviceTwoPage;
    private AddWifiDeviceThreePage2 mAddWifiDeviceThreePage;
    private AddWifiDeviceFourPage2 mAddWifiDeviceFourPage;
    private AddWifiDeviceFivePage2 mAddWifiDeviceFivePage;
    private int position;
    /**
     * While true, onDisConnected passes disconnects to the inherited handler. Only sendConfigCMD
     * sets it to false.
     */
    private boolean isShowDisConnDialog;

    @Override
    protected void initSettings() {
        super.initSettings();
        isShowDisConnDialog=true;
    }

    @Override
    protected void initUi() {
        // Builds the SurfaceView and holder for the inherited playSurface and surfaceHolder fields
        // before the layout is set. This surface is not added to the layout here.
        playSurface = new SurfaceView(this);
        surfaceHolder = playSurface.getHolder();
        setContentView(R.layout.layout_add_wifi_device);
        getSupportFragmentManager().beginTransaction().replace(R.id.content,mAddWifiDeviceOnePage = AddWifiDeviceOnePage2.newInstance()).commit();
    }

    @Override
    protected void onDisConnected(String devNumber) {
        if (isShowDisConnDialog) {
            super.onDisConnected(devNumber);
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The lookup uses the tag given when page four is added in showFragment, so the two
        // strings must stay the same. It returns null until that page has been added.
        AddWifiDeviceFourPage2 fourPage=(AddWifiDeviceFourPage2) getSupportFragmentManager().findFragmentByTag("AddWifiDeviceFourPage");
        if (fourPage != null) {
            fourPage.onConnected();
        }
    }

    public void doConnect(){
        if (!channel.isConnected()) {
            connect();
        } 
    }
    public void sendConfigCMD(String ssid,String pwd){
        if (channel != null) {
            // Cleared before the command is sent, so any later disconnect skips
            // super.onDisConnected. Nothing in this class sets it back to true.
            isShowDisConnDialog=false;
            // For ssid "Home" and pwd "abc1" this gives "wifi_ssid=Home;wifi_pwd=abc1;". Nothing
            // is sent when channel is null.
            String content=String.format("wifi_ssid=%s;wifi_pwd=%s;",ssid,pwd);
            Jni.sendString(channel.getIndex(), (byte) 81, true,
                    2, 11, content);
        }
    }

    @Override
    public void onBackPressed() {
        // After page five reports that its send button was clicked, back closes the whole flow
        // instead of stepping back.
        if(position==5&&mAddWifiDeviceFivePage!=null&&mAddWifiDeviceFivePage.isSendButtonClicked){
            finish();
        }else if(position>1){
            // Back from page four skips page three and lands on page two. Back from page 3 or 2
            // goes back one, so 3 goes to 2.
            if(position==4)
                position-=2;
            else
                position--;
            showFragment(position,null);
        }else {
            super.onBackPressed();
        }
    }
    @Override
    public void showFragment(int position, Object data) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every page that exists is hidden first, so only the page chosen below stays visible in
        // the one transaction.
        hideFragment(ft);
        this.position=position;
        switch (position) {
            case 1:
                if (mAddWifiDeviceOnePage == null) {
                    mAddWifiDeviceOnePage=AddWifiDeviceOnePage2.newInstance();
                    ft.add(R.id.content,mAddWifiDeviceOnePage);
                } else {
                    ft.show(mAddWifiDeviceOnePage);
                }
                break;
            case 2:
                if (mAddWifiDeviceTwoPage == null) {
                    mAddWifiDeviceTwoPage=AddWifiDeviceTwoPage2.newInstance();
                    ft.add(R.id.content,mAddWifiDeviceTwoPage);
                } else {
                    ft.show(mAddWifiDeviceTwoPage);
                }
                break;
            case 3:
                if (mAddWifiDeviceThreePage == null) {
                    mAddWifiDeviceThreePage=AddWifiDeviceThreePage2.newInstance();
                    // The tag lets this page be found through the fragment manager without using
                    // the field.
                    ft.add(R.id.content,mAddWifiDeviceThreePage,"AddWifiDeviceThreePage");
                } else {
                    ft.show(mAddWifiDeviceThreePage);
                }
                break;
            case 4:
                if (mAddWifiDeviceFourPage == null) {
                    mAddWifiDeviceFourPage=AddWifiDeviceFourPage2.newInstance();
                    ft.add(R.id.content,mAddWifiDeviceFourPage,"AddWifiDeviceFourPage");
                } else {
                    ft.show(mAddWifiDeviceFourPage);
                }
                break;
            case 5:
                if (mAddWifiDeviceFivePage == null) {
                    // data must be a DataBean or null, or the cast throws ClassCastException. It
                    // reaches this field only when page five is first created.
                    mAddWifiDeviceFivePage=AddWifiDeviceFivePage2.newInstance((AddWifiDeviceFivePage2.DataBean)data);
                    ft.add(R.id.content,mAddWifiDeviceFivePage);
                } else {
                    AddWifiDeviceFivePage2.newInstance((AddWifiDeviceFivePage2.DataBean) data);// takes the corrected credentials
                    ft.show(mAddWifiDeviceFivePage);
                }
                break;
        }

        ft.commit();
    }

    private void hideFragment(FragmentTransaction ft) {
        if (mAddWifiDeviceOnePage!= null) {
            ft.hide(mAddWifiDeviceOnePage);
        }
        if (mAddWifiDeviceTwoPage!= null) {
            ft.hide(mAddWifiDeviceTwoPage);
        }
        if (mAddWifiDeviceThreePage!= null) {
            ft.hide(mAddWifiDeviceThreePage);
        }
        if (mAddWifiDeviceFourPage!= null) {
            ft.hide(mAddWifiDeviceFourPage);
        }
        if (mAddWifiDeviceFivePage!= null) {
            ft.hide(mAddWifiDeviceFivePage);
        }
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // Closes the device channel when the activity is freed.
        disconnect();
    }


}
