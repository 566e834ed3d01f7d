/*
 * Exercises playback against the stub server and the Jni layer. On the alarm list, a tap on an
 * alarm's video label first connects the device channel, and a second tap opens remote playback,
 * whose clip must land in the alarm folder. The live player must show a SurfaceView and report
 * either playing or a failed connect. Account, binding and alarm are seeded on the server and in
 * preferences before the main page is built. Helpers idle the main looper, read a label, and wait
 * for a RecyclerView to fill and lay it out so a row's view holder exists.
 */
package com.dratelor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dratelor.AppConsts;
import com.dratelor.Jni;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubserver.StubServer;

/** Remote playback of an alarm's clip, and the player's surface and state. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {

    /**
     * Repeats the idle so tasks posted after an earlier pass still run before the caller checks
     * state.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Waits for the list's rows, lays it out and gives the row at position. */
    private static View row(RecyclerView list, int position, int rows) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, and stops once the count matches; if it
        // never does, the row lookup below finds no holder and fails with a NullPointerException.
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(10);
            idle();
        }
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the list is measured and laid out at 1080 by 1920 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void anAlarmsVideoLabelFetchesTheClipIntoTheAlarmFolderAndPlaysIt() throws Exception {
        StubServer server = StubServer.ensureStarted();
        // newAccount returns the account's token, which is saved under user_token along with the
        // online flag before any page is built.
        PreferenceUtil.getInstance().putShareData("user_token", server.newAccount("13900000406", "secret406"));
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
        server.bind("13900000406", "H20190007");
        server.addAlarm("H20190007", true);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        // Waits for two rows on the device list, then taps the alarm button in row 0 to open that
        // device's alarm list.
        row((RecyclerView) main.findViewById(R.id.recycler_view), 0, 2).findViewById(R.id.ib_alarm).performClick();
        ActivityController<AlarmListPage> list = Robolectric.buildActivity(AlarmListPage.class,
                shadowOf(main).getNextStartedActivity()).setup();
        View video = row((RecyclerView) list.get().findViewById(R.id.recycler_view), 0, 1).findViewById(R.id.tv_video);
        video.performClick(); // the first tap connects the channel
        idle();
        assertEquals("H20190007", Jni.connectedId(0));
        // The second tap, with the channel now connected, starts the playback page.
        video.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Playback is built while the list, and so its channel, is still alive.
        JVRemotePlayBackActivity page = Robolectric.buildActivity(JVRemotePlayBackActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.playback_playing), text(page, R.id.playback_state));
        String path = shadowOf((VideoView) page.findViewById(R.id.playback_video)).getVideoPath();
        // The path doubles as the assertion message, so a failure shows where the clip went; the
        // file must sit under the alarm folder and be non-empty.
        assertTrue(path, path.startsWith(AppConsts.ALARM_PATH) && new File(path).length() > 0);

        // Leaving the list disconnects its channel: then the device cannot send the clip.
        list.pause().stop().destroy();
        // The same intent again, now that the list's channel is gone, must end in the failed
        // state.
        page = Robolectric.buildActivity(JVRemotePlayBackActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.playback_failed), text(page, R.id.playback_state));
    }

    @Test
    public void playerShowsTheSurfaceAndItsState() {
        // Direct-connection extras: an empty ip, isApConnect false, and a devNum the device
        // answers to.
        Intent intent = new Intent().putExtra("ip", "").putExtra("port", "9101").putExtra("devNum", "H20190007")
                .putExtra("devUser", "admin").putExtra("devPwd", "").putExtra("devChannelCount", "1")
                .putExtra("connectChannel", "1").putExtra("isApConnect", false);
        JVPlayActivity page = Robolectric.buildActivity(JVPlayActivity.class, intent).setup().get();
        idle();
        assertEquals(page.getString(R.string.play_playing), text(page, R.id.play_state));
        // The player puts its SurfaceView in the frame as the first child.
        assertTrue(((FrameLayout) page.findViewById(R.id.play_frame)).getChildAt(0) instanceof SurfaceView);

        // A number the device does not answer to.
        page = Robolectric.buildActivity(JVPlayActivity.class, intent.putExtra("devNum", "H12345678")).setup().get();
        idle();
        assertEquals(page.getString(R.string.connect_failed), text(page, R.id.play_state));
    }
}
