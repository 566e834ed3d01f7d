/*
 * Tests the main page's tabs, its store action, double back to exit, the prompt shown when
 * notifications are off, and the push tag set from the location's province. start builds the page
 * against the stub server and keeps its controller, so close can tear it down after each test.
 * shown walks the support fragments and asserts at most one is visible, which is how a tab switch
 * is detected. select drives the bottom navigation and idles so the fragment transaction commits.
 * The location test reaches the page's private location client by reflection to give its geocoder
 * a fixed answer.
 */
package com.tornero.idogpotty.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.fragments.MainCartPage;
import com.tornero.idogpotty.fragments.MainDevicePage;
import com.tornero.idogpotty.fragments.MainMePage;
import com.tornero.idogpotty.fragments.MainStorePage;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.BottomNavigationViewEx;
import com.xiaowei.core.rx.RxBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import stubserver.StubServer;

/** The main screen's four tabs, the store action, back to exit, the notification dialog, the push tag. */
@RunWith(RobolectricTestRunner.class)
public class MainPageJobsTest {
	/**
	 * Set by start and used by close and by the test that recreates the page; it stays null in a
	 * test that fails before start.
	 */
	private ActivityController<MainPage> controller;

	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private MainPage start(Intent intent) {
		StubServer.ensureStarted();
		controller = Robolectric.buildActivity(MainPage.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static Fragment shown(MainPage page) {
		Fragment visible = null;
		// Every fragment the manager holds is counted, so any extra visible fragment fails the
		// one-tab check.
		for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
			if (!fragment.isHidden()) {
				assertNull("one tab at a time", visible);
				visible = fragment;
			}
		}
		// Null when every fragment is hidden.
		return visible;
	}

	private static void select(MainPage page, int itemId) {
		((BottomNavigationViewEx) page.findViewById(R.id.bottomNavigation)).setSelectedItemId(itemId);
		// Without this idle the tab's fragment transaction may not have run yet, and shown would
		// still see the previous tab.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachBottomItemShowsItsTabAndKeepsTheOthers() {
		MainPage page = start(new Intent());
		Fragment device = shown(page);
		assertTrue(device instanceof MainDevicePage);
		select(page, R.id.navigation_store);
		assertTrue(shown(page) instanceof MainStorePage);
		select(page, R.id.navigation_cart);
		assertTrue(shown(page) instanceof MainCartPage);
		select(page, R.id.navigation_me);
		Fragment me = shown(page);
		assertTrue(me instanceof MainMePage);
		select(page, R.id.navigation_device);
		// assertSame proves the device tab was hidden and shown again, not rebuilt.
		assertSame(device, shown(page));
		select(page, R.id.navigation_me);
		assertSame(me, shown(page));

		// Kept from before the recreate, to check later that the dropped page's label stops
		// updating.
		TextView oldName = (TextView) me.getView().findViewById(R.id.tv_username);
		String before = oldName.getText().toString();

		// recreate destroys and rebuilds the activity; the rebuilt page must come back on the me
		// tab.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(controller.get()) instanceof MainMePage);
		// The page that recreate dropped no longer follows the login event; the new one does.
		PreferenceUtil.getInstance().putShareData("user_tel", "13900000024");
		final TextView name = (TextView) controller.get().findViewById(R.id.tv_username);
		// Posts event 10002 until the new page's name label shows the phone saved in preferences,
		// up to 50 tries of 100 ms looper time; repeating the post covers a subscriber that was
		// not yet attached the first time.
		for (int i = 0; i < 50 && !"13900000024".equals(name.getText().toString()); i++) {
			RxBus.getInstance().post(new DataBeanEvent(10002));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("13900000024", name.getText().toString());
		// The old label keeps its text, so the dropped page's subscription ended with it.
		assertEquals(before, oldName.getText().toString());
	}

	@Test
	public void payScreenActionSelectsTheStore() {
		// The intent action alone selects the store tab at start, both in the fragments and in the
		// navigation bar.
		MainPage page = start(new Intent("action_setUp_SelectedItemId"));
		assertTrue(shown(page) instanceof MainStorePage);
		assertEquals(R.id.navigation_store, ((BottomNavigationViewEx) page.findViewById(R.id.bottomNavigation)).getSelectedItemId());
	}

	@Test
	public void backOnceShowsTheHintTwiceWithinTwoSecondsCloses() {
		MainPage page = start(new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// No clock time passes between the two presses, so the second one falls well inside the
		// two-second window.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(page.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void notificationsOffOfferTheAppSettings() {
		Context app = RuntimeEnvironment.getApplication();
		// Notifications are turned off before start, so the page shows its dialog during setup.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		MainPage page = start(new Intent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_confirm).performClick();
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent carries a package: URI, whose scheme-specific part is the app's
		// package name.
		assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
	}

	@Test
	public void aLocationFixTagsPushWithTheProvinceOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The permission and the GPS provider are set before start so the page can register for
		// location updates during setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainPage page = start(new Intent());
		// Reads the private fields mLocClient and geocoder by reflection; renaming either field
		// breaks this test.
		Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mLocClient"), "geocoder");
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("广东省");
		((ShadowGeocoder) Shadow.extract(geocoder)).setFromLocation(Collections.singletonList(address));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.1);
		fix.setLongitude(113.3);
		fix.setTime(System.currentTimeMillis());
		// The fix carries the current time on both the wall clock and the elapsed clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(fix);
		// Polls up to 500 times at 20 ms, about 10 s, because the tag only appears after real time
		// passes.
		for (int i = 0; i < 500 && !XGPushManager.getTags().contains("广东省"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one tag, taken from the address's admin area.
		assertEquals(Collections.singleton("广东省"), XGPushManager.getTags());

		// The geocoder now returns another province for the same fix, yet the tag set must stay
		// unchanged: the page tags only once.
		address.setAdminArea("浙江省");
		shadowOf(locationManager).simulateLocation(fix);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singleton("广东省"), XGPushManager.getTags());
	}
}
