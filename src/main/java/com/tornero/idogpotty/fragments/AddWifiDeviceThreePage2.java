/*
 * The connection step of the Wi-Fi device setup. It asks the host AddWifiDevicePage2 activity to
 * connect as soon as the view is built, and again on each tap of the retry button. Next stays
 * hidden until the host calls onConnected. The back button returns to step 2 rather than closing
 * the activity.
 */
package com.tornero.idogpotty.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.AddWifiDevicePage2;
import com.tornero.idogpotty.utils.ToastUtil;

public class AddWifiDeviceThreePage2 extends BaseFragment {
    private Button tv_connres;
    private Button nextStep;

    public static AddWifiDeviceThreePage2 newInstance() {
        return new AddWifiDeviceThreePage2();
    }


    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_three2;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        ImageButton back = (ImageButton) view.findViewById(R.id.close);
        tv_connres = (Button) view.findViewById(R.id.tv_connres);
        nextStep = (Button) view.findViewById(R.id.next_step);
        // INVISIBLE keeps Next's space in the layout while hiding it until onConnected makes it
        // visible.
        nextStep.setVisibility(View.INVISIBLE);
        // The host must be an AddWifiDevicePage2, because the unchecked cast throws
        // ClassCastException for any other activity.
        tv_connres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddWifiDevicePage2)mActivity).doConnect();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back shows step 2 again instead of finishing, so the user can redo the earlier
                // step.
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(2, null);
                }
            }
        });
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(4, null);
                }
            }
        });

        ((AddWifiDevicePage2)mActivity).doConnect();
    }

    /**
     * Called once the connection succeeds. It uses the nextStep field set in initView, so it must
     * not run before the view is built.
     */
    public void onConnected() {
        ToastUtil.showShortToast(mActivity,R.string.connect_success);
        nextStep.setVisibility(View.VISIBLE);
    }

}
