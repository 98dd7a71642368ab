/*
 * Drives the e-mail password recovery screen under Robolectric, with a backend started before and
 * stopped after each test. Setup reaches the screen the way the app does: it taps the e-mail
 * option on the phone recovery screen and builds the e-mail screen from the intent that tap
 * started, so both screens are alive in every test. Success is judged by both screens finishing
 * and the backend recording the mail. Failure is judged by the server's toast appearing while
 * neither screen finishes.
 */
package com.ralravik.login;

import android.content.Intent;
import android.widget.EditText;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailFindPSActivityTest {

    private Backend backend;
    private FindPasswordActivity phoneScreen;
    private EmailFindPSActivity emailScreen;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The e-mail screen is opened from phone recovery, as the app does.
        phoneScreen = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        phoneScreen.findViewById(R.id.emailfind).performClick();
        // getNextStartedActivity removes and returns the intent the click started, so any extras
        // the phone screen puts on it reach the e-mail screen.
        Intent intent = shadowOf(phoneScreen).getNextStartedActivity();
        emailScreen = Robolectric.buildActivity(EmailFindPSActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aKnownAddressGetsTheMailAndClosesBothScreens() throws Exception {
        ((EditText) emailScreen.findViewById(R.id.email_add)).setText("lisi@mail.example");
        emailScreen.findViewById(R.id.next).performClick();
        // The answer arrives asynchronously, so the test polls until both screens are finishing
        // instead of asserting right after the click.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return emailScreen.isFinishing() && phoneScreen.isFinishing();
            }
        });
        // The sent-mail list must hold exactly the typed address; a second send or a different
        // address fails this.
        assertEquals(Collections.singletonList("lisi@mail.example"), backend.sentMails());
    }

    @Test
    public void anUnknownAddressShowsTheServersMessage() throws Exception {
        ((EditText) emailScreen.findViewById(R.id.email_add)).setText("nobody@mail.example");
        emailScreen.findViewById(R.id.next).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "该邮箱未注册".equals(Screens.toast());
            }
        });
        // The failure must leave both screens open so the user can correct the address.
        assertFalse(emailScreen.isFinishing());
        assertFalse(phoneScreen.isFinishing());
    }
}
