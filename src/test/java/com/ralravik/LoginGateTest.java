/*
 * Checks under Robolectric, against the local backend replacement, that a guest who taps the cart,
 * the message icon or the user tab is sent to LoginActivity. After logging in through that screen,
 * the same taps open CartActivity and MessageActivity, and the user tab shows the user's nickname.
 * setUp starts the backend before MainActivity is built. tap clicks a view on main and takes the
 * next started activity from its shadow.
 */
package com.ralravik;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravik.goods.activity.CartActivity;
import com.ralravik.home.MessageActivity;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    private Backend backend;
    private MainActivity main;
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() {
        backend = Backend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (login != null) {
            login.destroy(); // leaves the EventBus, which outlives the test
        }
        backend.stop();
    }

    @Test
    public void cartMessagesAndUserTabAskForLoginUntilLoggedIn() throws Exception {
        assertEquals(LoginActivity.class.getName(), openedBy(R.id.cart));
        assertEquals(LoginActivity.class.getName(), openedBy(R.id.fl_message));
        Intent gate = tap(R.id.radio_user);
        assertEquals(LoginActivity.class.getName(), gate.getComponent().getClassName());
        // The user tab starts login instead of switching, so its radio button stays unchecked.
        assertFalse(((RadioButton) main.findViewById(R.id.radio_user)).isChecked());

        login = Robolectric.buildActivity(LoginActivity.class, gate).setup();
        final LoginActivity screen = login.get();
        ((EditText) screen.findViewById(R.id.login_username)).setText("13900139000");
        ((EditText) screen.findViewById(R.id.login_password)).setText("ls123456");
        screen.findViewById(R.id.login_in).performClick();
        // Login answers asynchronously, and the screen finishes once the answer is in. await idles
        // the main looper until then, so the checks below see the stored login.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(CartActivity.class.getName(), openedBy(R.id.cart));
        assertEquals(MessageActivity.class.getName(), openedBy(R.id.fl_message));
        // Once logged in, the user tab starts no activity, so tap finds no intent and returns
        // null.
        assertNull(tap(R.id.radio_user));
        // The nickname is filled from a later answer after the tab shows, so it is awaited until
        // it reads the name the backend gives this account.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView nickname = (TextView) main.findViewById(R.id.user_nickname);
                return nickname != null && "李四".equals(nickname.getText().toString());
            }
        });
    }

    /** Taps the view and answers the class of the activity it starts. */
    private String openedBy(int id) {
        return tap(id).getComponent().getClassName();
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read only
        // once, and null means the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }
}
