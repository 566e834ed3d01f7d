/*
 * Checks the welcome activity's ways out. With no extras it starts the main page after a delay or
 * at once on a touch. With notification extras it starts the page the type extra selects, passing
 * on device details under new names. The helper next asserts which activity was started and that
 * the welcome screen is finishing. Each case then advances the clock to prove no second start
 * follows.
 */
package com.dratelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dratelor.AppConsts;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.activities.devicepages.LooDetailPage;
import com.tornero.idogpotty.activities.devicepages.RecShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The welcome screen opens the main page, or the page a notification names. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Takes the next started intent off the shadow, so a later call sees only starts made after
     * this one; if nothing was started, the intent is null and the component lookup throws instead
     * of failing an assertion.
     */
    private static Intent next(JVWelcomeActivity welcome, Class<?> page) {
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        return next;
    }

    @Test
    public void startOpensMainPageAfterWaitOrTouch() {
        JVWelcomeActivity welcome = Robolectric.buildActivity(JVWelcomeActivity.class).setup().get();
        assertEquals("Ver 1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(new File(AppConsts.ALARM_PATH).isDirectory());
        assertTrue(ImageLoader.getInstance().isInited());
        // 2400 ms is just short of the delay, so nothing has started yet; the next 100 ms crosses
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(welcome, MainPage.class);

        welcome = Robolectric.buildActivity(JVWelcomeActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A down event at (10, 10) starts the main page at once, without waiting for the delay.
        welcome.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        next(welcome, MainPage.class);
        // Running the clock past the delay afterwards must not start the main page a second time,
        // so the touch path leaves no timed start pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    private static Intent notified(String type, Class<?> page) {
        // Launch extras naming a device; in the test below, type "0", "1" and "2" choose the alarm
        // list, the pad detail page and the share page.
        Intent launch = new Intent().putExtra("devNum", "H20190001").putExtra("type", type)
                .putExtra("surplus_aps_count", "4").putExtra("token", "tk1");
        JVWelcomeActivity welcome = Robolectric.buildActivity(JVWelcomeActivity.class, launch).setup().get();
        Intent opened = next(welcome, page);
        // The chosen page opens straight from setup, and 3 s later no main page follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        return opened;
    }

    @Test
    public void notificationLaunchOpensAlarmsPadsOrShare() {
        Intent alarms = notified("0", AlarmListPage.class);
        assertEquals("H20190001", alarms.getStringExtra("devNum"));
        // The alarm page also receives port 9101, which the launch extras never carried, so the
        // welcome screen supplies it.
        assertEquals("9101", alarms.getStringExtra("port"));
        // surplus_aps_count is passed on under the name loo_rest.
        assertEquals("4", notified("1", LooDetailPage.class).getStringExtra("loo_rest"));
        Intent share = notified("2", RecShareActivity.class);
        // devNum and token are passed on as device_mac and admin_token for the share page.
        assertEquals("H20190001", share.getStringExtra("device_mac"));
        assertEquals("tk1", share.getStringExtra("admin_token"));
    }
}
