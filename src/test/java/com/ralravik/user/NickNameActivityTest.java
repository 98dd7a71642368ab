/*
 * Robolectric tests of the nickname editor, reached as a user would: PersonalInfoActivityTest.open
 * builds the personal info screen, the nickname row is tapped, and the started intent builds
 * NickNameActivity. The info screen stays alive through each test so the new name can be read back
 * from it. A changed name is checked on that screen and in MEMBERINFO's answer. An unchanged name
 * must close the editor without a modifymemberinfo call.
 */
package com.ralravik.user;

import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NickNameActivityTest {

    private Backend backend;
    /**
     * Held until tearDown, because the test reads the updated nickname from this screen after the
     * editor closes.
     */
    private ActivityController<PersonalInfoActivity> info;
    private NickNameActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        info = PersonalInfoActivityTest.open();
        info.get().findViewById(R.id.rl_nickname).performClick();
        Intent nickname = shadowOf(info.get()).getNextStartedActivity();
        activity = Robolectric.buildActivity(NickNameActivity.class, nickname).setup().get();
    }

    @After
    public void tearDown() {
        info.destroy();
        backend.stop();
    }

    @Test
    public void aNewNicknameIsSavedPostedAndTheScreenCloses() throws Exception {
        // The editor opens with the current nickname filled in.
        assertEquals("王五", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        ((EditText) activity.findViewById(R.id.input)).setText(" 小五 ");
        activity.findViewById(R.id.confirm).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("小五", ((TextView) info.get().findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("小五", PersonalInfoActivityTest.memberInfo().data.user_nick);
    }

    @Test
    public void theSameNicknameClosesWithoutARequest() throws Exception {
        ((EditText) activity.findViewById(R.id.input)).setText("王五 ");
        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        Thread.sleep(200); // a request, had one been sent, would have reached the backend by now
        // The call list is the failure message, so a stray request shows what was sent.
        assertTrue(backend.calls().toString(), !backend.calls().contains("modifymemberinfo"));
    }
}
