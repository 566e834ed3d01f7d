/*
 * Robolectric tests for the alarm list, alarm detail, live view, file browser, pad and QR scanner
 * pages, plus the static helpers that DevSettingJobsTest also imports. Tests share two pieces of
 * static state: server, set in each setUp, and opened, to which open adds every controller and
 * which closeAll drives to destroyed and then empties. A test usually logs in with
 * logInWithDevice, opens a page with deviceIntent or alarmIntent, clicks its views and polls with
 * await, because server answers arrive on worker threads. call posts JSON straight to the server,
 * so back-end state can be checked or changed without going through a page.
 */
package com.tornero.idogpotty.activities.devicepages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.AppConsts;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dratelor.Jni;
import com.dratelor.bean.Device;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.storepages.CapturesPage;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.xiaowei.core.rx.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** Alarm list, alarm detail, live view, files, pads; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesJobsTest {
    /**
     * Static so that the static helpers and the other test class can reach it; each setUp assigns
     * it before any helper is used.
     */
    static StubServer server;

    /**
     * Holds every controller created through open, plus those that tests add by hand, until
     * closeAll destroys them.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
    }

    /** Pages left open would keep their event subscriptions into the next test. */
    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Steps every recorded page through pause, stop and destroy in lifecycle order, then empties
     * the list so no controller is torn down twice.
     */
    static void closeAll() {
        for (ActivityController<?> page : opened) {
            // A RuntimeException from one page (for example one that finished itself) is swallowed
            // so that the remaining pages are still closed.
            try {
                page.pause().stop();
                page.destroy();
            } catch (RuntimeException ignored) {
                // a page that already closed itself
            }
        }
        opened.clear();
        // Runs the main-looper work posted while the pages were being destroyed, before the next
        // test starts.
        idle();
    }

    static <T extends Activity> T open(Class<T> page, Intent intent) {
        // setup takes the activity through create, start and resume, so the returned page is
        // already showing.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    // ---- helpers shared by this package's tests ----

    static void idle() {
        // Runs the main-looper tasks that are due now; delayed tasks stay queued until idleFor
        // moves the clock past them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that becomes due, so delays
     * posted by pages can be passed without real waiting.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (server answers come from worker threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. Otherwise it is retried up to 1000 times, 10 ms apart (about 10 s of real time),
        // with the main looper idled after each sleep so posted results reach the UI.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checks once more after the loop so a timeout fails the test with the message "timed
        // out".
        assertTrue("timed out", condition.call());
    }

    /** Logs the account in (made on first use; token stored as the app stores it), with mac bound to it as admin. */
    static String logInWithDevice(String phone, String mac) {
        // The password is always "pw" plus the phone, so a later login finds the account that
        // newAccount created. A null token from login is the cue to create it.
        String token = server.login(phone, "pw" + phone);
        if (token == null) {
            token = server.newAccount(phone, "pw" + phone);
        }
        // Written under the preference keys that the tests read back, for example settings() in
        // DevSettingJobsTest reads user_token.
        PreferenceUtil.getInstance().putShareData("user_tel", phone);
        PreferenceUtil.getInstance().putShareData("user_token", token);
        // With a null mac the account is logged in without binding anything, as the pad-size test
        // does.
        if (mac != null) {
            server.bind(phone, mac);
        }
        return token;
    }

    /** The extras DevListAdapter.setIntent puts for a device row. */
    static Intent deviceIntent(Class<? extends Activity> page, String mac, String rest, String total) {
        // Every extra is a String except isAdmin and share_notice (int) and isApConnect (boolean);
        // rest and total are the pad counts given as text.
        return new Intent(RuntimeEnvironment.getApplication(), page).putExtra("isAdmin", 1)
                .putExtra("loo_rest", rest).putExtra("loo_total", total).putExtra("ip", "")
                .putExtra("devName", "").putExtra("port", "9101").putExtra("devNum", mac)
                .putExtra("devUser", "admin").putExtra("devPwd", "").putExtra("devChannelCount", "1")
                .putExtra("share_notice", 0).putExtra("connectChannel", "1")
                .putExtra("isApConnect", false).putExtra("size", "S");
    }

    /** The base extras AlarmListPage, AlarmDetailPage and the push starters put. */
    static Intent alarmIntent(Class<? extends Activity> page, String mac) {
        // Unlike deviceIntent it puts no isAdmin, pad counts or size, so callers such as the
        // detail test add what their page needs.
        return new Intent(RuntimeEnvironment.getApplication(), page).putExtra("ip", "")
                .putExtra("port", "9101").putExtra("devNum", mac).putExtra("devUser", "admin")
                .putExtra("devPwd", "").putExtra("devChannelCount", "1").putExtra("connectChannel", "1")
                .putExtra("isApConnect", false);
    }

    static void confirmLatestDialog() {
        // Assumes the most recent dialog has a dialog_confirm view, then idles so the work the
        // confirm click posts runs before the caller goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
    }

    static List<Integer> events() {
        final List<Integer> events = new ArrayList<>();
        // Records the message type of every DataBeanEvent posted after this call; the subscription
        // is not ended here.
        RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(e -> events.add(e.getMsgType()));
        return events;
    }

    static JSONObject call(String path, JSONObject body) throws Exception {
        // A synchronous POST of the JSON body to the server, so the answer is complete before the
        // next step runs.
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(server.url() + path).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        body.toString())).build()).execute();
        return JSON.parseObject(r.body().string());
    }

    /** The alarm's read status on the back end, or -1 when it is gone. */
    static int alarmStatus(String token, String mac, String id) throws Exception {
        // Only the first page of 20 alarms is searched, so an alarm beyond it also yields -1. An
        // alarm that has been opened reads 1, as the list test expects.
        JSONObject query = new JSONObject();
        query.put("token", token);
        query.put("device_mac", mac);
        query.put("pageSize", 20);
        query.put("pageNum", 1);
        JSONObject answer = call("store/app/myalarminfo.php", query);
        // Either object may be missing when the list is empty, so both are checked before the
        // loop.
        if (answer.getJSONObject("param") != null && answer.getJSONObject("param").getJSONArray("alarmList") != null) {
            for (Object o : answer.getJSONObject("param").getJSONArray("alarmList")) {
                if (id.equals(((JSONObject) o).getString("equipment_alarm_id"))) {
                    return ((JSONObject) o).getIntValue("equipment_alarm_status");
                }
            }
        }
        return -1;
    }

    static View row(RecyclerView list, int position) {
        // A measure and layout at an exact 1080 × 1920 make the layout manager lay out rows;
        // findViewByPosition returns null for a row that did not fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static File[] files(String dir) {
        // listFiles returns null for a missing directory, so a directory that has not been written
        // yet counts as zero files.
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    // ---- alarm list ----

    @Test
    public void alarmListLoadsReadsDeletesAndOpensTheDetail() throws Exception {
        String mac = "H20190001";
        final String token = logInWithDevice("13900004101", mac);
        final String plain = server.addAlarm(mac, false);
        final String withVideo = server.addAlarm(mac, true);
        final AlarmListPage page = open(AlarmListPage.class, deviceIntent(AlarmListPage.class, mac, "10", "10"));
        final RecyclerView list = page.findViewById(R.id.recycler_view);
        // Two alarms were added, and the server's order is not fixed, so the test tells which row
        // is first by comparing its title with the id of the alarm with video.
        await(() -> list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        boolean video = withVideo.equals(((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // The video marker shows only on the alarm with video and is INVISIBLE (not GONE)
        // otherwise.
        assertEquals(video ? View.VISIBLE : View.INVISIBLE, first.findViewById(R.id.tv_video).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_unread).getVisibility());
        final String firstId = video ? withVideo : plain;

        first.performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(AlarmDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals("9101", detail.getStringExtra("port"));
        assertNotNull(detail.getStringExtra("mHDimage_url"));
        // Opening the row hides its unread dot at once, and the back end later reports its status
        // as 1.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.iv_unread).getVisibility());
        await(() -> alarmStatus(token, mac, firstId) == 1);

        // A long click on the second row followed by a confirm deletes it; its id then cannot be
        // found on the back end (-1).
        row(list, 1).performLongClick();
        confirmLatestDialog();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(-1, alarmStatus(token, mac, video ? plain : withVideo));

        // The menu item followed by a confirm empties the list; a reload of page 1 through the
        // private refreshAlarmList then shows the no-result image.
        shadowOf(page).clickMenuItem(R.id.action_do2);
        confirmLatestDialog();
        await(() -> list.getAdapter().getItemCount() == 0);
        ReflectionHelpers.callInstanceMethod(page, "refreshAlarmList",
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        await(() -> page.findViewById(R.id.iv_no_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefreshDropsAlarmsDeletedElsewhereAndClosingEndsTheBusSubscription() throws Exception {
        String mac = "H20190005";
        String token = logInWithDevice("13900004107", mac);
        server.addAlarm(mac, false);
        JSONObject delete = new JSONObject();
        delete.put("token", token);
        delete.put("device_mac", mac);
        delete.put("alarm_object", "single");
        // The second alarm's id goes straight into a delete request that is sent only after the
        // page has listed both.
        delete.put("equipment_alarm_id", server.addAlarm(mac, false));
        delete.put("action", "delete");
        AlarmListPage page = open(AlarmListPage.class, deviceIntent(AlarmListPage.class, mac, "10", "10"));
        RecyclerView list = page.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Deletes the alarm on the back end without the page knowing, so only the refresh that
        // follows can drop it from the list.
        call("store/app/alarmaction.php", delete);
        ReflectionHelpers.callInstanceMethod(page, "refreshAlarmList",
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        await(() -> list.getAdapter().getItemCount() == 1);
        // Taken before closeAll so the assertion can show that destroying the page ended its bus
        // subscription.
        rx.Subscription bus = ReflectionHelpers.getField(page, "mBusSubscription");
        closeAll();
        assertTrue(bus.isUnsubscribed());
    }

    // ---- alarm detail ----

    @Test
    public void alarmDetailShowsTheDevicePictureSavesCleansAndOpensLiveView() throws Exception {
        String mac = "H20190001";
        logInWithDevice("13900004101", mac);
        // With 5 pads on the device, one clean from the detail page must leave 4.
        Jni.device(mac).pads = 5;
        Intent intent = alarmIntent(AlarmDetailPage.class, mac).putExtra("isAdmin", 1)
                .putExtra("bitmap", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .putExtra("mHDimage_url", "/alarm/hd1.jpg");
        AlarmDetailPage page = open(AlarmDetailPage.class, intent);
        final Button save = page.findViewById(R.id.bt_save);
        await(save::isEnabled);
        assertNotNull(((ImageView) page.findViewById(R.id.imageView)).getDrawable());
        int before = files(AppConsts.ALARM_PATH).length;
        save.performClick();
        // The count is checked right after the click, so the save must write its file before the
        // click returns.
        assertEquals(before + 1, files(AppConsts.ALARM_PATH).length);

        final Button clean = page.findViewById(R.id.bt_move);
        clean.performClick();
        await(() -> !clean.isEnabled());
        assertEquals(page.getString(R.string.device_cleaning), clean.getText().toString());
        // Moves looper time just past the device's cleaning time, after which the button is
        // enabled again and a dialog is showing.
        idleFor(Jni.cleanMillis + 100);
        await(clean::isEnabled);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, Jni.device(mac).pads);

        page.findViewById(R.id.ib_video).performClick();
        idleFor(600);
        Intent live = shadowOf(page).getNextStartedActivity();
        assertEquals(ControlPage.class.getName(), live.getComponent().getClassName());
        assertEquals("9101", live.getStringExtra("port"));
    }

    // ---- live view ----

    static ControlPage openLiveView(String mac, String channel) {
        // Write-storage permission is granted first so photos and videos can be saved, and
        // surfaceCreated is called by hand on each callback of the fake holder, which the test
        // needs before the page can draw.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The channel string is used for both the channel count and the channel to connect; "2"
        // makes the page drive index 1, as the second-channel test checks.
        ControlPage page = open(ControlPage.class, deviceIntent(ControlPage.class, mac, "10", "10").putExtra("alarmCount", 0)
                .putExtra("devChannelCount", channel).putExtra("connectChannel", channel));
        SurfaceView surface = page.findViewById(R.id.playSurface);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        idle();
        idle();
        return page;
    }

    @Test
    public void liveViewConnectsAndDrivesTheDevice() throws Exception {
        final String mac = "H20190002";
        logInWithDevice("13900004103", mac);
        // The mac-keyed flag starts false; after connecting, the page must set it true, save a
        // picture named after the mac in the external cache, and bind the device.
        PreferenceUtil.getInstance().putBooleanShareData(mac, false);
        final ControlPage page = openLiveView(mac, "1");
        assertEquals(mac, Jni.connectedId(0));
        assertEquals(9101, ((Device) ReflectionHelpers.getField(page, "device")).getPort());
        idleFor(1100);
        await(() -> PreferenceUtil.getInstance().getBooleanShareData(mac));
        assertTrue(new File(page.getExternalCacheDir(), mac + ".jpg").exists());
        assertTrue(Jni.device(mac).bound);

        final Button clean = page.findViewById(R.id.move);
        clean.performClick();
        await(() -> page.getString(R.string.device_cleaning).equals(clean.getText().toString()));

        int photos = files(AppConsts.CAPTURE_PATH).length;
        page.findViewById(R.id.ib_photo).performClick();
        // Taking a photo adds exactly one file before the click returns; the video button adds its
        // file on the first click and the second click stops it.
        assertEquals(photos + 1, files(AppConsts.CAPTURE_PATH).length);

        int videos = files(AppConsts.VIDEO_PATH).length;
        page.findViewById(R.id.ib_video).performClick();
        assertEquals(videos + 1, files(AppConsts.VIDEO_PATH).length);
        page.findViewById(R.id.ib_video).performClick();

        page.findViewById(R.id.ib_sound).performClick();
        assertTrue(Jni.isAudioOn(0));
        page.findViewById(R.id.ib_sound).performClick();
        assertFalse(Jni.isAudioOn(0));

        page.findViewById(R.id.ib_speak).performClick();
        idle();
        TextView talk = page.findViewById(R.id.sending);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.performLongClick();
        assertTrue(Jni.isTalking(0));
        // Releasing the long press (ACTION_UP) ends talking; the long click alone starts it.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(Jni.isTalking(0));

        page.findViewById(R.id.ib_set).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView qualities = (ListView) popup.getContentView();
        // Choosing the first quality row sets stream quality 1 on channel 0.
        qualities.performItemClick(null, 0, 0);
        assertEquals(1, Jni.streamQuality(0));

        page.findViewById(R.id.ib_scale_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals(View.GONE, page.findViewById(R.id.toolbar).getVisibility());
        // In full screen, back returns to portrait and clears FLAG_LAYOUT_IN_SCREEN instead of
        // finishing the page.
        page.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        assertFalse(page.isFinishing());
    }

    @Test
    public void liveViewOfAnUnreachableDeviceOffersReconnectAndAnUnboundOneCloses() throws Exception {
        // This mac is not reachable, so the page shows the failure text, offers reconnect and
        // disables cleaning; reconnect shows a dialog.
        logInWithDevice("13900004104", "H12345678");
        ControlPage page = openLiveView("H12345678", "1");
        assertEquals(View.VISIBLE, page.findViewById(R.id.reConnect).getVisibility());
        assertEquals(page.getString(R.string.device_connect_failed),
                ((TextView) page.findViewById(R.id.linkstate)).getText().toString());
        assertFalse(page.findViewById(R.id.move).isEnabled());
        page.findViewById(R.id.reConnect).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // This device was not bound to the account logged in here, and the page must close itself.
        final ControlPage other = openLiveView("H20190008", "1");
        await(other::isFinishing);
    }

    @Test
    public void liveViewOnTheSecondChannelDrivesThatChannel() {
        logInWithDevice("13900004103", "H20190002");
        ControlPage page = openLiveView("H20190002", "2");
        assertEquals("H20190002", Jni.connectedId(1));
        page.findViewById(R.id.ib_sound).performClick();
        assertTrue(Jni.isAudioOn(1));
    }

    // ---- files ----

    static String placeholder(String dir, String name) throws Exception {
        // Creates the directory when missing and writes a 4 × 4 JPEG, so the file lists see a real
        // image file.
        new File(dir).mkdirs();
        File f = new File(dir, name);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                new java.io.FileOutputStream(f));
        return f.getPath();
    }

    @Test
    public void filesListBrowseShareAndDelete() throws Exception {
        // AppConsts keeps the storage root of the first test that loaded it: share it with the FileProvider
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(
                AppConsts.APP_PATH.substring(0, AppConsts.APP_PATH.indexOf("Android/data"))));
        // The directories are emptied first so the counts below depend only on the files this test
        // creates.
        for (File f : files(AppConsts.CAPTURE_PATH)) f.delete();
        for (File f : files(AppConsts.VIDEO_PATH)) f.delete();
        String older = placeholder(AppConsts.CAPTURE_PATH, "20240101_000000_000.jpg");
        String newer = placeholder(AppConsts.CAPTURE_PATH, "20240102_000000_000.jpg");
        // The newer file gets the current time and the older one a time 60 s earlier. The list
        // shows the newer file first, so row 1 is the older file, which the browser opens as "2/2"
        // and then deletes.
        new File(newer).setLastModified(System.currentTimeMillis());
        new File(older).setLastModified(System.currentTimeMillis() - 60000);
        String video = placeholder(AppConsts.VIDEO_PATH, "20240103_000000_000.mp4");
        FileReviewPage review = open(FileReviewPage.class, null);
        idle();
        ViewPager pager = review.findViewById(R.id.viewpager);
        View photoTab = ((Fragment) ReflectionHelpers.getField(review, "photoListPage")).getView();
        View videoTab = ((Fragment) ReflectionHelpers.getField(review, "videoListPage")).getView();
        RecyclerView photos = photoTab.findViewById(R.id.recycler_view);
        assertEquals(2, photos.getAdapter().getItemCount());
        row(photos, 1).performClick();
        Intent browse = shadowOf(review).getNextStartedActivity();
        assertEquals(1, browse.getIntExtra("index", -1));

        // the browser opened on the second of two photos: delete it, then share and delete again
        PhotoBrowserActivity browser = open(PhotoBrowserActivity.class, browse);
        TextView title = browser.findViewById(R.id.title);
        assertEquals("2/2", title.getText().toString());
        browser.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        assertFalse(new File(older).exists());
        assertEquals("1/1", title.getText().toString());
        browser.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // Share must put the file URI of the one remaining photo as the stream of the chooser's
        // inner intent.
        assertEquals(android.net.Uri.fromFile(new File(newer)),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        browser.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        assertFalse(new File(newer).exists());
        // Deleting the last photo closes the browser.
        assertTrue(browser.isFinishing());

        pager.setCurrentItem(1);
        idle();
        RecyclerView videos = videoTab.findViewById(R.id.recycler_view);
        row(videos, 0).performClick();
        Intent view = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The video opens through a content URI rather than a file URI, which needs the storage
        // root set at the start of this test.
        assertEquals("content", view.getData().getScheme());
        row(videos, 0).performLongClick();
        // A long click enters selection, which shows the bottom menu with the delete button.
        assertEquals(View.VISIBLE, videoTab.findViewById(R.id.bottomMenu).getVisibility());
        videoTab.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        assertFalse(new File(video).exists());
        assertEquals(0, videos.getAdapter().getItemCount());
    }

    @Test
    public void theFileListDropsDeletedFilesAndSurvivesRecreation() throws Exception {
        for (File f : files(AppConsts.CAPTURE_PATH)) f.delete();
        placeholder(AppConsts.CAPTURE_PATH, "20240101_000000_000.jpg");
        String kept = placeholder(AppConsts.CAPTURE_PATH, "20240102_000000_000.jpg");
        ActivityController<FileReviewPage> controller = Robolectric.buildActivity(FileReviewPage.class).setup();
        opened.add(controller);
        idle();
        View photoTab = ((Fragment) ReflectionHelpers.getField(controller.get(), "photoListPage")).getView();
        RecyclerView photos = photoTab.findViewById(R.id.recycler_view);
        String name = ((TextView) row(photos, 0).findViewById(R.id.list_item_photo_file_path_textView)).getText().toString();
        // The row order is not fixed here, so the row whose name does not match the kept file is
        // long-clicked and deleted.
        row(photos, kept.endsWith(name) ? 1 : 0).performLongClick();
        photoTab.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        row(photos, 0).performClick();
        Intent browse = shadowOf(controller.get()).getNextStartedActivity();
        // After the deletion the browse intent lists only the kept path, so the list no longer
        // passes the deleted file.
        assertEquals(java.util.Collections.singletonList(kept), browse.getStringArrayListExtra("imgs"));
        row(photos, 0).performLongClick();
        photoTab.findViewById(R.id.delete).performClick();
        confirmLatestDialog();
        assertEquals(View.VISIBLE, photoTab.findViewById(R.id.iv_no_result).getVisibility());

        // a rotation brings the tabs back from the fragment manager: switching tabs and back still work
        FileReviewPage review = controller.recreate().get();
        idle();
        ((ViewPager) review.findViewById(R.id.viewpager)).setCurrentItem(1);
        review.onBackPressed();
        assertTrue(review.isFinishing());
    }

    // ---- pads ----

    @Test
    public void padsShowTheCountsAddARollAndClear() throws Exception {
        String mac = "H20190003";
        logInWithDevice("13900004105", mac);
        PreferenceUtil.getInstance().putBooleanShareData(mac, true);
        // The server starts with 0 of 10 pads, matching the "0" and "10" passed to the page.
        server.setPads(mac, 0, 10);
        final LooDetailPage page = open(LooDetailPage.class, deviceIntent(LooDetailPage.class, mac, "0", "10"));
        final TextView rest = page.findViewById(R.id.tv_loo_rest);
        await(() -> rest.getText().toString().endsWith(" 0") && page.findViewById(R.id.btn_add_loo).isEnabled());
        // With no pads left, the chart's rest field is 0.
        assertEquals(0f, (float) ReflectionHelpers.getField(page.findViewById(R.id.chart), "rest"), 0f);

        page.findViewById(R.id.btn_add_loo).performClick();
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CapturesPage.class.getName(), scan.getComponent().getClassName());
        // A result of type 1 with a pad id of the matching kind raises the count to 30 on the page
        // and on the device.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", "S_AA0000410501"));
        await(() -> rest.getText().toString().endsWith(" 30"));
        assertEquals(30, Jni.device(mac).pads);

        // A second page opened with rest 30 and total 40 clears the pads, bringing the device to
        // 0.
        final LooDetailPage again = open(LooDetailPage.class, deviceIntent(LooDetailPage.class, mac, "30", "40"));
        await(() -> again.findViewById(R.id.tv_loo_clear).isEnabled());
        again.findViewById(R.id.tv_loo_clear).performClick();
        confirmLatestDialog();
        await(() -> page.getString(R.string.loo_clear_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Jni.device(mac).pads);
    }

    @Test
    public void padIdsOfAnotherSizeAreRefusedAndAFailedScanSendsNothing() throws Exception {
        String mac = "H20190008";
        logInWithDevice("13900004106", null);
        LooDetailPage page = open(LooDetailPage.class, deviceIntent(LooDetailPage.class, mac, "0", "0"));
        // With both counts zero and nothing bound, the chart's rest field is NaN.
        assertTrue(Float.isNaN((float) ReflectionHelpers.getField(page.findViewById(R.id.chart), "rest")));
        int frames = Jni.device(mac).frames;
        page.findViewById(R.id.btn_add_loo).performClick();
        // A B_-prefixed pad id is refused with the add_loo_hint toast.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", "B_AA0000410601"));
        assertEquals(page.getString(R.string.add_loo_hint), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.btn_add_loo).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result_type", 2));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        // The device's frame count stays the same across both refusals, which shows nothing was
        // sent.
        assertEquals(frames, Jni.device(mac).frames);
    }

    @Test
    public void scannerReturnsTheDecodedQrTextOrAFailure() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CapturesPage page = open(CapturesPage.class, null);
        SurfaceView preview = page.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        // The page's private camera gets a 200 × 200 preview size so that each frame is read as
        // 200 × 200.
        Camera camera = ReflectionHelpers.getField(page, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode("S0000123", BarcodeFormat.QR_CODE, 200, 200);
        // A 200 × 200 NV21-sized frame is 200*200*3/2 = 60,000 bytes. Only the first 40,000 (the
        // luma plane) are filled, with dark modules as 0 and light ones as 255. Index i maps to x
        // = i % 200, y = i / 200, so rows are stored one after another.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        for (int i = 0; i < 200 * 200; i++) {
            frame[i] = code.get(i % 200, i / 200) ? 0 : (byte) 255;
        }
        // A frame of all zeros holds no code, so the page must stay open; only the encoded frame
        // finishes it.
        shadowOf(camera).invokePreviewCallback(new byte[frame.length]);
        assertFalse(page.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(page.isFinishing());
        // A decoded scan returns result type 1 with the text, the same shape the pad page
        // consumes.
        assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("result_type", 0));
        assertEquals("S0000123", shadowOf(page).getResultIntent().getStringExtra("result_string"));

        CapturesPage denied = open(CapturesPage.class, null);
        // A denial answering request 1 makes the page return result type 2, the failure type.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(2, shadowOf(denied).getResultIntent().getIntExtra("result_type", 0));
    }
}
