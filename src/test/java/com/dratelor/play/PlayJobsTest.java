package com.dratelor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dratelor.AppConsts;
import com.dratelor.Jni;
import com.dratelor.JniUtil;
import com.dratelor.bean.Device;
import com.tornero.idogpotty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Issue 4 job 6 (remote playback) and issue 11 job 2 (the player's surface state). */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {

    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void playbackFetchesTheClipIntoTheAlarmFolderAndPlaysIt() {
        // AlarmListPage opens playback while its channel 1 (index 0) is connected.
        JniUtil.connectDevice(new Device("", 9101, "H", 20190007, "admin", "", false, 1).getChannelList().get(0),
                null, "", false);
        Intent intent = new Intent().putExtra("IndexOfChannel", 0).putExtra("acBuffStr", "/sd/rec/alarm1.mp4")
                .putExtra("imgPath", "http://127.0.0.1/image/alarm1.jpg");
        JVRemotePlayBackActivity page = Robolectric.buildActivity(JVRemotePlayBackActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.playback_playing), text(page, R.id.playback_state));
        String path = shadowOf((VideoView) page.findViewById(R.id.playback_video)).getVideoPath();
        assertTrue(path, path.startsWith(AppConsts.ALARM_PATH) && new File(path).length() > 0);

        // Without a connection the device cannot send the clip.
        JniUtil.disconnectChannel(0);
        page = Robolectric.buildActivity(JVRemotePlayBackActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.playback_failed), text(page, R.id.playback_state));
    }

    @Test
    public void playerShowsTheSurfaceAndItsState() {
        Intent intent = new Intent().putExtra("ip", "").putExtra("port", "9101").putExtra("devNum", "H20190007")
                .putExtra("devUser", "admin").putExtra("devPwd", "").putExtra("devChannelCount", "1")
                .putExtra("connectChannel", "1").putExtra("isApConnect", false);
        JVPlayActivity page = Robolectric.buildActivity(JVPlayActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.play_playing), text(page, R.id.play_state));
        assertTrue(((FrameLayout) page.findViewById(R.id.play_frame)).getChildAt(0) instanceof SurfaceView);

        // A number the device does not answer to.
        page = Robolectric.buildActivity(JVPlayActivity.class, intent.putExtra("devNum", "H12345678")).setup().get();
        idle();
        assertEquals(page.getString(R.string.connect_failed), text(page, R.id.play_state));
    }
}
