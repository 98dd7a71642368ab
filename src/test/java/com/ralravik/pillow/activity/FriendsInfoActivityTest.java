/*
 * Tests of the friend profile screen's actions against the fake Backend: follow, cancel a follow,
 * agree, refuse and remark names. Profiles come either from MyFriendsActivityTest.search for a
 * stranger or from tapping a tile in the assistant grid via PillowAssistantActivityTest. press()
 * types the remark, checks that the button is visible, taps it, waits for the screen to finish and
 * then checks the toast. backend.friends(phone) lists one "phone:type" entry per relation of that
 * user, so the assertions check both sides of a relation.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsInfoActivityTest {

    private static final String ME = "13700137000";   // 王五, logged in
    private static final String ZHANG = "13800138000"; // 张三, a friend
    private static final String LI = "13900139000";    // 李四, asks 王五 to be friends
    private static final String ZHAO = "13600136000";  // 赵六, a stranger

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

    /** Opens the profile the intent names, taps the button and waits for the screen to close. */
    private void press(Intent profile, int button, String toast) throws Exception {
        // An empty remark is typed, so nothing is left in the field.
        press(profile, "", button, toast);
    }

    /** The same, with this remark name typed first. */
    private void press(Intent profile, String remark, int button, String toast) throws Exception {
        final FriendsInfoActivity activity = Robolectric.buildActivity(FriendsInfoActivity.class, profile).setup().get();
        ((EditText) activity.findViewById(R.id.remarkname)).setText(remark);
        // Each relation shows its own buttons, so this also checks that the profile is in the
        // expected state.
        assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        activity.findViewById(button).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Read after the screen finishes, since the toast comes with the backend's answer.
        assertEquals(toast, Screens.toast());
    }

    @Test
    public void followsAStrangerAndCancelsTheRequest() throws Exception {
        press(MyFriendsActivityTest.search(ZHAO), R.id.concern, "关注亲友成功,等待对方同意");
        // Seen from 王五's side, the stranger is now type 2 next to 张三's 1 and 李四's 3, and 赵六 sees
        // 王五 as type 3, the same type 李四's request has.
        assertEquals(Arrays.asList(ZHANG + ":1", LI + ":3", ZHAO + ":2"), backend.friends(ME));
        assertEquals(Collections.singletonList(ME + ":3"), backend.friends(ZHAO));

        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(3).get();
        // open(3) now shows a third tile, and its tips view is visible for the pending follow.
        assertEquals(View.VISIBLE, PillowAssistantActivityTest.tips(assistant, 2));
        Intent pending = PillowAssistantActivityTest.tap(assistant, "赵六");
        // The tile hands the profile friendType 2, so the cancel button is shown and cancelling
        // removes 赵六's side of the relation.
        assertEquals(2, pending.getIntExtra("friendType", 0));
        press(pending, R.id.cancelconcern, "取消关注成功");
        assertTrue(backend.friends(ZHAO).isEmpty());
    }

    @Test
    public void agreesToARequestAndTheTileOpensTheNewFriendsNights() throws Exception {
        ActivityController<PillowAssistantActivity> controller = PillowAssistantActivityTest.open(2);
        final PillowAssistantActivity assistant = controller.get();
        Intent request = PillowAssistantActivityTest.tap(assistant, "李四");
        // Pausing here lets the later resume trigger the assistant's reload of the list.
        controller.pause(); // the profile covers the assistant
        press(request, R.id.agree, "已同意");
        // Agreeing gives 李四 a single type 1 relation with 王五.
        assertEquals(Collections.singletonList(ME + ":1"), backend.friends(LI));

        controller.resume(); // back on the assistant, which asks for the list again
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tile 1's tips view disappears once the reloaded list shows 李四 as a friend.
                return PillowAssistantActivityTest.tips(assistant, 1) == View.GONE;
            }
        });
        Intent nights = PillowAssistantActivityTest.tap(assistant, "李四");
        assertEquals(FriendDataActivity.class.getName(), nights.getComponent().getClassName());
        // A friend's tile now opens FriendDataActivity with 李四's user_id 10002; with no nights,
        // the screen shows a toast instead of pages.
        assertEquals(10002, nights.getIntExtra("user_id", 0));
        Robolectric.buildActivity(FriendDataActivity.class, nights).setup();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "暂无睡眠数据".equals(Screens.toast()); // 李四 has no nights yet
            }
        });
    }

    @Test
    public void refusesARequest() throws Exception {
        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(2).get();
        // Refusing removes 李四's relation entirely and leaves 王五 with 张三 only.
        press(PillowAssistantActivityTest.tap(assistant, "李四"), R.id.noagree, "拒绝成功");
        assertTrue(backend.friends(LI).isEmpty());
        assertEquals(Collections.singletonList(ZHANG + ":1"), backend.friends(ME));
    }

    @Test
    public void remarkNamesShowInTheGridInsteadOfNicknames() throws Exception {
        // Remarks typed when agreeing and when following are stored and shown on grid tiles 1 and
        // 2 in place of the nicknames.
        press(PillowAssistantActivityTest.tap(PillowAssistantActivityTest.open(2).get(), "李四"), "老李", R.id.agree, "已同意");
        press(MyFriendsActivityTest.search(ZHAO), "小赵", R.id.concern, "关注亲友成功,等待对方同意");
        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(3).get();
        assertEquals("老李", ((TextView) PillowAssistantActivityTest.grid(assistant).getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("小赵", ((TextView) PillowAssistantActivityTest.grid(assistant).getChildAt(2).findViewById(R.id.tv_name)).getText().toString());
    }
}
