/*
 * Robolectric tests drive the account pages against the stub back end: register, find and reset
 * password, login links, WeChat login and binding, push settings and logout, the me tab and help.
 * Each test types into fields and clicks views, then waits through the polling helper for answers
 * that arrive off the main thread. They share the PreferenceUtil session keys, the shadow
 * application's queue of started intents, the latest toast and the push SDK's registered account.
 * Tests read these as the pages' results, so a test that leaves them set can affect the next one.
 */
package com.tornero.idogpotty.activities.login;

import static com.tornero.idogpotty.activities.login.LoginJobsTest.await;
import static com.tornero.idogpotty.activities.login.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.activities.AppSettingPage;
import com.tornero.idogpotty.activities.MainPage;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.http.Http;
import com.tornero.idogpotty.utils.ACache;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.tornero.idogpotty.widget.BadgeView;
import com.tornero.idogpotty.widget.BottomNavigationViewEx;
import com.tornero.idogpotty.widget.SwitchButton;
import com.tornero.idogpotty.wxapi.WXEntryActivity;
import com.xiaowei.core.rx.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.StubServer;

/** Register, login links, passwords, WeChat login, settings, the me tab and help. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StubServer server;
    private Application app;
    /**
     * One PreferenceUtil instance serves every test, so session keys written in one test stay
     * visible in later ones unless overwritten.
     */
    private final PreferenceUtil pref = PreferenceUtil.getInstance();

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the oldest started intent off the shadow application's queue, or null when none is
     * left. Each call consumes one entry, so the checks must follow the order in which the pages
     * started activities.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Needs an explicit intent; an intent with no component makes this throw.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static void waitFinished(final Activity page) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
    }

    /**
     * Waits for any toast, reads its text and then resets the shadow toasts. Because of the reset,
     * the next call cannot return the same toast again.
     */
    private static String waitToast() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Asks for a code on the page's button and types the code the back end issued. */
    private void code(Activity page, final String phone, int button, int field) throws Exception {
        page.findViewById(button).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.smsCode(phone) != null;
            }
        });
        type(page, field, server.smsCode(phone));
    }

    /**
     * Writes the phone, password, token and online flag that the tests read back as a logged-in
     * session. No login request is sent.
     */
    private static void logIn(String phone, String password, String token) {
        PreferenceUtil pref = PreferenceUtil.getInstance();
        pref.putShareData("user_tel", phone);
        pref.putShareData("password", password);
        pref.putShareData("user_token", token);
        pref.putBooleanShareData("isAccountOnline", true);
    }

    /**
     * Blocks on the RxJava observable and returns its first value. An observable that completes
     * empty makes this throw.
     */
    private static String post(rx.Observable<String> call) {
        return call.toBlocking().first();
    }

    /**
     * Wraps the JSON text as a UTF-8 JSON request body, for calling the back-end service directly
     * from a test.
     */
    private static RequestBody json(JSONObject o) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), o.toString());
    }

    @Test
    public void registerCountsDownAndOpensLoginPageWithTheNewAccount() throws Exception {
        RegisterPage page = Robolectric.buildActivity(RegisterPage.class).setup().get();
        type(page, R.id.register_account, "13900000601");
        code(page, "13900000601", R.id.register_getvetiry, R.id.register_verity);
        Button get = (Button) page.findViewById(R.id.register_getvetiry);
        // After two seconds of main-looper time the code button is expected to be disabled, and
        // its label must match 5, one digit, then s重发. For example, 58s重发 matches, and so does any
        // count from 50 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(get.isEnabled());
        assertTrue(get.getText().toString().matches("5\\ds重发"));
        type(page, R.id.register_pwd1, "secret601");
        type(page, R.id.register_pwd2, "secret601");
        page.findViewById(R.id.register_sure).performClick();
        waitFinished(page);
        Intent login = next();
        // The finished register page is expected to hand the new phone and password to the login
        // page as extras.
        assertEquals(LoginPage.class.getName(), target(login));
        assertEquals("13900000601", login.getStringExtra("account"));
        assertEquals("secret601", login.getStringExtra("password"));
        assertNotNull(server.login("13900000601", "secret601"));
    }

    /**
     * Each form gets input that must fail locally: register has mismatched passwords,
     * find-password has a five-character password, and reset has mismatched new passwords. The
     * error must appear on the field, with no dialog shown by any of the three pages.
     */
    @Test
    public void formsRefuseBeforeAnyCall() {
        RegisterPage register = Robolectric.buildActivity(RegisterPage.class).setup().get();
        type(register, R.id.register_account, "13900000602");
        type(register, R.id.register_pwd1, "secret602");
        type(register, R.id.register_pwd2, "secret60x");
        type(register, R.id.register_verity, "123456");
        register.findViewById(R.id.register_sure).performClick();
        assertNotNull(((EditText) register.findViewById(R.id.register_pwd2)).getError());

        FindPwdPage find = Robolectric.buildActivity(FindPwdPage.class).setup().get();
        type(find, R.id.find_account, "13900000602");
        type(find, R.id.find_pwd1, "12345");
        type(find, R.id.find_pwd2, "12345");
        type(find, R.id.find_verity, "123456");
        find.findViewById(R.id.find_sure).performClick();
        assertNotNull(((EditText) find.findViewById(R.id.find_pwd1)).getError());

        ResetPwdPage reset = Robolectric.buildActivity(ResetPwdPage.class).setup().get();
        type(reset, R.id.reset_old, "secret602");
        type(reset, R.id.reset_new, "newpass602");
        type(reset, R.id.reset_newagain, "newpass60x");
        reset.findViewById(R.id.reset_sure).performClick();
        assertNotNull(((EditText) reset.findViewById(R.id.reset_newagain)).getError());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backEndMessagesAreShown() throws Exception {
        RegisterPage register = Robolectric.buildActivity(RegisterPage.class).setup().get();
        // A three-digit number is refused with a toast, and the code button stays enabled, so no
        // countdown starts.
        type(register, R.id.register_account, "123");
        register.findViewById(R.id.register_getvetiry).performClick();
        assertEquals("请输入正确的手机号", waitToast());
        assertTrue(register.findViewById(R.id.register_getvetiry).isEnabled());

        type(register, R.id.register_account, "13900000603");
        type(register, R.id.register_pwd1, "secret603");
        type(register, R.id.register_pwd2, "secret603");
        // The code 000000 is not one the back end issued, so the back end's wrong-code message is
        // expected and the page stays open.
        type(register, R.id.register_verity, "000000");
        register.findViewById(R.id.register_sure).performClick();
        assertEquals("验证码错误", waitToast());
        assertFalse(register.isFinishing());

        // newAccount returns the new account's token, which logIn stores as the session.
        logIn("13900000603", "secret603", server.newAccount("13900000603", "secret603"));
        ResetPwdPage reset = Robolectric.buildActivity(ResetPwdPage.class).setup().get();
        type(reset, R.id.reset_old, "wrongpass");
        type(reset, R.id.reset_new, "newpass603");
        type(reset, R.id.reset_newagain, "newpass603");
        reset.findViewById(R.id.reset_sure).performClick();
        assertEquals("原密码错误", waitToast());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void aFailedRequestIsShown() throws Exception {
        // URL_HEAD is saved, pointed at port 1 of the loopback address, and restored in the
        // finally block, so later tests reach the stub server again.
        String url = System.getProperty("URL_HEAD");
        System.setProperty("URL_HEAD", "http://127.0.0.1:1/"); // nothing listens there
        try {
            LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
            type(login, R.id.login_account, "13900000611");
            type(login, R.id.login_pwd, "secret611");
            login.findViewById(R.id.login_sure).performClick();
            assertEquals(app.getString(R.string.network_exception), waitToast());

            RegisterPage register = Robolectric.buildActivity(RegisterPage.class).setup().get();
            // Only the register page gets the confirm-password field; the loop fills the fields
            // that both pages share by id.
            type(register, R.id.register_pwd2, "secret611");
            BindPage bind = Robolectric.buildActivity(BindPage.class).setup().get();
            for (Activity page : new Activity[]{register, bind}) {
                type(page, R.id.register_account, "13900000611");
                type(page, R.id.register_pwd1, "secret611");
                type(page, R.id.register_verity, "123456");
                page.findViewById(R.id.register_sure).performClick();
                assertEquals(app.getString(R.string.network_exception), waitToast());
            }

            FindPwdPage find = Robolectric.buildActivity(FindPwdPage.class).setup().get();
            type(find, R.id.find_account, "13900000611");
            type(find, R.id.find_pwd1, "secret611");
            type(find, R.id.find_pwd2, "secret611");
            type(find, R.id.find_verity, "123456");
            find.findViewById(R.id.find_sure).performClick();
            assertEquals(app.getString(R.string.network_exception), waitToast());

            ResetPwdPage reset = Robolectric.buildActivity(ResetPwdPage.class).setup().get();
            type(reset, R.id.reset_old, "secret611");
            type(reset, R.id.reset_new, "newpass611");
            type(reset, R.id.reset_newagain, "newpass611");
            reset.findViewById(R.id.reset_sure).performClick();
            assertEquals(app.getString(R.string.network_exception), waitToast());
        } finally {
            System.setProperty("URL_HEAD", url);
        }
    }

    @Test
    public void aClosedPageStopsItsCodeCountdown() {
        // Three parallel arrays list each page, its phone field and its code button; BindPage
        // reuses the register ids. The phones are 13900000610 to 13900000612.
        int[] accounts = {R.id.register_account, R.id.register_account, R.id.find_account};
        int[] buttons = {R.id.register_getvetiry, R.id.register_getvetiry, R.id.find_getvetiry};
        Class<?>[] pages = {RegisterPage.class, BindPage.class, FindPwdPage.class};
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) pages[i]).setup();
            type(controller.get(), accounts[i], "1390000061" + i);
            Button get = (Button) controller.get().findViewById(buttons[i]);
            get.performClick();
            // The page is destroyed right after the code request. The label is then recorded, and
            // three more seconds must leave it unchanged, which shows the countdown no longer
            // ticks. The assertion message names the page that failed.
            controller.pause().stop().destroy();
            String shown = get.getText().toString();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(pages[i].getSimpleName(), shown, get.getText().toString());
        }
    }

    @Test
    public void loginPageLinksToRegisterForgottenPasswordAndWechat() {
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        page.findViewById(R.id.login_register).performClick();
        assertEquals(RegisterPage.class.getName(), target(next()));
        page.findViewById(R.id.login_forget).performClick();
        assertEquals(FindPwdPage.class.getName(), target(next()));
        page.findViewById(R.id.login_wechat).performClick();
        assertEquals(WXEntryActivity.class.getName(), target(next()));
    }

    @Test
    public void forgottenPasswordIsChangedOnTheBackEnd() throws Exception {
        server.newAccount("13900000604", "oldpass604");
        // A stored password is set first, so clearing it to an empty string can be seen at the
        // end.
        pref.putShareData("password", "oldpass604");
        FindPwdPage page = Robolectric.buildActivity(FindPwdPage.class).setup().get();
        type(page, R.id.find_account, "13900000604");
        code(page, "13900000604", R.id.find_getvetiry, R.id.find_verity);
        type(page, R.id.find_pwd1, "newpass604");
        type(page, R.id.find_pwd2, "newpass604");
        page.findViewById(R.id.find_sure).performClick();
        waitFinished(page);
        assertEquals("", pref.getShareData("password"));
        // The old password must no longer log in, and the new one must.
        assertNull(server.login("13900000604", "oldpass604"));
        assertNotNull(server.login("13900000604", "newpass604"));
    }

    @Test
    public void changePasswordStoresItAndOpensLoginPage() throws Exception {
        logIn("13900000605", "oldpass605", server.newAccount("13900000605", "oldpass605"));
        ResetPwdPage page = Robolectric.buildActivity(ResetPwdPage.class).setup().get();
        type(page, R.id.reset_old, "oldpass605");
        type(page, R.id.reset_new, "newpass605");
        type(page, R.id.reset_newagain, "newpass605");
        page.findViewById(R.id.reset_sure).performClick();
        waitFinished(page);
        // A password change through the reset page is expected to keep the new password stored,
        // unlike the forgotten-password path, which clears it.
        assertEquals("newpass605", pref.getShareData("password"));
        assertEquals(LoginPage.class.getName(), target(next()));
        assertNotNull(server.login("13900000605", "newpass605"));
    }

    /** WeChat's answer as the WeChat app sends it to the app's entry page, through the SDK's own channel. */
    private WXEntryActivity wechatAnswers(String code) {
        // Builds a successful SendAuth answer (errCode 0) that carries the given code, and writes
        // it into a bundle with the SDK's token key. MMessageActV2 then sends it to this app's
        // package. The entry page is built from the intent this starts.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return Robolectric.buildActivity(WXEntryActivity.class, next()).setup().get();
    }

    @Test
    public void wechatLoginBindsAnUnknownAccountThenLogsIn() throws Exception {
        // A WeChat app on the phone, so that the SDK sends its requests.
        Field sign = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sign.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) sign.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);

        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        login.findViewById(R.id.login_wechat).performClick();
        // Starting the entry page from the login intent makes it start WeChat, which the next
        // queued intent must target.
        Robolectric.buildActivity(WXEntryActivity.class, next()).setup();
        assertEquals("com.tencent.mm", next().getComponent().getPackageName());

        wechatAnswers("wx-openid606");
        // For an unknown WeChat account a dialog appears with a visible confirm button. Confirming
        // it must start BindPage with openid606 as the openid for the code wx-openid606.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).getVisibility() == View.VISIBLE;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent bindIntent = next();
        assertEquals(BindPage.class.getName(), target(bindIntent));
        assertEquals("openid606", bindIntent.getStringExtra("weixin_login_openid"));
        // Only one intent may be queued after the bind page, so the entry page did not request
        // authorization a second time.
        assertNull(next()); // no second authorization request to WeChat

        BindPage bind = Robolectric.buildActivity(BindPage.class, bindIntent).setup().get();
        type(bind, R.id.register_account, "13900000606");
        type(bind, R.id.register_pwd1, "secret606");
        code(bind, "13900000606", R.id.register_getvetiry, R.id.register_verity);
        bind.findViewById(R.id.register_sure).performClick();
        waitFinished(bind);
        // After binding, the login page started by BindPage must log in by itself and finish,
        // leaving the online flag set.
        LoginPage auto = Robolectric.buildActivity(LoginPage.class, next()).setup().get();
        waitFinished(auto);
        assertTrue(pref.getBooleanShareData("isAccountOnline"));

        // Clearing the session and the push registration makes the second WeChat answer restore
        // all three on its own.
        pref.putBooleanShareData("isAccountOnline", false);
        pref.putShareData("user_tel", "");
        XGPushManager.unregisterPush(app);
        // The same code now belongs to a bound account, so the entry page is expected to go
        // straight to MainPage with the phone, a non-empty token and the push account set.
        WXEntryActivity known = wechatAnswers("wx-openid606");
        waitFinished(known);
        assertEquals(MainPage.class.getName(), target(next()));
        assertTrue(pref.getBooleanShareData("isAccountOnline"));
        assertEquals("13900000606", pref.getShareData("user_tel"));
        assertFalse(pref.getShareData("user_token").isEmpty());
        assertEquals("13900000606", XGPushManager.getAccount());
    }

    /** Posts an alarm push; on SDK 35 its notification's channel decides the sound and the vibration. */
    private String soundAndVibrationOfAPush() {
        // All notifications are cancelled first, so the only notification afterwards is the one
        // this alarm push posts, and index 0 is that one.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        XGPushManager.getNotifactionCallback().handleNotify(new XGNotifaction("报警", "内容",
                "{\"type\":\"0\",\"device_mac\":\"H20190001\"}"));
        NotificationChannel channel = manager.getNotificationChannel(
                shadowOf(manager).getAllNotifications().get(0).getChannelId());
        // Turns the channel's settings into a label; for example, a null sound with vibration on
        // gives silent vibrates.
        return (channel.getSound() == null ? "silent " : "rings ") + (channel.shouldVibrate() ? "vibrates" : "still");
    }

    @Test
    public void settingsSwitchPushAndLogOut() throws Exception {
        final String token = server.newAccount("13900000607", "secret607");
        logIn("13900000607", "secret607", token);
        XGPushManager.registerPush(app, "13900000607");
        // A cached order-count list is placed before logout, so its removal can be checked.
        ACache.get(app).put("orderCountsList", new JSONArray(), 604800);
        AppSettingPage page = Robolectric.buildActivity(AppSettingPage.class).setup().get();
        page.findViewById(R.id.set_push).performClick();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        View popup = window.getContentView();
        popup.findViewById(R.id.set_push_sound).performClick();
        popup.findViewById(R.id.set_push_vibrate).performClick();
        // Both preferences are read with a default of true, so false proves the toggles were
        // stored.
        assertFalse(pref.getBooleanShareData("setting_alarm_switch.sound", true));
        assertFalse(pref.getBooleanShareData("setting_alarm_switch.vibrate", true));
        // Each sound and vibration combination must produce a notification channel with those
        // settings. Android keeps a channel's sound and vibration once the channel is created, so
        // the three checks need three matching channels.
        assertEquals("silent still", soundAndVibrationOfAPush());
        popup.findViewById(R.id.set_push_sound).performClick();
        assertEquals("rings still", soundAndVibrationOfAPush());
        popup.findViewById(R.id.set_push_vibrate).performClick();
        assertEquals("rings vibrates", soundAndVibrationOfAPush());
        // Turning alarm messages off must store false, unregister the push account and disable the
        // sound toggle. Turning them back on must check the main switch and register the phone
        // again.
        popup.findViewById(R.id.set_push_msg).performClick();
        assertFalse(pref.getBooleanShareData("setting_alarm_switch", true));
        assertNull(XGPushManager.getAccount());
        assertFalse(popup.findViewById(R.id.set_push_sound).isEnabled());
        popup.findViewById(R.id.set_push_msg).performClick();
        assertTrue(((SwitchButton) popup.findViewById(R.id.set_push_main_flag)).isChecked());
        assertEquals("13900000607", XGPushManager.getAccount());
        popup.findViewById(R.id.close).performClick();
        assertFalse(window.isShowing());

        // Logout must open the login page, finish settings, clear the password and token, drop the
        // cached order counts and unregister push.
        page.findViewById(R.id.set_logout).performClick();
        assertEquals(LoginPage.class.getName(), target(next()));
        assertTrue(page.isFinishing());
        assertFalse(pref.getBooleanShareData("isAccountOnline"));
        assertEquals("", pref.getShareData("password"));
        assertEquals("", pref.getShareData("user_token"));
        assertNull(ACache.get(app).getAsJSONArray("orderCountsList"));
        assertNull(XGPushManager.getAccount());
        // The old token is used for order counts until the answer contains the quoted text 03.
        await(new Callable<Boolean>() {
            public Boolean call() {
                String s = post(Http.getInstance().getNormalService().getOrderCount(json(new JSONObject().fluentPut("token", token))));
                return s.contains("\"03\"");
            }
        });
    }

    /**
     * Looks among the siblings of the given view for a BadgeView that is visible. It returns null
     * when there is none, which both the wait and the no-badge checks rely on.
     */
    private BadgeView badge(Activity page, int id) {
        ViewGroup frame = (ViewGroup) page.findViewById(id).getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BadgeView && frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (BadgeView) frame.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void meTabShowsLinksThenAccountAndCountsAndOpensEachEntry() throws Exception {
        String token = server.newAccount("13900000608", "secret608");
        JSONObject address = new JSONObject().fluentPut("token", token).fluentPut("receiver", "张三").fluentPut("phone", "13900000608")
                .fluentPut("province", "广东省").fluentPut("city", "深圳市").fluentPut("district", "南山区").fluentPut("address", "科技路1号")
                .fluentPut("isDefault", "1");
        // The address and purchase are made through the back end, so the account has one order for
        // the badge checks.
        String addressId = JSONObject.parseObject(post(Http.getInstance().getNormalService().addAddr(json(address))))
                .getJSONObject("param").getString("address_id");
        post(Http.getInstance().getNormalService().purchase(json(new JSONObject().fluentPut("token", token)
                .fluentPut("address_id", addressId).fluentPut("product_id", "101").fluentPut("quantity", "1"))));

        // A phone is left stored while offline. The me tab must still show the offline text, and
        // no push account may be registered.
        pref.putShareData("user_tel", "13900000608"); // left by an earlier logout
        XGPushManager.unregisterPush(app);
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class).setup();
        final MainPage main = controller.get();
        assertNull(XGPushManager.getAccount());
        ((BottomNavigationViewEx) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView name = (TextView) main.findViewById(R.id.tv_username);
        assertEquals(main.getString(R.string.me_offline), name.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ll_item1).getVisibility());
        // The offline text holds clickable spans: the second must start RegisterPage, and the
        // first must start the login page used next.
        ClickableSpan[] links = ((Spanned) name.getText()).getSpans(0, name.length(), ClickableSpan.class);
        links[1].onClick(name);
        assertEquals(RegisterPage.class.getName(), target(next()));
        links[0].onClick(name);
        Intent loginIntent = next();
        // Main is paused while the login page runs and resumed afterwards, so the me tab shows the
        // logged-in account and counts on resume.
        controller.pause();
        LoginPage login = Robolectric.buildActivity(LoginPage.class, loginIntent).setup().get();
        type(login, R.id.login_account, "13900000608");
        type(login, R.id.login_pwd, "secret608");
        login.findViewById(R.id.login_sure).performClick();
        waitFinished(login);
        controller.resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_item1).getVisibility());
        assertEquals("13900000608", name.getText().toString());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return badge(main, R.id.btn_to_pay) != null;
            }
        });
        // The single purchase is expected to show 1 on the to-pay badge and no badge on to-post.
        assertEquals("1", badge(main, R.id.btn_to_pay).getText().toString());
        assertNull(badge(main, R.id.btn_to_post));

        // Each entry view in the first array must start the page named at the same index in the
        // second.
        int[] entries = {R.id.ib_set, R.id.tv_view_all, R.id.btn_to_pay, R.id.btn_to_post, R.id.btn_to_rev, R.id.btn_to_comm,
                R.id.btn_to_withdraw, R.id.tv_manage_addr, R.id.tv_pwd_modify, R.id.tv_logistics_info, R.id.tv_about, R.id.tv_help_advice};
        String[] pages = {"AppSettingPage", "OrdersMainPage", "OrdersMainPage", "OrdersMainPage", "OrdersMainPage", "OrdersMainPage",
                "OrderDrawBackListPage", "AddressListPage", "ResetPwdPage", "LogisticsMainPage", "LogisticsMainPage", "HelpPage"};
        for (int i = 0; i < entries.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            main.findViewById(entries[i]).performClick();
            Intent intent = next();
            assertTrue(pages[i], target(intent).endsWith("." + pages[i]));
            // Indexes 1 to 5 are the order entries and must pass selectedTab as index minus one.
            // For example, tv_view_all passes 0 and btn_to_comm passes 4.
            if (i >= 1 && i <= 5) {
                assertEquals(i - 1, intent.getIntExtra("selectedTab", -1));
            }
        }

        // Event 10001 on RxBus must bring the me tab back to its offline state and remove the
        // to-pay badge.
        RxBus.getInstance().post(new DataBeanEvent(10001));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.ll_item1).getVisibility() == View.INVISIBLE;
            }
        });
        assertEquals(main.getString(R.string.me_offline), name.getText().toString());
        assertNull(badge(main, R.id.btn_to_pay));
    }

    @Test
    public void helpPageShowsTheHelpText() {
        HelpPage page = Robolectric.buildActivity(HelpPage.class).setup().get();
        assertEquals(page.getString(R.string.help_advice), ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The help text is found by layout position: the first child of the second child of the
        // content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals(page.getString(R.string.help_content), text.getText().toString());
    }
}
