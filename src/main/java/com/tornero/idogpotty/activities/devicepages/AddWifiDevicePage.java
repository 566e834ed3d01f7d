/*
 * Runs a two-step flow for adding a Wi-Fi device by swapping fragments inside R.id.content. initUi
 * puts the first page in place with replace, and after that the pages move between steps by
 * calling showFragment through AddWifiDeviceDelegate. Each page is created once and then hidden or
 * shown instead of being rebuilt. The position field holds the visible step and decides what back
 * does.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.support.v4.app.FragmentTransaction;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.fragments.AddWifiDeviceDelegate;
import com.tornero.idogpotty.fragments.AddWifiDeviceOnePage;
import com.tornero.idogpotty.fragments.AddWifiDeviceTwoPage;
import com.dratelor.base.BaseActivity;

public class AddWifiDevicePage extends BaseActivity implements  AddWifiDeviceDelegate {
    private AddWifiDeviceOnePage mAddWifiDeviceOnePage;
    private AddWifiDeviceTwoPage mAddWifiDeviceTwoPage;
    /**
     * Stays 0 after initUi, which does not set it; only showFragment sets it to a step number.
     */
    private int position;

    @Override
    protected void initSettings() {
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.layout_add_wifi_device);
        // The instance is kept in the field, so a later showFragment(1) shows this same page
        // instead of adding a second copy.
        getSupportFragmentManager().beginTransaction().replace(R.id.content,mAddWifiDeviceOnePage = AddWifiDeviceOnePage.newInstance()).commit();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onBackPressed() {
        // Steps back one page, so position 2 calls showFragment(1). At 1, or at 0 before any
        // showFragment call, back goes to the activity's normal handling.
        if(position>1){
            position--;
            showFragment(position,null);
        }else {
            super.onBackPressed();
        }
    }
    @Override
    public void showFragment(int position, Object data) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Hiding every page that exists first leaves only the chosen one visible. A position other
        // than 1 or 2 hides them all and shows nothing.
        hideFragment(ft);
        this.position=position;
        switch (position) {
            case 1:
                if (mAddWifiDeviceOnePage == null) {
                    mAddWifiDeviceOnePage=AddWifiDeviceOnePage.newInstance();
                    ft.add(R.id.content,mAddWifiDeviceOnePage);
                } else {
                    ft.show(mAddWifiDeviceOnePage);
                }
                break;
            case 2:
                if (mAddWifiDeviceTwoPage == null) {
                    mAddWifiDeviceTwoPage=AddWifiDeviceTwoPage.newInstance();
                    ft.add(R.id.content,mAddWifiDeviceTwoPage);
                } else {
                    ft.show(mAddWifiDeviceTwoPage);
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
    }


}
