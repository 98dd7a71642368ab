/*
 * Covers the login screen's three ways in: phone and password, QQ, and WeChat, each run against a
 * backend that records calls and issues tokens. The test registers itself on the default EventBus
 * so onEvent counts WebLogin events, letting each case check that exactly one is posted on success
 * and none on failure. Success is judged by the activity finishing, the saved "token" preference
 * matching the token the backend issued, and the exact list of backend calls. The QQ and WeChat
 * answers are switched by static setters on the SDK classes and reset in finally blocks, so later
 * tests see cancellation again.
 */
package com.ralravik.login;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.model.WebLogin;
import com.ralravik.utils.SpUtils;
import com.ralravik.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String PHONE = "13900139000";

    private Backend backend;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    /**
     * Counts WebLogin events seen during one test; it starts at zero because JUnit makes a new
     * instance for each test.
     */
    private int webLogins;

    @Before
    public void setUp() {
        backend = Backend.start();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        // Needs the public onEvent method below; unregistering in tearDown stops a finished test's
        // instance from receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy(); // leaves the EventBus, which outlives the test
        backend.stop();
    }

    /**
     * Called by EventBus for each WebLogin posted while this instance is registered.
     */
    public void onEvent(WebLogin event) {
        webLogins++;
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        type(R.id.login_username, PHONE);
        type(R.id.login_password, "ls123456");
        activity.findViewById(R.id.login_in).performClick();
        awaitFinishing();
        // The token saved under the "token" key must be the one the backend issued for this phone.
        assertEquals(backend.token(PHONE), SpUtils.getString(activity, "token", ""));
        assertNotNull(backend.token(PHONE));
        assertEquals(1, webLogins);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndShortInputSendsNothing() throws Exception {
        type(R.id.login_username, PHONE);
        // A five-character password, so the login button stays disabled.
        type(R.id.login_password, "12345");
        assertFalse(activity.findViewById(R.id.login_in).isEnabled());
        // tap sends real touch events, which a disabled button ignores, whereas performClick runs
        // the click listener whatever the enabled state.
        tap(activity.findViewById(R.id.login_in));
        // Ten digits, one short of a phone, with a six-character password: the button must still
        // be disabled.
        type(R.id.login_username, "1390013900");
        type(R.id.login_password, "123456");
        assertFalse(activity.findViewById(R.id.login_in).isEnabled());
        tap(activity.findViewById(R.id.login_in));
        Thread.sleep(200); // a request, had one been sent, would have reached the backend by now
        assertTrue(backend.calls().isEmpty());

        type(R.id.login_username, PHONE);
        // With the full phone restored and the six-character password kept, the button is enabled,
        // and the backend rejects that password.
        tap(activity.findViewById(R.id.login_in));
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "密码错误".equals(Screens.toast());
            }
        });
        assertFalse(activity.isFinishing());
        assertEquals("", SpUtils.getString(activity, "token", ""));
        assertEquals(0, webLogins);
    }

    @Test
    public void qqLoginIsCancelledUntilQqAnswersThenCreatesTheUser() throws Exception {
        // With no answer set, QQ login cancels, so the cancellation toast appears and nothing
        // reaches the backend.
        activity.findViewById(R.id.login_qq).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.cancellogin).equals(Screens.toast());
            }
        });
        assertTrue(backend.calls().isEmpty());

        // Makes QQ answer with this open id, access token and nickname; the finally block restores
        // the no-answer state even if the wait fails.
        Tencent.answerLogin("QQOPENID1", "qq-access-1", "小明");
        try {
            activity.findViewById(R.id.login_qq).performClick();
            awaitFinishing();
        } finally {
            Tencent.answerLogin(null, null, null);
        }
        assertEquals(Arrays.asList("qqlogin"), backend.calls());
        // The backend keys QQ users by "qq:" followed by the open id.
        assertEquals(backend.token("qq:QQOPENID1"), SpUtils.getString(activity, "token", ""));
        assertNotNull(backend.token("qq:QQOPENID1"));
        assertEquals(1, webLogins);
    }

    @Test
    public void weChatLoginIsCancelledUntilWeChatApprovesThenLogsInToTheUserTab() throws Exception {
        // By default WeChat answers with a user cancel, which the entry screen reports before
        // finishing itself.
        WXEntryActivity entry = weChatAnswers();
        assertEquals("授权取消", ((TextView) entry.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(entry.isFinishing());
        // the app still asks WeChat for a token with no code; WeChat's error answer ends it there
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.calls().contains("sns/oauth2/access_token");
            }
        });
        // Gives any further request time to start and then runs the main looper's queued work, so
        // the next assertions see the final state.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one token request, with no user info or app login after the cancel.
        assertEquals(Arrays.asList("sns/oauth2/access_token"), backend.calls());
        assertFalse(activity.isFinishing());

        // Makes WeChat approve with this code; the finally block restores the user-cancel default.
        WXAPIFactory.answerWith(BaseResp.ErrCode.ERR_OK, "wx-approved-by-xiaohong");
        try {
            entry = weChatAnswers();
        } finally {
            WXAPIFactory.answerWith(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        }
        assertEquals("授权成功", ((TextView) entry.findViewById(R.id.tv_message)).getText().toString());
        awaitFinishing();
        // The earlier failed token request stays in the list, followed by the approved token
        // request, the user info and the app's own login, in that order.
        assertEquals(Arrays.asList("sns/oauth2/access_token", "sns/oauth2/access_token", "sns/userinfo", "wxlogin"),
                backend.calls());
        assertEquals(backend.token("wx:oWx7Qm2xiaohong01"), SpUtils.getString(activity, "token", ""));
        assertEquals(1, webLogins);
        // A fresh main screen must show the nickname from WeChat's user info on its user tab,
        // which shows the login carries over to other screens.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_user).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小红".equals(((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
            }
        });
    }

    /** Taps WeChat login and lets WeChat's answer screen take its answer; returns that screen. */
    private WXEntryActivity weChatAnswers() throws Exception {
        activity.findViewById(R.id.login_wx).performClick();
        // A one-element array lets the anonymous Callable hand the found intent back out.
        final Intent[] answer = new Intent[1];
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the application's queue of started activities, not the login activity's;
                // each read removes the intent it returns.
                answer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return answer[0] != null;
            }
        });
        assertEquals(WXEntryActivity.class.getName(), answer[0].getComponent().getClassName());
        // Building the entry screen from the captured intent lets it process the configured answer
        // during setup.
        return Robolectric.buildActivity(WXEntryActivity.class, answer[0]).setup().get();
    }

    private void awaitFinishing() throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** A finger's tap, which a disabled button ignores. */
    private void tap(View view) {
        // Both events land at (1,1) inside the view, so together they make one click when the view
        // is enabled.
        Screens.touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        Screens.touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
