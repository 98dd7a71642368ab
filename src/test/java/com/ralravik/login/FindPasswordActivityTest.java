/*
 * Exercises phone-based password recovery against a backend that records each call and stores
 * passwords. requestCode types the phone, asks for an SMS code and waits for the countdown label.
 * The tests then type either that code or one sure to differ, plus a new password, and tap finish.
 * Each case checks both the screen's outcome (finishing, toast) and the backend's state. The
 * phone's existing password is the baseline for the failure case. A malformed phone must be
 * refused on the screen, with the backend's call list left empty.
 */
package com.ralravik.login;

import android.widget.EditText;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {

    private static final String PHONE = "13800138000";

    private Backend backend;
    private FindPasswordActivity activity;

    @Before
    public void setUp() {
        backend = Backend.start();
        activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void resetsThePasswordWithTheSmsCode() throws Exception {
        requestCode(PHONE);
        // The code is read back from the backend, so the test never depends on which digits were
        // generated.
        type(R.id.findpw_captcha, backend.lastSmsCode(PHONE));
        type(R.id.findpw_newpw, "new654321");
        activity.findViewById(R.id.finish).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.findpwok), Screens.toast());
        assertEquals("new654321", backend.password(PHONE));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndKeepsThePassword() throws Exception {
        requestCode(PHONE);
        // Picks a code sure to differ from the sent one: if the sent code is 000000 the wrong one
        // is 111111, otherwise it is 000000.
        String wrong = backend.lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        type(R.id.findpw_captcha, wrong);
        type(R.id.findpw_newpw, "new654321");
        activity.findViewById(R.id.finish).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "验证码错误".equals(Screens.toast());
            }
        });
        assertFalse(activity.isFinishing());
        // The password must still be the one the backend held before the attempt.
        assertEquals("zs123456", backend.password(PHONE));
    }

    @Test
    public void aMalformedPhoneIsRefusedWithoutARequest() throws Exception {
        // Eleven digits but starting with 2 rather than 1, which the screen must treat as a
        // malformed phone.
        type(R.id.findpw_username, "23800138000");
        activity.findViewById(R.id.findpw_verification).performClick();
        type(R.id.findpw_captcha, "123456");
        type(R.id.findpw_newpw, "new654321");
        // The finish button is enabled once the fields are filled, so the phone's format is caught
        // when the button is clicked, not by disabling the button.
        assertTrue(activity.findViewById(R.id.finish).isEnabled());
        activity.findViewById(R.id.finish).performClick();
        Thread.sleep(200); // a request, had one been sent, would have reached the backend by now
        assertEquals(activity.getString(R.string.rightphone), Screens.toast());
        // Empty even though the get-code button was also tapped, so neither tap sent a request.
        assertTrue(backend.calls().isEmpty());
    }

    /** Types the phone, taps "get code" and waits for the countdown that starts on the server's yes. */
    private void requestCode(String phone) throws Exception {
        type(R.id.findpw_username, phone);
        activity.findViewById(R.id.findpw_verification).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.findpw_verification))
                        .getText().toString().endsWith("秒");
            }
        });
        // The call list must hold exactly this one entry, so requestCode has to run before any
        // other request on the backend.
        assertEquals(Arrays.asList("findcode"), backend.calls());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
