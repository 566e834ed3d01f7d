/*
 * Robolectric tests for the device settings page, its firmware and 3518E upgrade rows, and the two
 * alarm pop-up pages. Each test logs an account in and opens a page through helpers imported from
 * DevicePagesJobsTest. It clicks the page's views, then polls with await until the back end's
 * settings (read through settingList.php) or the per-device state in Jni.device(mac) shows the
 * action. setUp stores the server in DevicePagesJobsTest.server, where those helpers read it, and
 * tearDown closes every page recorded in that class's shared opened list.
 */
package com.tornero.idogpotty.activities.devicepages;

import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.alarmIntent;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.await;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.open;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.call;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.confirmLatestDialog;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.deviceIntent;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.events;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.idleFor;
import static com.tornero.idogpotty.activities.devicepages.DevicePagesJobsTest.logInWithDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.dratelor.AppConsts;
import com.dratelor.Jni;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubserver.StubServer;

/** Device settings, firmware upgrades, alarm pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingJobsTest {

    @Before
    public void setUp() {
        // The imported helpers (logInWithDevice, call) read DevicePagesJobsTest.server rather than
        // a field of this class, so it has to be assigned there before any of them runs.
        DevicePagesJobsTest.server = StubServer.ensureStarted();
    }

    @After
    public void tearDown() {
        // Both test classes add to the same static opened list, so this also tears down pages that
        // helpers such as open created during this class's tests.
        DevicePagesJobsTest.closeAll();
    }

    /** Opens the settings of mac for phone, once the presets came from the back end and the device is connected. */
    static DevSettingPage openSettings(String phone, String mac) throws Exception {
        // Binds mac to the account on the server and stores the token that settings() later sends.
        logInWithDevice(phone, mac);
        // Sets the boolean flag keyed by the mac to true before the page opens. The live view test
        // starts with it false and waits for the page to set it once connected.
        PreferenceUtil.getInstance().putBooleanShareData(mac, true);
        // Both pad counts are passed as the string "10", which deviceIntent puts as loo_rest and
        // loo_total.
        final DevSettingPage page = open(DevSettingPage.class, deviceIntent(DevSettingPage.class, mac, "10", "10"));
        // await retries up to 1000 times with 10 ms sleeps, so a page that never gets its presets
        // or connection fails here with "timed out" rather than later in the test.
        await(() -> !TextUtils.isEmpty(((RadioButton) page.findViewById(R.id.set_clean_custom)).getText())
                && page.findViewById(R.id.btn_reset).isEnabled());
        return page;
    }

    /**
     * Asks settingList.php for the current account and device and returns only its "param" object.
     * The tests read preset entries from autoSettingList by position (0, 2 and 3) and the isPush
     * flag from it.
     */
    static JSONObject settings(String mac) throws Exception {
        JSONObject query = new JSONObject();
        query.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        query.put("device_mac", mac);
        return call("store/app/settingList.php", query).getJSONObject("param");
    }

    /**
     * Compares against the text of the most recent toast only, so callers reset ShadowToast first;
     * otherwise an identical toast from an earlier step would satisfy the wait at once.
     */
    static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Depth-first search that returns the first NumberPicker in the tree, or null when there is
     * none. Views that are not ViewGroups fail the loop condition on entry and return null, so the
     * recursion stops at leaves.
     */
    static NumberPicker wheel(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NumberPicker p = wheel(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void settingsSendThePresetsToTheDeviceAndSaveThemAndThePushSwitch() throws Exception {
        // Each step first waits for the device value and then for the success toast, so both the
        // device write and the save have completed before the back end is checked.
        final String mac = "H20190004";
        final DevSettingPage page = openSettings("13900004901", mac);
        final String success = page.getString(R.string.usercenter_set_success);

        RadioButton cheap = page.findViewById(R.id.set_clean_cheap);
        cheap.performClick();
        confirmLatestDialog();
        // The expected count is taken from the back end's third preset entry rather than
        // hard-coded, and the test then waits for the device's cleanCount to reach it.
        final int cheapCount = Integer.parseInt(settings(mac).getJSONArray("autoSettingList").getJSONObject(2).getString("count"));
        await(() -> Jni.device(mac).cleanCount == cheapCount);
        awaitToast(success);
        // After the cheap preset is chosen, the same third entry must carry isDefault 1.
        assertEquals(1, settings(mac).getJSONArray("autoSettingList").getJSONObject(2).getIntValue("isDefault"));

        // The next step shows the same success text, so the old toast has to be cleared for
        // awaitToast to wait for the new one.
        ShadowToast.reset();
        page.findViewById(R.id.set_clean_custom).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The test expects the count to be one above the wheel value: wheel value 5 gives
        // cleanCount 6 on the device and "6" in the fourth preset entry.
        wheel(picker.getWindow().getDecorView()).setValue(5);
        picker.findViewById(R.id.tv_finish).performClick();
        await(() -> Jni.device(mac).cleanCount == 6);
        awaitToast(success);
        assertFalse(picker.isShowing());
        assertEquals("6", settings(mac).getJSONArray("autoSettingList").getJSONObject(3).getString("count"));

        ShadowToast.reset();
        // The switch state is read before the click so the expected isPush is its inverse: a
        // checked switch is expected to save "0" after the click, an unchecked one "1".
        final boolean push = ((android.widget.CompoundButton) page.findViewById(R.id.switchButton)).isChecked();
        page.findViewById(R.id.switchButton).performClick();
        awaitToast(success);
        assertEquals(push ? "0" : "1", settings(mac).getString("isPush"));
    }

    @Test
    public void unbindRemovesTheDeviceAndResetWorksForTheServiceAccount() throws Exception {
        // The subscription is made before the unbind so that the bus event the page posts during
        // the unbind lands in this list.
        List<Integer> events = events();
        final DevSettingPage page = openSettings("13900004901", "H20190004");
        // For this account the reset button is hidden; the second account below must show it.
        assertEquals(View.GONE, page.findViewById(R.id.btn_reset).getVisibility());
        page.findViewById(R.id.btn_unbind).performClick();
        confirmLatestDialog();
        await(page::isFinishing);
        assertTrue(events.contains(10006));
        JSONObject query = new JSONObject();
        query.put("token", PreferenceUtil.getInstance().getShareData("user_token"));
        assertFalse(call("store/app/myequipment.php", query).toJSONString().contains("H20190004"));

        // Sets the device's pads to 3 first, so the later value of 10 can only come from the
        // reset.
        Jni.device("H20190008").pads = 3;
        final DevSettingPage service = openSettings("10000000000", "H20190008");
        assertEquals(View.VISIBLE, service.findViewById(R.id.btn_reset).getVisibility());
        service.findViewById(R.id.btn_reset).performClick();
        confirmLatestDialog();
        await(service::isFinishing);
        assertEquals(10, Jni.device("H20190008").pads);
    }

    @Test
    public void firmwareDownloadsCheckedAndSentInBlocksThen3518EAndVersionRowFollowTheirBranches() throws Exception {
        final String mac = "H20190004";
        final DevSettingPage page = openSettings("13900004901", mac);
        page.findViewById(R.id.layout_firmware_upgrade).performClick();
        // Waits until the upgrade dialog is showing with its confirm button visible, which is the
        // state the test waits for before confirming the download.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).getVisibility() == View.VISIBLE);
        confirmLatestDialog();
        await(() -> "1.1".equals(((TextView) page.findViewById(R.id.tv_version)).getText().toString()));
        // The bytes the device received must equal the file saved under APP_PATH, which shows that
        // all the blocks arrived in order and none were lost.
        assertArrayEquals(Files.readAllBytes(Paths.get(AppConsts.APP_PATH + "Dogpotty.bin")), Jni.device(mac).image);

        ShadowToast.reset();
        page.findViewById(R.id.layout_3518E_upgrade).performClick();
        // The title is checked for null first because the latest dialog may still be the firmware
        // one, which may not have this view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title) != null
                && "3518E更新".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString()));
        confirmLatestDialog();
        awaitToast("升级成功");

        ShadowToast.reset();
        // Which branch runs depends on the new-version marker at run time. The dialog is captured
        // before the click so that a new dialog can be told apart by identity.
        boolean needed = page.findViewById(R.id.iv_new).getVisibility() == View.VISIBLE;
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.layout_version).performClick();
        if (needed) {
            assertTrue(ShadowDialog.getLatestDialog() != before || ShadowToast.getLatestToast() != null);
        } else {
            assertEquals(page.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Cancelling the preset dialog leaves auto clean off, so the switch click turns it on with the
     * first preset's count (entry 0), which the device must then receive.
     */
    @Test
    public void aCancelledPresetLeavesAutoCleanOffSoTheSwitchTurnsItOn() throws Exception {
        final String mac = "H20190005";
        DevSettingPage page = openSettings("13900004902", mac);
        page.findViewById(R.id.set_clean_cheap).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        page.findViewById(R.id.bb_switch).performClick();
        final int first = Integer.parseInt(settings(mac).getJSONArray("autoSettingList").getJSONObject(0).getString("count"));
        await(() -> Jni.device(mac).cleanCount == first);
    }

    @Test
    public void aFailedFirmwareDownloadClosesTheProgressAndSaysSo() throws Exception {
        DevSettingPage page = openSettings("13900004901", "H20190004");
        // Opening and closing a server socket yields a local port with nothing listening, so the
        // download below fails at connect time.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // Calls the page's private download method directly with that URL, an empty second
        // argument and 1, so that the failure path runs without going through the upgrade dialogs.
        ReflectionHelpers.callInstanceMethod(page, "download",
                ReflectionHelpers.ClassParameter.from(String.class, "http://127.0.0.1:" + closed.getLocalPort() + "/mcu.bin"),
                ReflectionHelpers.ClassParameter.from(String.class, ""), ReflectionHelpers.ClassParameter.from(int.class, 1));
        awaitToast("下载失败");
        // The progress dialog must be dismissed along with the failure toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDevicePopUpWithoutAPictureConnects() throws Exception {
        logInWithDevice("13900004101", "H20190001");
        // No picture extra is put, so this checks that the page still connects, by reading its
        // private channel field.
        final AlarmDevDialogPage page = open(AlarmDevDialogPage.class, alarmIntent(AlarmDevDialogPage.class, "H20190001"));
        await(() -> ((com.dratelor.bean.Channel) ReflectionHelpers.getField(page, "channel")).isConnected());
    }

    @Test
    public void alarmPopUpsShowTheAlarmAlertAsSetAndOpenTheirPages() throws Exception {
        String mac = "H20190001";
        logInWithDevice("13900004101", mac);
        // AlarmDialogPage as the push click starts it (SINGLE_TOP): a second push arrives through onNewIntent
        Intent push = alarmIntent(AlarmDialogPage.class, mac).putExtra("apic", "a.jpg").putExtra("isNeedAlert", false);
        // Built directly rather than through open so the controller stays at hand for newIntent;
        // it is then added to opened by hand so tearDown still destroys it.
        ActivityController<AlarmDialogPage> dialog = Robolectric.buildActivity(AlarmDialogPage.class, push).setup();
        DevicePagesJobsTest.opened.add(dialog);
        // The device line is the fixed prefix followed by the mac.
        assertEquals("I-Dogpotty-" + mac, ((TextView) dialog.get().findViewById(R.id.alarm_device)).getText().toString());
        // The copy carries a different picture and HD URL, and the detail intent later must hold
        // "/alarm/b.jpg", which shows that the second push replaced the first one's data.
        dialog.newIntent(new Intent(push).putExtra("apic", "b.jpg").putExtra("HDimage_url", "/alarm/b.jpg"));
        // a large picture, as the image host may send: the detail page gets a preview under the binder's 1 MB
        ImageView picture = dialog.get().findViewById(R.id.alarm_detail);
        // Clearing Glide stops any pending load of the pushed picture from replacing the bitmap
        // set next.
        Glide.clear(picture);
        // 1920 × 1080 pixels at 4 bytes each is 8,294,400 bytes, about eight times the 1 << 20
        // (1,048,576) limit that the forwarded bitmap is asserted to stay under.
        picture.setImageBitmap(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        dialog.get().findViewById(R.id.open).performClick();
        // The page's reaction to the open click is only seen after 600 ms of main-looper time has
        // passed.
        idleFor(600);
        Intent detail = shadowOf(dialog.get()).getNextStartedActivity();
        assertEquals(AlarmDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals("/alarm/b.jpg", detail.getStringExtra("mHDimage_url"));
        assertTrue(((Bitmap) detail.getParcelableExtra("bitmap")).getByteCount() < 1 << 20);
        assertTrue(dialog.get().isFinishing());
        // A fresh page from the first push checks that the ignore button finishes the page without
        // starting anything.
        AlarmDialogPage ignored = open(AlarmDialogPage.class, push);
        ignored.findViewById(R.id.ignore).performClick();
        assertTrue(ignored.isFinishing());

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // With sound and vibration switched off, 1100 ms of looper time must pass with no sound
        // played and no vibration pattern set.
        PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.sound", false);
        PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.vibrate", false);
        Intent devPush = alarmIntent(AlarmDevDialogPage.class, mac).putExtra("apic", "/alarm/c.jpg");
        AlarmDevDialogPage quiet = open(AlarmDevDialogPage.class, devPush);
        idleFor(1100);
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(quiet, "mSoundPool")).wasResourcePlayed(R.raw.sms_received6));
        assertNull(shadowOf(vibrator).getPattern());

        PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.sound", true);
        PreferenceUtil.getInstance().putBooleanShareData("setting_alarm_switch.vibrate", true);
        final AlarmDevDialogPage page = open(AlarmDevDialogPage.class, devPush);
        // Waits until the picture is shown and channel 0 is connected, the state in which the
        // sound and vibration are checked after 1100 ms.
        await(() -> ((ImageView) page.findViewById(R.id.alarm_detail)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && Jni.connectedId(0) != null);
        idleFor(1100);
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(page, "mSoundPool")).wasResourcePlayed(R.raw.sms_received6));
        // The pattern {0, 1000} means no delay and then one 1000 ms vibration.
        assertArrayEquals(new long[]{0, 1000}, shadowOf(vibrator).getPattern());
        page.findViewById(R.id.open).performClick();
        idleFor(600);
        // From this pop-up the open button leads to the live view, not to the alarm detail page.
        assertEquals(ControlPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
