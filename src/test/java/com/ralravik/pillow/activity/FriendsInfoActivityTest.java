package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.View;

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
        final FriendsInfoActivity activity = Robolectric.buildActivity(FriendsInfoActivity.class, profile).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        activity.findViewById(button).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(toast, Screens.toast());
    }

    @Test
    public void followsAStrangerAndCancelsTheRequest() throws Exception {
        press(MyFriendsActivityTest.search(ZHAO), R.id.concern, "关注亲友成功,等待对方同意");
        assertEquals(Arrays.asList(ZHANG + ":1", LI + ":3", ZHAO + ":2"), backend.friends(ME));
        assertEquals(Collections.singletonList(ME + ":3"), backend.friends(ZHAO));

        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(3);
        assertEquals(View.VISIBLE, PillowAssistantActivityTest.tips(assistant, 2));
        Intent pending = PillowAssistantActivityTest.tap(assistant, "赵六");
        assertEquals(2, pending.getIntExtra("friendType", 0));
        press(pending, R.id.cancelconcern, "取消关注成功");
        assertTrue(backend.friends(ZHAO).isEmpty());
    }

    @Test
    public void agreesToARequestAndTheTileOpensTheNewFriendsNights() throws Exception {
        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(2);
        press(PillowAssistantActivityTest.tap(assistant, "李四"), R.id.agree, "已同意");
        assertEquals(Collections.singletonList(ME + ":1"), backend.friends(LI));

        assistant = PillowAssistantActivityTest.open(2);
        assertEquals(View.GONE, PillowAssistantActivityTest.tips(assistant, 1));
        Intent nights = PillowAssistantActivityTest.tap(assistant, "李四");
        assertEquals(FriendDataActivity.class.getName(), nights.getComponent().getClassName());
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
        PillowAssistantActivity assistant = PillowAssistantActivityTest.open(2);
        press(PillowAssistantActivityTest.tap(assistant, "李四"), R.id.noagree, "拒绝成功");
        assertTrue(backend.friends(LI).isEmpty());
        assertEquals(Collections.singletonList(ZHANG + ":1"), backend.friends(ME));
    }
}
