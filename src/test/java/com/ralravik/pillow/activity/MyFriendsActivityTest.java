/*
 * Drives the friend search screen against the local Backend, logged in with the token
 * PillowAssistantActivityTest keeps. A matching account must open its profile screen with the
 * account's details, and an unknown account must only show a toast with the server's message.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.widget.EditText;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.pillow.model.FriendInfo;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFriendsActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", PillowAssistantActivityTest.TOKEN);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Searches the account and returns the screen the search starts, or null if it only toasts. */
    static Intent search(String account) throws Exception {
        final MyFriendsActivity activity = Robolectric.buildActivity(MyFriendsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.friendaccount)).setText(account);
        // Counted before the tap, so a toast left over from an earlier step cannot end the wait
        // below.
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.friendsearch).performClick();
        // The Callable is an anonymous class and can only capture final locals, so a one-element
        // array carries the intent back out of it.
        final Intent[] started = new Intent[1];
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the intent is stored
                // here as soon as it appears; the wait ends on either a started screen or a new
                // toast.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null || ShadowToast.shownToastCount() > toasts;
            }
        });
        return started[0];
    }

    @Test
    public void findsTheAccountAndOpensItsProfile() throws Exception {
        Intent profile = search("13600136000");
        assertEquals(FriendsInfoActivity.class.getName(), profile.getComponent().getClassName());
        // A found account opens its profile with friendType 0, whereas the pending request in the
        // assistant test opens the profile with 3.
        assertEquals(0, profile.getIntExtra("friendType", -1));
        assertEquals("13600136000", profile.getStringExtra("phonenumber"));
        assertEquals("赵六", ((FriendInfo) profile.getSerializableExtra("friendInfo")).data.nick_name);
    }

    @Test
    public void anUnknownAccountShowsTheServersMessage() throws Exception {
        assertNull(search("13500135000"));
        assertEquals("该账号不存在", Screens.toast());
    }
}
