/*
 * Runs the app under Robolectric with its manifest application. It checks that start-up sets up
 * the application singleton, the push notification callback and the HTTP service, and that the
 * current notifier follows whichever page is resumed. The last test calls the push callback
 * directly with several payloads. It then reads back the posted notifications, keyed by the page
 * each content intent opens.
 */
package com.dratelor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tornero.idogpotty.activities.devicepages.AlarmListPage;
import com.tornero.idogpotty.activities.devicepages.LooDetailPage;
import com.tornero.idogpotty.activities.devicepages.RecShareActivity;
import com.tornero.idogpotty.activities.login.LoginPage;
import com.tornero.idogpotty.http.Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** The application starts from the manifest, and a push becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationJobsTest {

	@Test
	public void applicationStartsAndABaseActivityOpensOnIt() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
		assertNotNull(XGPushManager.getNotifactionCallback());
		assertNotNull(Http.getInstance().getNormalService());

		LoginPage page = Robolectric.setupActivity(LoginPage.class);
		// The activity just set up becomes the one that receives device events.
		assertSame(page, MainApplication.getInstance().getCurrentNotifyer());
		assertFalse(page.isFinishing());
	}

	@Test
	public void aPageTheUserComesBackToGetsTheDeviceEventsAgain() {
		// Both pages are paused and only the first is resumed. Destroying the second must not take
		// the notifier away from the resumed first page.
		ActivityController<LoginPage> first = Robolectric.buildActivity(LoginPage.class).setup().pause();
		ActivityController<LoginPage> second = Robolectric.buildActivity(LoginPage.class).setup().pause();
		first.resume();
		second.stop().destroy();
		assertSame(first.get(), MainApplication.getInstance().getCurrentNotifyer());
	}

	@Test
	public void eachPushTypeOpensItsPageAndAnotherTypePostsNothing() {
		push("{\"type\":\"0\",\"device_mac\":\"H20190001\"}");
		push("{\"type\":\"1\",\"device_mac\":\"H20190002\",\"surplus_aps_count\":\"5\",\"image_url\":\"a.jpg\"}");
		push("{\"type\":\"2\",\"device_mac\":\"H20190003\",\"token\":\"admin-token\"}");
		push("{\"type\":\"9\",\"device_mac\":\"H20190004\"}");
		push("{\"device_mac\":\"H20190005\"}");
		// The unknown type 9, a payload without a type, and a null payload must not add another
		// target page.
		push(null);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<String, Intent> opened = new HashMap<>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
			opened.put(intent.getComponent().getClassName(), intent);
		}
		// Notifications are collected by target class, so exactly three keys means one page for
		// each of types 0, 1 and 2.
		assertEquals(3, opened.size());
		Intent alarms = opened.get(AlarmListPage.class.getName());
		assertEquals("H20190001", alarms.getStringExtra("devNum"));
		// The port extra is not in the payload, so the push handling adds it itself.
		assertEquals("9101", alarms.getStringExtra("port"));
		Intent pads = opened.get(LooDetailPage.class.getName());
		assertEquals("H20190002", pads.getStringExtra("devNum"));
		// The payload's surplus_aps_count is passed on as loo_rest.
		assertEquals("5", pads.getStringExtra("loo_rest"));
		Intent share = opened.get(RecShareActivity.class.getName());
		assertEquals("H20190003", share.getStringExtra("device_mac"));
		// token is renamed to admin_token, while device_mac keeps its name.
		assertEquals("admin-token", share.getStringExtra("admin_token"));
	}

	private static void push(String customContent) {
		// Title and content are fixed; only the custom content changes between calls.
		XGPushManager.getNotifactionCallback().handleNotify(new XGNotifaction("报警", "内容", customContent));
	}
}
