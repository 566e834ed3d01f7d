/*
 * First step of the Wi-Fi device setup. It shows a confirmation checkbox that gates the Next
 * button, passes the user on to step 2 through the host activity, and plays the step 1 voice
 * prompt. The SoundPlayer field is shared by initView and the lifecycle callbacks. They pause,
 * resume, stop or release the prompt as the fragment is paused, hidden or destroyed.
 */
package com.tornero.idogpotty.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.SoundPlayer;

public class AddWifiDeviceOnePage extends BaseFragment {
    public static final String TAG = "AddWifiDeviceTwoPage";

    private CheckBox cbNext;
    private SoundPlayer mSoundPlayer;

    public static AddWifiDeviceOnePage newInstance() {
        return new AddWifiDeviceOnePage();
    }


    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_wifi_device_one;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        ImageButton back = (ImageButton) view.findViewById(R.id.close);
        cbNext = (CheckBox) view.findViewById(R.id.cb_next);
        Button btnNext = (Button) view.findViewById(R.id.next_step);
        // Next starts dimmed and disabled. Only the checkbox listener below turns it on, so the
        // user must tick the box first.
        btnNext.setAlpha(0.5f);
        btnNext.setEnabled(false);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A host that does not implement AddWifiDeviceDelegate ignores the tap. Otherwise
                // index 2 asks for the next step with no arguments.
                if (mActivity instanceof AddWifiDeviceDelegate) {
                    ((AddWifiDeviceDelegate) mActivity).showFragment(2, null);
                }
            }
        });
        cbNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnNext.setAlpha(isChecked ? 1.0f : 0.5f);
                btnNext.setEnabled(isChecked);
            }
        });

        // Initialize and play audio
        mSoundPlayer = SoundPlayer.getInstance(mActivity);
        // The player is kept in a field so that onPause, onResume, onHiddenChanged and onDestroy
        // all act on the same prompt.
        mSoundPlayer.playStep1Sound();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment stops the prompt. Showing it again fetches the player and plays the
        // step 1 prompt again.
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
        // The null check covers callbacks that arrive before initView has assigned the player.
        if (mSoundPlayer != null) {
            mSoundPlayer.pauseAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSoundPlayer != null) {
            mSoundPlayer.resumeAudio();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment releases the player fetched in initView or onHiddenChanged.
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
    }
}
