/*
 * Drives LoginPage and HelpPage under Robolectric against the StubServer returned by
 * StubServer.ensureStarted before each test. It then checks what a login leaves in PreferenceUtil,
 * in XGPushManager and on the RxBus. Back-end answers arrive on a worker thread, so each step that
 * waits on them goes through await. PreferenceUtil is a singleton shared with the pages: the tests
 * write the phone number, password and token there, and the token-expired dialog reads them. The
 * two dialog tests show that a stored password makes the dialog log in again, while an empty one
 * makes it open LoginPage.
 */
package com.tornero.idogpotty.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tencent.android.tpush.XGPushManager;
import com.tornero.idogpotty.R;
import com.tornero.idogpotty.event.DataBeanEvent;
import com.tornero.idogpotty.utils.PreferenceUtil;
import com.xiaowei.core.rx.RxBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;
import stubserver.StubServer;

/** Logging in on LoginPage, and the token-expired dialog of every BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private StubServer server;
    /**
     * The pages read and write this same singleton, so the tests both seed it and assert on what
     * login stored in it.
     */
    private final PreferenceUtil pref = PreferenceUtil.getInstance();

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
    }

    /** Idles the main looper until the condition holds (answers come from a worker thread). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Runs at most 1000 rounds of 10 ms, about ten seconds in all; the condition is checked
        // before each round, so a condition that already holds returns without idling.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            // Idling runs the callbacks the worker thread posted to the main looper; without it,
            // answers would queue up and never reach the page.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so running out of rounds fails with "timed out"
        // instead of returning quietly.
        assertTrue("timed out", condition.call());
    }

    static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void logInStoresTheAccountRegistersPushAndPostsLoginEvent() throws Exception {
        server.newAccount("13900000301", "secret301");
        final List<Integer> events = new ArrayList<>();
        // Subscribed before the page is built, so no event posted during login is missed; only
        // each event's message type is kept.
        Subscription subscription = RxBus.getInstance().toObserverable(DataBeanEvent.class).subscribe(new Action1<DataBeanEvent>() {
            @Override
            public void call(DataBeanEvent e) {
                events.add(e.getMsgType());
            }
        });
        final LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        type(page, R.id.login_account, "13900000301");
        type(page, R.id.login_pwd, "secret301");
        page.findViewById(R.id.login_sure).performClick();
        // Login has no synchronous result, so success is detected by the page finishing once the
        // answer is handled.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        assertTrue(pref.getBooleanShareData("isAccountOnline"));
        assertEquals("13900000301", pref.getShareData("user_tel"));
        assertEquals("secret301", pref.getShareData("password"));
        assertFalse(pref.getShareData("user_token").isEmpty());
        assertEquals("13900000301", XGPushManager.getAccount());
        assertTrue(events.contains(10002));
        // The bus outlives the test, so the subscriber is removed to keep it from collecting
        // events in later tests.
        subscription.unsubscribe();
    }

    @Test
    public void loginRefusesEmptyFieldsBeforeAnyCallAndShowsTheBackEndsMessage() throws Exception {
        server.newAccount("13900000302", "secret302");
        final LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // Both fields are empty here, so only the account field is expected to carry an error.
        page.findViewById(R.id.login_sure).performClick();
        assertNotNull(((EditText) page.findViewById(R.id.login_account)).getError());
        type(page, R.id.login_account, "13900000302");
        page.findViewById(R.id.login_sure).performClick();
        assertNotNull(((EditText) page.findViewById(R.id.login_pwd)).getError());
        // No dialog has appeared after either refused click, which the test takes as proof that no
        // request went out.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A wrong password reaches the stub server, whose refusal text is expected as the toast.
        type(page, R.id.login_pwd, "wrong302");
        page.findViewById(R.id.login_sure).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertNotEquals(page.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertFalse(pref.getBooleanShareData("isAccountOnline"));
    }

    @Test
    public void expiredTokenDialogLogsInAgainWithTheStoredPassword() throws Exception {
        // newAccount returns the account's current token, which is kept so the relogin can be
        // shown to replace it.
        String oldToken = server.newAccount("13900000303", "secret303");
        pref.putShareData("user_tel", "13900000303");
        pref.putShareData("password", "secret303");
        pref.putShareData("user_token", oldToken);
        server.expireTokens("13900000303");
        ActivityController<HelpPage> controller = Robolectric.buildActivity(HelpPage.class).setup();
        // Posting message type 10001 on the bus is what makes the resumed HelpPage show the
        // token-expired dialog.
        RxBus.getInstance().post(new DataBeanEvent(10001));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The account is already marked offline before the dialog is confirmed.
        assertFalse(pref.getBooleanShareData("isAccountOnline"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pref.getBooleanShareData("isAccountOnline");
            }
        });
        // A different, non-empty token proves a fresh login took place rather than the old token
        // being kept.
        assertNotEquals(oldToken, pref.getShareData("user_token"));
        assertFalse(pref.getShareData("user_token").isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void expiredTokenDialogWithoutPasswordOpensLoginPage() throws Exception {
        // With an empty stored password, confirming the dialog starts LoginPage instead of logging
        // in.
        pref.putShareData("password", "");
        ActivityController<HelpPage> controller = Robolectric.buildActivity(HelpPage.class).setup();
        RxBus.getInstance().post(new DataBeanEvent(10001));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginPage.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
