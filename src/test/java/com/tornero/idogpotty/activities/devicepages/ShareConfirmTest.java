/*
 * Drives the share-confirmation page twice with one push intent: once to cancel it and once to
 * confirm it. The device lists are then checked against the stub back end. Logging in, opening
 * pages, calling the back end, collecting bus events and waiting all use the static helpers of
 * DevicePagesJobsTest, which share that class's server field. Pages opened through those helpers
 * are closed after each test.
 */
package com.tornero.idogpotty.activities.devicepages;

import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.await;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.open;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.call;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.events;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.logInWithDevice;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tornero.idogpotty.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** Confirming or cancelling a device shared to this account (RecShareActivity, from push type "2"). */
@RunWith(RobolectricTestRunner.class)
public class ShareConfirmTest {

    /**
     * Fetches the token's device list from store/app/myequipment.php and looks for the mac
     * anywhere in the serialized answer. This is a plain substring test on the whole JSON text,
     * not a lookup of a device field.
     */
    static boolean listed(String token, String mac) throws Exception {
        JSONObject query = new JSONObject();
        query.put("token", token);
        return call("store/app/myequipment.php", query).toJSONString().contains(mac);
    }

    @After
    public void tearDown() {
        DevicePagesJobsTest.closeAll();
    }

    @Test
    public void cancelClosesWithNoCallAndConfirmAddsTheSharedDevice() throws Exception {
        // Sets the static server field on DevicePagesJobsTest before any of its helpers run.
        DevicePagesJobsTest.server = StubServer.ensureStarted();
        String mac = "H20190005";
        final String adminToken = logInWithDevice("13900004301", mac);
        // The receiving account is logged in with a null device, so the test expects the mac to
        // reach its list only through the share.
        final String myToken = logInWithDevice("13900004302", null);
        // the extras MainApplication puts for a push of type "2"
        Intent push = new Intent(RuntimeEnvironment.getApplication(), RecShareActivity.class)
                .putExtra("device_mac", mac).putExtra("admin_token", adminToken).putExtra("apic", "a.jpg")
                .putExtra("HDimage_url", "/alarm/a.jpg").putExtra("devNum", mac).putExtra("isNeedAlert", false);
        // Collection starts before either page opens, so the event sent on confirming is already
        // recorded when it is checked.
        List<Integer> events = events();

        RecShareActivity cancelled = open(RecShareActivity.class, push);
        cancelled.findViewById(R.id.bt_cancel).performClick();
        // Cancel is checked without waiting: the page must already be finishing when the click
        // returns, and the device list must still lack the mac.
        assertTrue(cancelled.isFinishing());
        assertFalse(listed(myToken, mac));

        final RecShareActivity page = open(RecShareActivity.class, push);
        page.findViewById(R.id.btn_confirm).performClick();
        // Confirming waits for the page to finish before the bus event and the device list are
        // checked.
        await(page::isFinishing);
        assertTrue(events.contains(10006));
        assertTrue(listed(myToken, mac));
    }
}
