/*
 * Shows a downloaded alarm clip. initSettings reads the channel index and both paths from the
 * intent. initUi shows the picture and starts the download into a new file under ALARM_PATH. The
 * result event reaches onNotify on the reporting thread and is reposted to the handler, so
 * onHandler updates the views on the UI thread. savePath is only set when a remote path was given,
 * and onHandler plays from it.
 */
package com.dratelor.play;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.dratelor.AppConsts;
import com.dratelor.JniUtil;
import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.Utilities;

import java.util.Date;

/**
 * Plays an alarm's recording from the device's card over the connected channel: shows the alarm picture,
 * fetches the clip into the alarm folder, then plays it.
 */
public class JVRemotePlayBackActivity extends BaseActivity {

    private int channelIndex;
    private String remotePath;
    private String imgPath;
    private String savePath;
    private TextView playbackState;
    private ImageView playbackImage;
    private VideoView playbackVideo;

    @Override
    protected void initSettings() {
        // Missing extra defaults to 0, the first channel.
        channelIndex = getIntent().getIntExtra("IndexOfChannel", 0);
        remotePath = getIntent().getStringExtra("acBuffStr");
        imgPath = getIntent().getStringExtra("imgPath");
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.activity_remote_playback);
        playbackState = (TextView) findViewById(R.id.playback_state);
        playbackImage = (ImageView) findViewById(R.id.playback_image);
        playbackVideo = (VideoView) findViewById(R.id.playback_video);
        if (!TextUtils.isEmpty(imgPath)) {
            Glide.with(this).load(imgPath).into(playbackImage);
        }
        // Without a remote path no download starts, so no 166 event follows and the page keeps
        // showing only the picture.
        if (TextUtils.isEmpty(remotePath)) {
            playbackState.setText(R.string.playback_no_video);
            return;
        }
        playbackState.setText(R.string.playback_downloading);
        // A new timestamped name on each visit; it is kept in the field because onHandler plays
        // from it.
        savePath = AppConsts.ALARM_PATH + Utilities.getFormatDate(new Date()) + ".mp4";
        JniUtil.startRemoteDownload(channelIndex, remotePath.getBytes(), savePath);
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
        // Reposting through the handler moves the view changes onto the UI thread.
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
        // 166: the download ended, 34 with the clip at savePath, 35 without.
        if (what != 166) {
            return;
        }
        if (arg2 == 34) {
            playbackState.setText(R.string.playback_playing);
            playbackImage.setVisibility(View.GONE);
            playbackVideo.setVideoPath(savePath);
            playbackVideo.start();
        } else if (arg2 == 35) {
            playbackState.setText(R.string.playback_failed);
        }
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // Stops the player when the page is freed, including when playback is still running.
        playbackVideo.stopPlayback();
    }
}
