/*
 * Drives the launch flow from start to finish under Robolectric and saves a PNG of each screen it
 * reaches: the welcome activity, then the main page once for each bottom tab. The back end is
 * started first. The intent the welcome screen starts after its delay is read back from the
 * shadow, and that same intent builds the main page, so its extras carry through. Each capture
 * draws the window's decor view into a bitmap, relying on the native graphics mode set on the
 * class.
 */
package com.dratelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.widget.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start (README): the back end, then the launcher under Robolectric with native graphics; a PNG of each screen it
 * passes (the welcome screen, then each tab of the main screen) goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

	@Test
	public void welcomeThenEachTab() throws Exception {
		StubServer.ensureStarted();
		JVWelcomeActivity welcome = Robolectric.buildActivity(JVWelcomeActivity.class).setup().get();
		shot(welcome, "1-welcome");
		// Runs 2.5 s of main-looper time so the welcome screen's delayed start of the main page
		// fires; WelcomeTest places that start between 2.4 s and 2.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), next.getComponent().getClassName());

		MainPage main = Robolectric.buildActivity(MainPage.class, next).setup().get();
		BottomNavigationViewEx navigation = (BottomNavigationViewEx) main.findViewById(R.id.bottomNavigation);
		int[] tabs = {R.id.navigation_device, R.id.navigation_store, R.id.navigation_cart, R.id.navigation_me};
		String[] names = {"2-device", "3-store", "4-cart", "5-me"};
		for (int i = 0; i < tabs.length; i++) {
			navigation.setSelectedItemId(tabs[i]);
			// Ten rounds of a real 100 ms sleep plus an idle give work finishing off the main
			// thread time to post its results back before the shot is taken.
			for (int wait = 0; wait < 10; wait++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			shot(main, names[i]);
		}
	}

	/**
	 * Idles first so pending posted work and layout land, then draws the decor view at its
	 * laid-out size; a zero width or height would make Bitmap.createBitmap throw.
	 */
	private static void shot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// Passes when the folder already exists or is created now; the directory check comes first
		// because mkdirs returns false for a folder that is already there.
		assertTrue(dir.isDirectory() || dir.mkdirs());
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// The quality value 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
