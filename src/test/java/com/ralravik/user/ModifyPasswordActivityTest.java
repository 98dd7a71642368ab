/*
 * Robolectric tests of the password-change screen, each run against a fresh local Backend that is
 * started in setUp and stopped in tearDown. The screen is built after the TOKEN user's login is
 * stored. fill types the old, new and confirming passwords and taps the button. Accepted input is
 * checked by waiting for the screen to finish and reading the password the backend now keeps for
 * PHONE. Rejected input is checked by the toast it raises and by the backend having received no
 * call at all.
 */
package com.ralravik.user;

import android.widget.EditText;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {

    /**
     * The phone number under which the backend keeps the TOKEN user's password;
     * backend.password(PHONE) reads it back.
     */
    private static final String PHONE = "13700137000";

    private Backend backend;
    private ModifyPasswordActivity activity;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The token is stored before the activity is built, so it is already in place whenever the
        // screen reads it.
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN);
        activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void changesThePassword() throws Exception {
        fill("ww123456", "ww654321", "ww654321");
        // The change goes through a request, so the test polls until the screen closes itself
        // instead of checking straight after the tap.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("密码修改成功", Screens.toast());
        // The backend now holds the new password, not the seeded "ww123456" the other tests start
        // from.
        assertEquals("ww654321", backend.password(PHONE));
    }

    @Test
    public void aWrongOldPasswordShowsTheServersMessage() throws Exception {
        fill("ww000000", "ww654321", "ww654321");
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "原密码错误".equals(Screens.toast());
            }
        });
        // A rejected old password keeps the screen open and leaves the seeded password untouched.
        assertFalse(activity.isFinishing());
        assertEquals("ww123456", backend.password(PHONE));
    }

    @Test
    public void aNewPasswordOutsideTheRuleOrUnconfirmedSendsNothing() throws Exception {
        // Each rejection toasts at once on the tap, so no wait is needed. The short "ww-6543" and
        // the eighteen-character password both give hint2, and a confirmation that differs gives
        // hint4.
        fill("ww123456", "ww-6543", "ww-6543");
        assertEquals(activity.getString(R.string.hint2), Screens.toast());
        fill("ww123456", "ww654321", "ww654322");
        assertEquals(activity.getString(R.string.hint4), Screens.toast());
        fill("ww123456", "ww6543210123456789", "ww6543210123456789");
        assertEquals(activity.getString(R.string.hint2), Screens.toast());
        // No request should leave, so there is nothing to await. A fixed pause stands in for it.
        Thread.sleep(200); // a request, had one been sent, would have reached the backend by now
        assertTrue(backend.calls().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** Types the three passwords and taps the button. */
    private void fill(String old, String created, String confirmed) {
        ((EditText) activity.findViewById(R.id.oldpassword)).setText(old);
        ((EditText) activity.findViewById(R.id.newpassword)).setText(created);
        ((EditText) activity.findViewById(R.id.okpassword)).setText(confirmed);
        // Reads whatever the three fields hold at tap time, so each call overwrites the previous
        // test input.
        activity.findViewById(R.id.modify).performClick();
    }
}
