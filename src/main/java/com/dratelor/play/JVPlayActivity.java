package com.dratelor.play;

import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.devicepages.ConnectBaseActivity;

/**
 * Live view of the channel typed in on the demo's connect screen (normal or AP connect). The extras are
 * the ones ConnectBaseActivity reads; the channel is rendered to a surface shown on this page.
 */
public class JVPlayActivity extends ConnectBaseActivity {

    private FrameLayout playFrame;
    private TextView playState;

    @Override
    protected void initUi() {
        setContentView(R.layout.activity_jv_play);
        playFrame = (FrameLayout) findViewById(R.id.play_frame);
        playState = (TextView) findViewById(R.id.play_state);
        TextView playDevice = (TextView) findViewById(R.id.play_device);
        String ip = getIntent().getStringExtra("ip");
        playDevice.setText(getString(R.string.play_device, TextUtils.isEmpty(devNum) ? ip : devNum,
                channel.getIndex() + 1));
        super.initUi();
    }

    /** Each attempt renders to a new surface: it replaces the old one in the frame. */
    @Override
    protected void connect() {
        if (playSurface != null) {
            playFrame.removeView(playSurface);
        }
        playState.setText(R.string.connecting);
        super.connect();
        playFrame.addView(playSurface, 0);
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        super.onHandler(what, arg1, arg2, obj);
        switch (what) {
            case 161:
                playState.setText(channel.isConnected() ? R.string.connect_ok : R.string.connect_failed);
                break;
            case 169:
                playState.setText(R.string.play_playing);
                break;
            default:
                break;
        }
    }
}
