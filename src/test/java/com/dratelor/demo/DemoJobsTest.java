/*
 * Drives the camera SDK demo pages through Robolectric by clicking buttons and filling fields. It
 * then checks the pages started, the toasts shown, and the state Jni and AccountServiceImpl keep.
 * The helpers idle the main looper a few times so posted work settles. nextToast polls because
 * some answers arrive from worker threads. The tests share the AccountServiceImpl singleton and
 * Jni's device records, so cloud tests start with init and logout.
 */
package com.dratelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratelor.Jni;
import com.dratelor.account.LoginActivity;
import com.dratelor.device.JVDevAbout;
import com.dratelor.play.JVPlayActivity;
import com.dratelor.server.AccountServiceImpl;
import com.dratelor.server.exception.RequestError;
import com.dratelor.server.listener.ResponseListener;
import com.tornero.idogpotty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The camera SDK demo screens, against the device and cloud account stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {

    private static void idle() {
        // Three passes let work that was posted by work that just ran also finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the next toast, waiting for answers that come from a worker thread. */
    private static String nextToast(Toast before) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, until a toast other than the earlier
        // one appears. On timeout it returns the old toast's text, so the caller's assertion fails
        // on that.
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String click(Activity page, int id) throws InterruptedException {
        // Captured before the click, so a toast the click shows straight away still counts as new.
        Toast before = ShadowToast.getLatestToast();
        page.findViewById(id).performClick();
        return nextToast(before);
    }

    private static void type(Object parent, int id, String text) {
        // Edit fields live either in a page or in an AlertDialog; any other parent fails the cast.
        EditText edit = (EditText) (parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((AlertDialog) parent).findViewById(id));
        edit.setText(text);
    }

    private static void cloudLogin(String account) {
        AccountServiceImpl.getInstance().init();
        // Logging out first means each call starts from no account, whatever earlier tests left
        // signed in.
        AccountServiceImpl.getInstance().logout();
        AccountServiceImpl.getInstance().login(account, "pw", new ResponseListener() {
            public void onSuccess(Object o) {
            }

            public void onError(RequestError e) {
            }
        });
        // The listener ignores the answer; idling lets the answer land before the caller goes on.
        idle();
    }

    private static String started(Activity from) {
        // Takes the next recorded start off the queue, so each call sees only starts made since
        // the last one, or null if there are none.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mainButtonsOpenPagesAndDevicesNeedCloudLogin() throws Exception {
        JVMainActivity main = Robolectric.buildActivity(JVMainActivity.class).setup().get();
        // The first five buttons map in order to the five pages; the sixth button needs a cloud
        // login.
        int[] ids = {R.id.function1_btn, R.id.function2_btn, R.id.function3_btn, R.id.function4_btn, R.id.function5_btn};
        Class<?>[] pages = {JVFunction1Activity.class, JVFunction2Activity.class, JVFunction3Activity.class,
                JVFunction4Activity.class, LoginActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(pages[i].getName(), started(main));
        }
        AccountServiceImpl.getInstance().logout();
        // With no account, the sixth button shows a toast and starts nothing.
        assertEquals("请先登录一个账号", click(main, R.id.function6_btn));
        assertNull(started(main));
        // After a login, the same button opens the device page.
        cloudLogin("13900000011");
        main.findViewById(R.id.function6_btn).performClick();
        assertEquals(JVDevAbout.class.getName(), started(main));
    }

    @Test
    public void connectOpensPlayerNormalAndAp() {
        JVFunction1Activity form = Robolectric.buildActivity(JVFunction1Activity.class).setup().get();
        // Normal connect with a device number, four channels, and channel 3 chosen.
        type(form, R.id.device_num, "H20190006");
        type(form, R.id.device_channel_count, "4");
        type(form, R.id.connect_channel, "3");
        form.findViewById(R.id.connect_normal_btn).performClick();
        Intent play = shadowOf(form).getNextStartedActivity();
        assertEquals(JVPlayActivity.class.getName(), play.getComponent().getClassName());
        // The port is supplied by the page, not typed into the form.
        assertEquals("9101", play.getStringExtra("port"));
        assertFalse(play.getBooleanExtra("isApConnect", true));
        assertPlaying(play, "H20190006").pause().stop().destroy();
        assertNull(Jni.connectedId(2)); // closing the player disconnects channel 3

        // With the number cleared, the AP button still connects, and the player ends up on
        // H20190009.
        type(form, R.id.device_num, "");
        form.findViewById(R.id.connect_ap_btn).performClick();
        play = shadowOf(form).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("isApConnect", false));
        assertPlaying(play, "H20190009");
    }

    /**
     * Builds the player from the start intent, idles, and checks both the connected device and the
     * state label. The controller is returned so the caller can tear the player down.
     */
    private static ActivityController<JVPlayActivity> assertPlaying(Intent play, String id) {
        ActivityController<JVPlayActivity> player = Robolectric.buildActivity(JVPlayActivity.class, play).setup();
        idle();
        // connectedId is read at index 2, which this test pairs with channel 3.
        assertEquals(id, Jni.connectedId(2));
        assertEquals(player.get().getString(R.string.play_playing),
                ((TextView) player.get().findViewById(R.id.play_state)).getText().toString());
        return player;
    }

    @Test
    public void wifiSetupSendsSoundWavesAndElian() throws Exception {
        JVFunction2Activity page = Robolectric.buildActivity(JVFunction2Activity.class).setup().get();
        // The device record keeps the last Wi-Fi payload and the method that sent it.
        Jni.Dev unit = Jni.device("H20190009");
        type(page, R.id.wifi_name1, "home");
        type(page, R.id.wifi_pwd1, "secret");
        type(page, R.id.wifi_mac, "m1");
        // An empty count is rejected by both sound buttons with the same toast.
        type(page, R.id.send_counts1, "");
        assertEquals(page.getString(R.string.normal_input_null), click(page, R.id.send_old_btn)); // no count: nothing sent
        assertEquals(page.getString(R.string.normal_input_null), click(page, R.id.send_new_btn));
        type(page, R.id.send_counts1, "1");
        page.findViewById(R.id.send_old_btn).performClick();
        assertEquals("sound-old", unit.wifiVia);
        // The old sound method sends name, password and mac, each followed by a semicolon.
        assertEquals("home;secret;m1;", unit.wifi);
        page.findViewById(R.id.send_new_btn).performClick();
        // The new sound method overwrites the record with its own method tag.
        assertEquals("sound-new", unit.wifiVia);
        type(page, R.id.wifi_name2, "office");
        type(page, R.id.wifi_pwd2, "pw2");
        page.findViewById(R.id.send_btn2).performClick();
        // The second form sends through Elian; only the network name is checked in its payload.
        assertEquals("elian", unit.wifiVia);
        assertTrue(unit.wifi.contains("office"));
    }

    @Test
    public void lanSearchListsEachDeviceOnceAndNoIdZero() {
        JVFunction3Activity page = Robolectric.buildActivity(JVFunction3Activity.class).setup().get();
        // Both search buttons must fill the same list with the same rows.
        for (int button : new int[] {R.id.lan_broad_way, R.id.net_broad_way}) {
            page.findViewById(button).performClick();
            idle();
            Adapter rows = ((ListView) page.findViewById(R.id.broad_list)).getAdapter();
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row view is a plain TextView inflated fresh from the adapter.
                texts.add(((TextView) rows.getView(i, null, null)).getText().toString());
            }
            // Eight rows, or nine once H20190009 holds Wi-Fi settings. That depends on whether the
            // Wi-Fi test already ran against the shared device record.
            assertEquals(Jni.device("H20190009").wifi == null ? 8 : 9, texts.size());
            // Row format: id, then ip, port and channel count, joined by dashes.
            assertTrue(texts.contains("H20190001-ip=192.168.1.101-port=9101-count=1"));
            for (String text : texts) {
                // No row may belong to a device whose id is 0.
                assertFalse(text, text.startsWith("0-"));
            }
        }
    }

    @Test
    public void versionsShowSdkAndApp() {
        JVFunction4Activity page = Robolectric.buildActivity(JVFunction4Activity.class).setup().get();
        // The text joins the library version and the app version, with blank lines between them.
        assertEquals("播放库网络库版本号:" + Jni.getVersion() + "\n\nSDK APP 版本号:1.0\n\n",
                ((TextView) page.findViewById(R.id.appinfo)).getText().toString());
    }

    @Test
    public void cloudLoginLogoutRelease() throws Exception {
        AccountServiceImpl account = AccountServiceImpl.getInstance();
        account.init();
        account.logout();
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(page, R.id.login_user, "13900000061");
        // With only the account typed, login is refused before anything is sent.
        assertEquals("登录失败：账号或密码为空", click(page, R.id.login_login));
        type(page, R.id.login_pwd, "pw");
        assertEquals("登录成功", click(page, R.id.login_login));
        assertTrue(account.isLogin);
        // A second login while signed in is refused with its own toast.
        assertEquals("已经登录", click(page, R.id.login_login));
        page.findViewById(R.id.login_logout).performClick();
        assertFalse(account.isLogin);
        // Logging out twice reports that no one is signed in.
        assertEquals("请先登录", click(page, R.id.login_logout));
        // Releasing the library makes later logins fail until init is called again.
        assertEquals("释放资源后账号库将不可用，重启程序后恢复", click(page, R.id.login_term));
        assertEquals("登录失败：账号库已释放", click(page, R.id.login_login));
        // Restores the account library for the tests that follow.
        account.init();
    }

    private static String rowText(ListView list, int row, int id) {
        // Inflates a row fresh from the adapter and reads one text view inside it.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Long-presses a device row (1 = first device, after the header) and picks a menu entry. */
    private static String menu(JVDevAbout page, int row, int meth) {
        ListView list = (ListView) page.findViewById(R.id.dev_list);
        // Calls the long-click listener directly with the row position and a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        // The long press opens a menu dialog, and the given id picks its action.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(meth).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String confirm(AlertDialog dialog) {
        // Presses the positive button, idles, and returns the latest toast text. That can be an
        // older toast if the action shows none.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cloudDevicesAddRenameInfoShareAndDelete() throws Exception {
        cloudLogin("13900000071");
        JVDevAbout owner = Robolectric.buildActivity(JVDevAbout.class).setup().get();
        ListView list = (ListView) owner.findViewById(R.id.dev_list);
        // btn_1 opens the add dialog, which takes a GUID and a nickname.
        owner.findViewById(R.id.btn_1).performClick();
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        type(add, R.id.add_guid, "ab71");
        type(add, R.id.add_name, "客厅");
        confirm(add);
        // The list has a header row, so one device gives a count of two and sits at row 1.
        assertEquals(2, list.getAdapter().getCount());
        // The typed GUID is shown upper-cased.
        assertEquals("AB71", rowText(list, 1, R.id.guid));

        menu(owner, 1, R.id.meth_2);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        type(rename, R.id.add_name, "卧室");
        assertEquals("修改设备昵称成功", confirm(rename));
        assertEquals("获取设备信息成功", menu(owner, 1, R.id.meth_1));
        // The info dialog's message must already carry the new nickname.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("卧室"));
        // btn_4 reloads the list, so the rename reaches the row.
        owner.findViewById(R.id.btn_4).performClick();
        idle();
        assertEquals("卧室", rowText(list, 1, R.id.devname));

        menu(owner, 1, R.id.meth_4);
        String qr = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The share dialog message ends with the share token, which is cut out for the guest.
        assertTrue(qr, qr.contains("*devGuid :AB71\ndeviceNickName:卧室\n*token:"));
        // 7 is the length of the token label, so the substring starts right after it.
        String token = qr.substring(qr.indexOf("*token:") + 7);

        // A second account signs in and adds the device by share code.
        cloudLogin("13900000072");
        JVDevAbout guest = Robolectric.buildActivity(JVDevAbout.class).setup().get();
        guest.findViewById(R.id.btn_5).performClick();
        AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        type(share, R.id.share_guid, "ab71");
        type(share, R.id.share_token, "wrong");
        // A wrong token is refused; the dialog is opened again for the second try.
        assertEquals("添加失败:分享码无效", confirm(share));
        guest.findViewById(R.id.btn_5).performClick();
        share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        type(share, R.id.share_guid, "ab71");
        type(share, R.id.share_token, token);
        assertEquals("添加成功", confirm(share));

        // Back as the owner, the share list names the guest, and a cancel removes that share.
        cloudLogin("13900000071");
        menu(owner, 1, R.id.meth_5);
        ListView shares = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_list);
        assertEquals(1, shares.getAdapter().getCount());
        assertEquals("13900000072", rowText(shares, 0, R.id.share_gid));
        shares.getAdapter().getView(0, null, shares).findViewById(R.id.share_cancel).performClick();
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After the delete, the list is read again from the latest dialog.
        shares = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_list);
        assertEquals(0, shares.getAdapter().getCount());

        // Deleting the device leaves only the header row.
        menu(owner, 1, R.id.meth_3);
        assertEquals(1, list.getAdapter().getCount());
    }
}
