/*
 * Walks each way of adding a device against the stub server and the Jni layer: typing an id,
 * scanning a QR code, a LAN search, the hotspot and smart-config wizards, sound-wave setup, the
 * Wi-Fi search that binds a found device, the MIUI guidance page, and sharing a device with other
 * phone numbers. Each test that needs an account logs in by saving a fresh account's token in
 * preferences. It then drives pages through their views and checks the result in the server's
 * device state, the Jni device record, or the events this class collects from the RxBus. The
 * static helpers wait on conditions while idling the looper, advance looper time, set the
 * connected Wi-Fi, and find views on the wizard step currently shown.
 */
package com.tornero.idogpotty.activities.devicepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dratelor.Jni;
import com.dratelor.JniUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.CapturesPage;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.utils.QMUIDisplayHelper;
import com.xiaowei.core.rx.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** Adding a device (by id, QR, LAN, the Wi-Fi wizards, sound, search), MIUIActivity and sharing. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    private static final String UNIT = "H20190009"; // the stand-in's device being set up (its own hotspot)
    /**
     * Phone numbers and device ids differ from test to test, so server state one test leaves
     * behind does not collide with another.
     */
    private final StubServer server = StubServer.ensureStarted();
    /**
     * Synchronized because the RxBus subscriber adds to it while the tests stream over it.
     */
    private final List<DataBeanEvent> events = Collections.synchronizedList(new ArrayList<DataBeanEvent>());

    @Before
    public void setUp() throws Exception {
        // Subscribes before each test so every DataBeanEvent posted during it is recorded, such as
        // 10006 after a bind.
        RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(events::add);
        forgetTaps();
    }

    /** The clock starts again in each test, so a tap of an earlier test must not count as the last one. */
    static void forgetTaps() throws Exception {
        // Resets QMUIDisplayHelper's private static lastClickTime by reflection; with it at 0, the
        // first tap of a test is never treated as a repeat.
        Field last = QMUIDisplayHelper.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms real sleep plus a looper idle, about 10 s in all, give work
        // on other threads time to post back; the final check reports the timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void later(long millis) {
        // Advances the main looper's clock and runs whatever falls due; no real time passes, so
        // work on other threads gets no extra time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String logIn(String phone) {
        String token = server.newAccount(phone, "secret");
        PreferenceUtil.getInstance().putShareData("user_token", token);
        PreferenceUtil.getInstance().putBooleanShareData("isAccountOnline", true);
        return token;
    }

    /** The phone joins the Wi-Fi ssid. */
    static void onWifi(String ssid) {
        // A fresh WifiInfo with the SSID set becomes the WifiManager's connection info, which
        // pages read to learn the current network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The extras the device tab's footer and MIUIActivity put for the hotspot (AP) connection. */
    static Intent apIntent(Class<?> page) {
        // An empty devNum with isApConnect true marks a connection through the device's own
        // hotspot rather than by id.
        return new Intent(RuntimeEnvironment.getApplication(), page).putExtra("ip", "").putExtra("port", "9101")
                .putExtra("devNum", "").putExtra("devUser", "admin").putExtra("devPwd", "")
                .putExtra("devChannelCount", "1").putExtra("connectChannel", "1").putExtra("isApConnect", true);
    }

    /** A view of the wizard step on screen. */
    static View step(FragmentActivity wizard, int id) {
        // Idles first so a step change that was just committed is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            // The first visible fragment that has a view is taken as the current step; a step not
            // yet created has no view.
            if (!f.isHidden() && f.getView() != null) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no step shown");
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    static PopupWindow popup() {
        // The latest popup window shown anywhere in the app, not only by one page.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().findViewById(R.id.dialog_confirm).performClick();
    }

    static Intent next(Activity page, Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through a handler
        // Each call takes one started intent off the shadow, so repeated calls walk through the
        // starts in order.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Live threads of java.util.Timer. */
    static long timers() {
        // Counts live threads whose names start with Timer-, the default name java.util.Timer
        // gives its thread; tests compare the count before and after a page to show its timers
        // stop.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** With no send count, the sound page asks for it: nothing is sent and the page is not locked. */
    static void noCountSendsNothing(Activity page) {
        // With the count field empty, each of the two send buttons must only show a toast.
        type(page.findViewById(R.id.send_counts1), "");
        int toasts = ShadowToast.shownToastCount();
        page.findViewById(R.id.send_old_btn).performClick();
        page.findViewById(R.id.send_new_btn).performClick();
        // Exactly two new toasts, one per button, and the latest one carries the empty-input text.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(page.getString(R.string.normal_input_null), ShadowToast.getTextOfLatestToast());
        // The new-mode button stays enabled, so a rejected send does not lock the page.
        assertTrue(page.findViewById(R.id.send_new_btn).isEnabled());
        // Restores a count of 3 so later sends on the page have one.
        type(page.findViewById(R.id.send_counts1), "3");
    }

    static void layout(View root) {
        // Measures and lays out at 1080 by 1920 so view holders and touch targets exist for clicks
        // and drags.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void addByIdBindsWithTheStoreIdAndRefusesADeviceBoundToAnother() throws Exception {
        logIn("13900000911");
        DevAddMethodsPage2 methods = Robolectric.buildActivity(DevAddMethodsPage2.class).setup().get();
        // The add button is hidden while the id field is empty.
        assertEquals(View.GONE, methods.findViewById(R.id.btn_add).getVisibility());
        type(methods.findViewById(R.id.et_add_device), "H77000911");
        methods.findViewById(R.id.btn_add).performClick();
        Intent add = next(methods, DevAddPage.class);
        assertEquals("H77000911", add.getStringExtra("ystid"));

        DevAddPage page = Robolectric.buildActivity(DevAddPage.class, add).setup().get();
        System.setProperty("URL_HEAD", server.url() + "down/"); // a path the back end does not serve
        page.findViewById(R.id.add_dev).performClick();
        // The failing path must surface as the network-exception toast.
        await(() -> page.getString(R.string.network_exception).equals(ShadowToast.getTextOfLatestToast()));
        // The working base URL is restored before the second try.
        System.setProperty("URL_HEAD", server.url());
        page.findViewById(R.id.add_dev).performClick();
        await(() -> dialog().isShowing() && dialog().findViewById(R.id.et) != null); // "05": first binding asks the store id
        // The store id typed into the prompt is sent with the bind.
        type(dialog().findViewById(R.id.et), "10000000001");
        confirm();
        await(page::isFinishing);
        // The server now records this phone as the device's admin, and a 10006 event carrying the
        // id was posted.
        assertEquals("13900000911", server.deviceState("H77000911").getString("admin"));
        assertTrue(events.stream().anyMatch(e -> e.getMsgType() == 10006 && "H77000911".equals(e.getMsgStringData())));

        server.newAccount("13900000912", "secret");
        server.bind("13900000912", "H77000912");
        // This device already belongs to another account.
        DevAddPage refused = Robolectric.buildActivity(DevAddPage.class, new Intent().putExtra("ystid", "H77000912")).setup().get();
        refused.findViewById(R.id.add_dev).performClick();
        await(() -> ShadowToast.getLatestToast() != null && refused.isFinishing());
        // The server's refusal text is shown and the page closes, while the device's owner stays
        // unchanged.
        assertEquals("该设备已被其他账号绑定", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000912", server.deviceState("H77000912").getString("admin"));
    }

    @Test
    public void lanSearchAndQrCodeOpenDevAddPageWithTheDeviceId() throws Exception {
        DevAddMethodsPage methods = Robolectric.buildActivity(DevAddMethodsPage.class).setup().get();
        methods.findViewById(R.id.mode_other).performClick();
        // The LAN search shows a progress dialog; the wait ends once the latest alert dialog is no
        // longer that progress dialog.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // the search ended
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView devices = (ListView) shadowOf(chooser).getView();
        int i = 0;
        // Finds the row whose item is the wanted id; if the id is missing, the loop runs past the
        // end and the adapter throws.
        while (!"H20190005".equals(devices.getAdapter().getItem(i))) {
            i++;
        }
        devices.setItemChecked(i, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("H20190005", next(methods, DevAddPage.class).getStringExtra("ystid"));

        later(1000); // a tap within 0.5 s of the last one is ignored
        methods.findViewById(R.id.iv_qr).performClick();
        Intent scan = next(methods, CapturesPage.class);
        // A plain id with result_type 1 opens the add page with that id.
        shadowOf(methods).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", "H20190006"));
        assertEquals("H20190006", next(methods, DevAddPage.class).getStringExtra("ystid"));
        // A comma-separated string in the share QR format is not used as an id; the page only
        // toasts it after the parse label.
        shadowOf(methods).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", "token,x,H1"));
        assertEquals("解析结果:token,x,H1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotspotWizardSendsTheCorrectedHomeWifiToTheDeviceThenSearches() throws Exception {
        logIn("13900000921");
        // The phone is put on the device's hotspot, which is named after the device id.
        onWifi("I-Dogpotty-" + UNIT);
        AddWifiDevicePage2 wizard = Robolectric.buildActivity(AddWifiDevicePage2.class, apIntent(AddWifiDevicePage2.class)).setup().get();
        ((CheckBox) step(wizard, R.id.cb_next)).setChecked(true);
        step(wizard, R.id.next_step).performClick();
        ((CheckBox) step(wizard, R.id.cb_next)).setChecked(true);
        step(wizard, R.id.next_step).performClick(); // on the device's hotspot: step four connects to the device
        // Waits until channel 0 reports the device id.
        await(() -> UNIT.equals(Jni.connectedId(0)));

        // The Wi-Fi list: the location permission's answer reaches the step, then the scan fills the list.
        step(wizard, R.id.wifi_list).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        // The first permission is denied and the others granted; the deny toast appears, and the
        // list can still be filled below.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals(wizard.getString(R.string.permisstion_deny), ShadowToast.getTextOfLatestToast());
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        shadowOf((WifiManager) wizard.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        // The scan-results broadcast makes the page read the faked scan and fill the popup's list.
        wizard.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        RecyclerView wifiList = (RecyclerView) popup().getContentView().findViewById(R.id.recycler_view);
        await(() -> wifiList.getAdapter().getItemCount() == 1);
        layout(wifiList);
        // Choosing the row copies its SSID into the step's name field.
        wifiList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("HomeNet", ((TextView) step(wizard, R.id.wifi_name1)).getText().toString());

        // A wrong password is entered first; next and then close return to the step to correct it
        // before anything is sent.
        type(step(wizard, R.id.wifi_pwd1), "wrong");
        step(wizard, R.id.next_step).performClick();
        step(wizard, R.id.close).performClick(); // back to step four before sending, to correct the password
        type(step(wizard, R.id.wifi_pwd1), "right123");
        step(wizard, R.id.next_step).performClick();
        step(wizard, R.id.send_new_btn).performClick();
        // The device receives the SSID and password in this key=value form, sent through the
        // hotspot.
        assertEquals("wifi_ssid=HomeNet;wifi_pwd=right123;", Jni.device(UNIT).wifi);
        assertEquals("ap", Jni.device(UNIT).wifiVia);

        // 15 s of looper time passes so the wait after sending elapses before next is tapped.
        later(15000);
        step(wizard, R.id.next_step).performClick();
        confirm(); // heard the device's sound
        // The search page receives the home SSID, and the wizard finishes.
        assertEquals("HomeNet", next(wizard, DevSearchPage.class).getStringExtra("ssid"));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void smartConfigAndSoundWavesCarryTheHomeWifiToTheDevice() throws Exception {
        // Smart config uses the phone's current network; the Jni record marks this kind of send as
        // elian.
        onWifi("HomeNet");
        AddWifiDevicePage smart = Robolectric.buildActivity(AddWifiDevicePage.class).setup().get();
        ((CheckBox) step(smart, R.id.cb_next)).setChecked(true);
        step(smart, R.id.next_step).performClick();
        type(step(smart, R.id.wifi_name1), "HomeNet");
        type(step(smart, R.id.wifi_pwd1), "elian123");
        step(smart, R.id.send_new_btn).performClick();
        assertEquals("elian", Jni.device(UNIT).wifiVia);
        assertTrue(Jni.device(UNIT).wifi.contains("elian123"));
        // 8 s of looper time passes before the next step.
        later(8000);
        ((CheckBox) step(smart, R.id.cb_next)).setChecked(true);
        step(smart, R.id.next_step).performClick();
        next(smart, DevSearchPage.class);

        DeviceSoundConfigPage sound = Robolectric.buildActivity(DeviceSoundConfigPage.class).setup().get();
        // Both sound pages refuse to send when the count is empty.
        noCountSendsNothing(sound);
        noCountSendsNothing(Robolectric.buildActivity(DevConfigSoundPage.class).setup().get());
        // The sound page fills the name field from the phone's current Wi-Fi.
        assertEquals("HomeNet", ((TextView) sound.findViewById(R.id.wifi_name1)).getText().toString());
        type(sound.findViewById(R.id.wifi_pwd1), "wave123");
        sound.findViewById(R.id.send_new_btn).performClick();
        // The new-mode sound send reaches the device with the SSID and password first, separated
        // by semicolons.
        await(() -> "sound-new".equals(Jni.device(UNIT).wifiVia));
        assertTrue(Jni.device(UNIT).wifi.startsWith("HomeNet;wave123;"));
        later(8000);
        sound.findViewById(R.id.next_step).performClick();
        assertEquals("HomeNet", next(sound, DevSearchPage.class).getStringExtra("ssid"));
    }

    @Test
    public void searchAsksToJoinTheConfiguredWifiThenBindsAFoundDevice() throws Exception {
        logIn("13900000941");
        onWifi("OtherNet");
        ActivityController<DevSearchPage> controller = Robolectric.buildActivity(DevSearchPage.class,
                new Intent().putExtra("ssid", "HomeNet")).setup();
        // On a different network, the page first shows a dialog naming the Wi-Fi to join.
        assertTrue(((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString().endsWith("HomeNet"));

        onWifi("HomeNet"); // back from the Wi-Fi settings
        // A pause and resume model the return from settings, after which the page searches on the
        // home network.
        controller.pause().resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView devices = (ListView) shadowOf(chooser).getView();
        int i = 0;
        // Search rows show the hotspot name, which is the id after the I-Dogpotty- prefix.
        while (!"I-Dogpotty-H20190005".equals(devices.getAdapter().getItem(i))) {
            i++;
        }
        devices.setItemChecked(i, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(controller.get()::isFinishing);
        // Binding the chosen row makes this phone the admin of H20190005.
        assertEquals("13900000941", server.deviceState("H20190005").getString("admin"));
        assertTrue(events.stream().anyMatch(e -> e.getMsgType() == 10006));
    }

    @Test
    public void leavingTheSmartConfigStepEndsItsScansAndElian() throws Exception {
        // Timer threads alive before the page opens, for comparison.
        long timers = timers();
        ActivityController<AddWifiDevicePage> smart = Robolectric.buildActivity(AddWifiDevicePage.class).setup();
        ((CheckBox) step(smart.get(), R.id.cb_next)).setChecked(true);
        step(smart.get(), R.id.next_step).performClick();
        step(smart.get(), R.id.send_new_btn).performClick();
        // Sending starts exactly one timer thread.
        assertEquals(timers + 1, timers());
        smart.pause().stop().destroy();
        // Destroying the page must end that timer thread.
        await(() -> timers() == timers);
        // Calling sendElian directly after the page is gone must leave the device's Wi-Fi
        // unchanged; String.valueOf keeps a null value from throwing.
        JniUtil.sendElian("LateNet", "late123", (byte) 3);
        assertFalse(String.valueOf(Jni.device(UNIT).wifi).contains("LateNet"));
    }

    @Test
    public void searchResumedBeforeItEndsOffersEachIdOnceAndOkTakesTheRowChosen() throws Exception {
        logIn("13900000942");
        onWifi("HomeNet");
        ActivityController<DevSearchPage> controller = Robolectric.buildActivity(DevSearchPage.class,
                new Intent().putExtra("ssid", "HomeNet")).setup();
        // The dialog shown at setup, kept so a newer chooser can be told apart from it.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().resume().pause().resume(); // back twice: two searches, two end messages
        // Waits for a chooser newer than that first dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView devices = (ListView) shadowOf(chooser).getView();
        int i = 0;
        while (!"I-Dogpotty-H20190007".equals(devices.getAdapter().getItem(i))) {
            i++;
        }
        devices.setItemChecked(i, true);
        controller.pause().resume(); // back again with the chooser open: a new search starts
        // OK must still bind the row that was checked before the new search began.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(controller.get()::isFinishing);
        assertEquals("13900000942", server.deviceState("H20190007").getString("admin"));
    }

    @Test
    public void miuiGuidanceLeadsToTheOnePageHotspotSetup() throws Exception {
        // The MIUI page's other-methods link opens the method list, and its next button opens the
        // one-page hotspot setup.
        MIUIActivity miui = Robolectric.buildActivity(MIUIActivity.class).setup().get();
        miui.findViewById(R.id.tv_other_methods).performClick();
        next(miui, DevAddMethodsPage.class);
        miui.findViewById(R.id.next_step).performClick();
        Intent config = next(miui, DevConfigAPPage.class);

        onWifi("I-Dogpotty-" + UNIT);
        long timers = timers();
        ActivityController<DevConfigAPPage> controller = Robolectric.buildActivity(DevConfigAPPage.class, config).setup();
        DevConfigAPPage page = controller.get();
        // Once on the hotspot, the page connects to the device without any tap.
        await(() -> UNIT.equals(Jni.connectedId(0)));
        type(page.findViewById(R.id.wifi_name1), "HomeNet");
        type(page.findViewById(R.id.wifi_pwd1), "one123");
        shadowOf(page).setCurrentFocus(page.findViewById(R.id.wifi_pwd1));
        page.findViewById(R.id.wifi_list).performClick();
        SmartRefreshLayout pull = (SmartRefreshLayout) popup()
                .getContentView().findViewById(R.id.list_view_frame);
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        shadowOf((WifiManager) page.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        // pulling the list up scans again, and the gesture ends
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 900, 0));
        // A drag from y 900 up to y 300 pulls the list up, with no up event sent afterwards.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The new scan gives exactly one row.
        assertEquals(1, ((RecyclerView) pull.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.GONE, pull.getChildAt(pull.getChildCount() - 1).getVisibility()); // the load-more footer
        popup().dismiss();

        page.findViewById(R.id.send_new_btn).performClick();
        // The one-page setup sends the same key=value form as the wizard does.
        assertEquals("wifi_ssid=HomeNet;wifi_pwd=one123;", Jni.device(UNIT).wifi);
        later(8000);
        page.findViewById(R.id.next_step).performClick();
        confirm();
        assertEquals("HomeNet", next(page, DevSearchPage.class).getStringExtra("ssid"));
        controller.pause().stop().destroy();
        await(() -> timers() == timers); // its Wi-Fi scans end with the page
    }

    @Test
    public void shareToAPhoneShowsTheQrAndListsRecipientsPageByPage() throws Exception {
        String token = logIn("13900000961");
        server.bind("13900000961", "H77000961");
        // The share page builds a QR code for the device when it loads.
        DevSharePage share = Robolectric.buildActivity(DevSharePage.class, new Intent().putExtra("devNum", "H77000961")).setup().get();
        ImageView qr = (ImageView) share.findViewById(R.id.iv_qrcode);
        await(() -> qr.getDrawable() != null);
        share.findViewById(R.id.tv_share_qrcode).performClick();
        assertEquals(View.VISIBLE, qr.getVisibility());
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // Decoding the bitmap's pixels must give the word token, the owner's token and the device
        // id, separated by commas.
        assertEquals("token," + token + ",H77000961", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

        server.newAccount("13900009600", "secret");
        share.findViewById(R.id.tv_share_account).performClick();
        type(dialog().findViewById(R.id.et), "13900009600");
        // Sharing to a registered phone succeeds, and the server records the recipient.
        confirm();
        await(() -> share.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.shares("H77000961").containsKey("13900009600"));
        share.findViewById(R.id.tv_share_account).performClick();
        type(dialog().findViewById(R.id.et), "13900009699");
        confirm();
        // An unregistered phone leaves the server's message in the dialog's content.
        await(() -> "该手机号未注册".equals(((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString()));

        for (int i = 1; i <= 11; i++) { // eleven more recipients, through the same call
            // %02d gives 13900009601 to 13900009611, distinct from the first recipient,
            // 13900009600.
            String phone = String.format("139000096%02d", i);
            server.newAccount(phone, "secret");
            JSONObject body = new JSONObject().fluentPut("token", token).fluentPut("device_mac", "H77000961").fluentPut("share_telephone", phone);
            // Calls the share API directly and blocks until the reply arrives.
            Http.getInstance().getNormalService().devShare(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).toBlocking().first();
        }
        share.findViewById(R.id.tv_share_list).performClick();
        DevShareListPage list = Robolectric.buildActivity(DevShareListPage.class, next(share, DevShareListPage.class)).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        SmartRefreshLayout content = (SmartRefreshLayout) list.findViewById(R.id.content);
        // The list first loads 10 of the 12 recipients.
        await(() -> rows.getAdapter().getItemCount() == 10 && !content.isRefreshing());
        System.setProperty("URL_HEAD", server.url() + "down/"); // the first pull-up fails
        // Two pulls: the first runs against the failing base URL, the second with the base
        // restored, after which the count must reach 12.
        for (int pull = 0; pull < 2; pull++) {
            layout(list.getWindow().getDecorView());
            long t = SystemClock.uptimeMillis();
            content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 1500, 0));
            content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, 300, 0)); // pull up: the next page
            // Waits on the layout's private mLoading field, read by reflection, so each load ends
            // before the next pull.
            await(() -> !(Boolean) ReflectionHelpers.getField(content, "mLoading"));
            System.setProperty("URL_HEAD", server.url());
        }
        await(() -> rows.getAdapter().getItemCount() == 12);

        layout(list.getWindow().getDecorView());
        // Row 0 is 13900009600, the recipient added through the dialog; tapping it and confirming
        // removes that share.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();
        await(() -> rows.getAdapter().getItemCount() == 11);
        // The server now holds 11 shares, without the removed phone.
        assertEquals(11, server.shares("H77000961").size());
        assertFalse(server.shares("H77000961").containsKey("13900009600"));
    }
}
