/*
 * Tests registration reached from the login screen. setUp taps the register link and builds the
 * register screen from the intent that tap started, keeping the login controller so the tests can
 * check it finishes and tearDown can destroy it. The success path requests an SMS code, waits for
 * the countdown, reads the code back from the backend and registers, then follows the started
 * intent to the user centre. The failure path checks that a registered phone gets no code and a
 * wrong code stores no password, and compares the backend's exact call list. A third case follows
 * the protocol link to the agreement screen and back.
 */
package com.ralravik.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.user.UserActivity;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static final String NEW_PHONE = "13500135000";

    private Backend backend;
    /**
     * Kept as a controller rather than an activity so tearDown can destroy the login screen.
     */
    private ActivityController<LoginActivity> login;
    private RegisterActivity activity;

    /** Opens the register screen from the login screen, as a new user does. */
    @Before
    public void setUp() {
        backend = Backend.start();
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.login_register).performClick();
        activity = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login.get())).setup().get();
    }

    @After
    public void tearDown() {
        login.destroy(); // leaves the EventBus, which outlives the test
        backend.stop();
    }

    @Test
    public void registersWithTheSmsCodeAndOpensTheUserCentre() throws Exception {
        type(R.id.register_username, NEW_PHONE);
        // The code button's label ends with the seconds character once the countdown starts, which
        // only follows the server's acceptance.
        activity.findViewById(R.id.register_captcha).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.register_captcha).endsWith("秒");
            }
        });
        type(R.id.register_captcha_et, backend.lastSmsCode(NEW_PHONE));
        type(R.id.register_password, "xm123456");
        // The backend must store this invitation code against the new phone.
        type(R.id.register_invitationcode, "LV8821");
        activity.findViewById(R.id.register).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Registering also finishes the login screen that opened the register screen.
        assertTrue(login.get().isFinishing());
        assertEquals("xm123456", backend.password(NEW_PHONE));
        assertEquals("LV8821", backend.invitationCode(NEW_PHONE));
        assertNotNull(backend.token(NEW_PHONE));
        assertEquals(backend.token(NEW_PHONE), SpUtils.getString(activity, "token", ""));

        // The register screen's next started intent must open the user centre.
        Intent next = nextStarted(activity);
        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        final UserActivity user = Robolectric.buildActivity(UserActivity.class, next).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The user centre shows the registered phone as the nickname.
                return NEW_PHONE.equals(((TextView) user.findViewById(R.id.user_nickname)).getText().toString());
            }
        });
    }

    @Test
    public void aRegisteredPhoneOrAWrongCodeShowsTheServersMessage() throws Exception {
        // This phone is already registered on the backend, so no code is sent and the button keeps
        // its original label instead of counting down.
        type(R.id.register_username, "13900139000");
        activity.findViewById(R.id.register_captcha).performClick();
        awaitToast("该手机号已注册");
        assertEquals(activity.getString(R.string.verification), text(R.id.register_captcha));
        assertNull(backend.lastSmsCode("13900139000"));

        type(R.id.register_username, NEW_PHONE);
        activity.findViewById(R.id.register_captcha).performClick();
        // Waits for the stored code rather than the countdown, since the test only needs the code
        // to exist before typing a different one.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.lastSmsCode(NEW_PHONE) != null;
            }
        });
        // Types a code sure to differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(R.id.register_captcha_et, backend.lastSmsCode(NEW_PHONE).equals("000000") ? "111111" : "000000");
        type(R.id.register_password, "xm123456");
        activity.findViewById(R.id.register).performClick();
        awaitToast("验证码错误");
        assertFalse(activity.isFinishing());
        assertNull(backend.password(NEW_PHONE));
        // Two code requests, the refused one and the accepted one, then the single registration
        // attempt.
        assertEquals(Arrays.asList("registcode", "registcode", "register"), backend.calls());
    }

    @Test
    public void theProtocolLinkOpensTheUserAgreement() throws Exception {
        activity.findViewById(R.id.register_protocol).performClick();
        Intent next = nextStarted(activity);
        assertEquals(ProtocolActivity.class.getName(), next.getComponent().getClassName());
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class, next).setup().get();
        // findViewsWithText collects every view whose text contains the agreement string, so a
        // count of one means it is shown exactly once.
        ArrayList<View> shown = new ArrayList<View>();
        protocol.getWindow().getDecorView().findViewsWithText(shown, protocol.getString(R.string.protocol_text),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        protocol.findViewById(R.id.back).performClick();
        // The back button closes the agreement screen.
        assertTrue(protocol.isFinishing());
    }

    private static Intent nextStarted(Activity from) {
        // Removes and returns the oldest intent the activity started, or null when none is left.
        return shadowOf(from).getNextStartedActivity();
    }

    private void awaitToast(final String text) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(Screens.toast());
            }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
