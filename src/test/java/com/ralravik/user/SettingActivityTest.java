/*
 * Checks the settings screen against the running test backend, with a stored token already in
 * place. The version label is read first. The about-us and change-password rows are then clicked,
 * and each must queue its own activity. Last, logout must clear both stored preferences, make the
 * backend reject the old token, and start a MainActivity whose intent selects the home tab.
 */
package com.ralravik.user;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.constant.Constant;
import com.ralravik.host.Backend;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        // The backend runs for the whole test and tearDown stops it, so each test gets its own
        // instance.
        backend = Backend.start();
        // The token is stored before the activity is built, so the screen starts as for a
        // logged-in member.
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsTheVersionOpensItsPagesAndLogsOut() throws Exception {
        // setup() drives the activity through its lifecycle, so its views are filled and clickable
        // at once.
        final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        activity.findViewById(R.id.aboutus).performClick();
        // getNextStartedActivity removes the intent it returns, so the next click's intent is read
        // on its own.
        assertEquals(AboutusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.modifypw).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A real member record from the backend is stored first, so the later check proves logout
        // removed it.
        SpUtils.put("memberInfo", Screens.post(Constant.MEMBERINFO, "user_token", PersonalInfoActivityTest.TOKEN));
        activity.findViewById(R.id.logout).performClick();
        // Logout ends by finishing the activity, so the checks after this wait until isFinishing
        // is true.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("", SpUtils.getString(RuntimeEnvironment.getApplication(), "token", ""));
        assertEquals("", SpUtils.getString(RuntimeEnvironment.getApplication(), "memberInfo", "")); // no one's id left
        assertTrue(Screens.post(Constant.MEMBERINFO, "user_token", PersonalInfoActivityTest.TOKEN)
                .contains("\"code\":\"401\"")); // the replacement forgot the token too
        // The two earlier intents were already taken, so this is the one that logout started.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals("btnHome", home.getStringExtra("where"));
        // Building MainActivity from that intent checks that the "btnHome" extra really selects
        // the home tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertTrue(((RadioButton) main.findViewById(R.id.radio_home)).isChecked());
    }
}
