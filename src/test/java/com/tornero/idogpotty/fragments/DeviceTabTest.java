/*
 * Drives the device tab of MainPage under Robolectric against the in-process StubServer. The test
 * seeds an account, a bound device, its pad counts and two unread alarms at the server, then
 * starts MainPage logged out. It logs in through preferences plus an RxBus event. It waits on the
 * main looper for the list to fill, then checks one row's text and its two click targets. It binds
 * a second device and posts a reload event, deletes a device by long press, and finally destroys
 * the activity to check that the list's poll is removed.
 */
package com.tornero.idogpotty.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.activities.devicepages.AddWifiDevicePage2;
import com.tornero.idogpotty.activities.devicepages.DevSettingPage;
import com.tornero.idogpotty.adapters.DevListAdapter;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.xiaowei.core.rx.RxBus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The device tab (MainDevicePage, the first tab of MainPage). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {

    /** Idles the main looper until the condition holds (the back end answers on a worker thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep followed by a main-looper idle, so the wait gives up
        // after roughly ten seconds; idling runs whatever the worker thread has posted back to the
        // main thread, and a condition already true skips the loop.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluates the condition once more so that a condition which turned true on the last idle
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for n rows and lays the list out. */
    static void awaitRows(RecyclerView list, int n) throws InterruptedException {
        // The item count includes the add footer, so n is the number of devices plus one: one row
        // when logged out, two with one device.
        await(() -> list.getAdapter().getItemCount() == n);
        layout(list);
    }

    static void layout(View list) {
        // Gives the list a fixed 1080 by 4000 pixel frame and lays it out, so view holders are
        // bound for every row these tests use; findViewHolderForAdapterPosition gives null for a
        // row that has not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountsDevicesReloadsOnEventsAndStopsItsPollWhenGone() throws Exception {
        // Zeroes the static lastClickTime so that a click recorded by an earlier test in this JVM
        // cannot affect the clicks below.
        Field lastTap = QMUIDisplayHelper.class.getDeclaredField("lastClickTime"); // a tap of an earlier test
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
        StubServer server = StubServer.ensureStarted();
        String token = server.newAccount("13900000901", "secret901");
        server.bind("13900000901", "H77000901");
        // Rest 7 of 30 and two unread alarms feed the "7" in tv_loo_rest and the alarm count "2"
        // asserted below.
        server.setPads("H77000901", 7, 30);
        server.addAlarm("H77000901", false);
        server.addAlarm("H77000901", false);
        // Starting offline makes the first load show only the add footer.
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", false);
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class).setup();
        MainPage main = controller.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        awaitRows(list, 1); // logged out: only the add footer

        // Token and online flag are stored before event 10002 is posted, because the reload the
        // event starts has to find them.
        PreferenceUtil.getInstance().putShareData("user_token", token);
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
        RxBus.getInstance().post(new DataBeanEvent(10002)); // logged in
        awaitRows(list, 2);
        // The device list and its online state come from separate calls, so this waits again and
        // re-lays out each round until the state text has been bound.
        await(() -> { // the online poll answers too
            layout(list);
            return text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_item_devstate).length() > 0;
        });
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("I-Dogpotty-H77000901", text(row, R.id.tv_item_devname));
        assertTrue(text(row, R.id.tv_loo_rest).contains("7"));
        assertEquals(main.getString(R.string.device_online), text(row, R.id.tv_item_devstate));
        ViewGroup alarm = (ViewGroup) row.findViewById(R.id.ib_alarm).getParent();
        // The alarm count is the last child of the alarm button's parent.
        assertEquals("2", ((TextView) alarm.getChildAt(alarm.getChildCount() - 1)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ib_share).getVisibility()); // its admin

        row.findViewById(R.id.ib_set).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(DevSettingPage.class.getName(), settings.getComponent().getClassName());
        assertEquals("H77000901", settings.getStringExtra("devNum"));
        // Matches the stub's deviceChannel "1" for every device.
        assertEquals("1", settings.getStringExtra("connectChannel"));
        // With one device, position 1 is the add footer.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddWifiDevicePage2.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("isApConnect", false));

        // Binding at the server alone changes nothing on screen; the list reloads only when 10006
        // is posted.
        server.bind("13900000901", "H77000902"); // added elsewhere (10006)
        RxBus.getInstance().post(new DataBeanEvent(10006));
        awaitRows(list, 3);

        // a long press on a preview asks to delete that device: cancel keeps it, confirm unbinds it
        row = list.findViewHolderForAdapterPosition(0).itemView;
        // The server keeps devices in a HashMap, so either device may be first; the mac is read
        // from the row instead of assumed.
        String mac = text(row, R.id.tv_item_devname).substring("I-Dogpotty-".length());
        row.findViewById(R.id.iv_item_goodspre).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // Idles so that any work posted by the cancel runs before the unchanged count and admin
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("13900000901", server.deviceState(mac).getString("admin"));
        row.findViewById(R.id.iv_item_goodspre).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // Confirming unbinds at the server, the admin becomes null, and the list drops to one
        // device plus the footer.
        awaitRows(list, 2);
        assertNull(server.deviceState(mac).getString("admin"));
        assertFalse(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tv_item_devname).endsWith(mac));

        DevListAdapter adapter = (DevListAdapter) list.getAdapter();
        // While the activity lives, the adapter's handler holds the pending detail poll; after
        // pause, stop and destroy that callback must be gone.
        assertTrue(adapter.mHander.hasCallbacks(adapter.getDevDetaiRunnable));
        controller.pause().stop().destroy();
        assertFalse(adapter.mHander.hasCallbacks(adapter.getDevDetaiRunnable));
    }
}
