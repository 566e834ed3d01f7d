/*
 * An alternative first step of the Wi-Fi device setup, with the same checkbox-gated Next button,
 * step 1 voice prompt and lifecycle handling of a shared SoundPlayer field. It adds a tip link
 * that leaves this flow: tapping it opens the DevSearchPage activity and finishes the current one.
 * Next asks the host to show step 2 when the host is an AddWifiDeviceDelegate. The close button
 * finishes the host activity.
 */
package com.tornero.idogpotty.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.DevSearchPage;
import com.tornero.idogpotty.utils.SoundPlayer;

public class AddWifiDeviceOnePage2 extends BaseFragment {
    public static final String TAG = "AddWifiDeviceTwoPage";

    private SoundPlayer mSoundPlayer;

    public static AddWifiDeviceOnePage2 newInstance() {
        return new AddWifiDeviceOnePage2();
    }


    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_one2;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        ImageButton back = (ImageButton) view.findViewById(R.id.close);
        Button  btnNext = (Button) view.findViewById(R.id.next_step);
        TextView tv_tip_2 = (TextView) view.findViewById(R.id.tv_tip_2);

        // The tip opens device search in a new activity and finishes this one, so this page is no
        // longer on the back stack once search is showing.
        tv_tip_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, DevSearchPage.class);
                startActivity(intent);
                mActivity.finish();
            }
        });

        CheckBox cbNext = (CheckBox) view.findViewById(R.id.cb_next);

        // Next stays disabled and at half alpha until the checkbox is ticked. Unticking the box
        // disables and dims it again.
        btnNext.setEnabled(false);
        btnNext.setAlpha(0.5f);

        cbNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               btnNext.setEnabled(isChecked);
                btnNext.setAlpha(isChecked ? 1.0f : 0.5f);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing step 2 is left to the host activity. Any other kind of host ignores the
                // tap.
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(2, null);
                }
            }
        });

        // Initialize and play audio
        mSoundPlayer = SoundPlayer.getInstance(mActivity);
        // The player is stored in the field so that pause, resume, hide and destroy all reach the
        // same player instance.
        mSoundPlayer.playStep1Sound();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When hidden, the prompt stops. When shown again, the player is fetched and the step 1
        // prompt plays again.
        if (hidden && mSoundPlayer != null) {
            mSoundPlayer.stopAudio();
        } else {
            // When returning to fragment, reinitialize and play audio
            mSoundPlayer = SoundPlayer.getInstance(mActivity);
            mSoundPlayer.playStep1Sound();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume goes on with the paused prompt.
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips resuming when initView has not yet set the player.
        if (mSoundPlayer != null) {
            mSoundPlayer.resumeAudio();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released when the fragment is destroyed.
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }
}
