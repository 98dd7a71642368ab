/*
 * Tests the sleep-assistant screen, logged in as a seeded user who has two friend tiles. The
 * device and auto-time rows show what is saved in SpUtils, and each tile shows or hides its tip
 * according to the state of the friendship. Taps on the rows and tiles open the matching screens.
 * The helpers open, grid, tap and tips are static, and other tests in this package use TOKEN.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.host.Pillow;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PillowAssistantActivityTest {

    /**
     * The login token that every test here saves under "token"; MyFriendsActivityTest and
     * PillowDataActivityTest use it as well.
     */
    static final String TOKEN = "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5"; // 王五's, in the seed

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", TOKEN);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the assistant and waits for the friends grid to show this many tiles. */
    static ActivityController<PillowAssistantActivity> open(final int tiles) throws Exception {
        ActivityController<PillowAssistantActivity> controller = Robolectric.buildActivity(PillowAssistantActivity.class).setup();
        final PillowAssistantActivity activity = controller.get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid's child count is the number of tiles laid out, so this wait also covers
                // the friends list arriving from the backend.
                return grid(activity).getChildCount() == tiles;
            }
        });
        return controller;
    }

    static GridView grid(PillowAssistantActivity activity) {
        return (GridView) activity.findViewById(R.id.mycridview);
    }

    /** Taps the friend's tile and returns the screen it starts. */
    static Intent tap(PillowAssistantActivity activity, String name) {
        GridView grid = grid(activity);
        // Finds the tile by the text of its name view; getNextStartedActivity then returns and
        // removes the intent the tap started, so a later call sees only the next intent.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.tv_name)).getText().toString())) {
                tile.performClick();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // Reached when no tile carries the name, and fails the test with the missing friend's
        // name.
        throw new AssertionError("no tile for " + name);
    }

    static int tips(PillowAssistantActivity activity, int tile) {
        // Returns a View visibility constant, such as View.GONE, for the tip of the tile at that
        // position.
        return grid(activity).getChildAt(tile).findViewById(R.id.tv_tips).getVisibility();
    }

    @Test
    public void showsTheDeviceTheAutoTimeAndTheFriends() throws Exception {
        // Only deviceId and deviceName are saved, and the device row is expected to show the id.
        SpUtils.put("Device", "{\"deviceId\":\"" + Pillow.ID + "\",\"deviceName\":\"" + Pillow.ID + "\"}");
        SpUtils.put("autotime", "22:30");
        PillowAssistantActivity activity = open(2).get();
        assertEquals(Pillow.ID, ((TextView) activity.findViewById(R.id.my_devices_tv)).getText().toString());
        assertEquals("22:30", ((TextView) activity.findViewById(R.id.my_sleep_tv)).getText().toString());
        assertEquals(View.GONE, tips(activity, 0));    // 张三: friends
        assertEquals(View.VISIBLE, tips(activity, 1)); // 李四: asks to be friends

        Intent friend = tap(activity, "张三");
        assertEquals(FriendDataActivity.class.getName(), friend.getComponent().getClassName());
        // A friend's tile opens that friend's data with their user_id, while a request's tile
        // opens the profile with friendType 3.
        assertEquals(10001, friend.getIntExtra("user_id", 0));
        Intent request = tap(activity, "李四");
        assertEquals(FriendsInfoActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(3, request.getIntExtra("friendType", 0));
        assertStarts(activity, R.id.my_devices_rl, MyDeviceActivity.class);
        assertStarts(activity, R.id.my_sleep_rl, AutoActivity.class);
        assertStarts(activity, R.id.my_friends_rl, MyFriendsActivity.class);
    }

    @Test
    public void withoutADeviceItSaysNotConnectedAndSearches() throws Exception {
        // This test saves nothing under Device or autotime, so both rows show their not-set text,
        // and both the device row and the search icon lead to adding a device.
        PillowAssistantActivity activity = open(2).get();
        assertEquals("设备未连接", ((TextView) activity.findViewById(R.id.my_devices_tv)).getText().toString());
        assertEquals("未开启", ((TextView) activity.findViewById(R.id.my_sleep_tv)).getText().toString());
        assertStarts(activity, R.id.my_devices_rl, AddDeviceActivity.class);
        assertStarts(activity, R.id.search, AddDeviceActivity.class);
    }

    private static void assertStarts(PillowAssistantActivity activity, int id, Class<?> screen) {
        // Clicks the view and checks the class of the next started screen; if the click started
        // nothing, this throws NullPointerException.
        activity.findViewById(id).performClick();
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
