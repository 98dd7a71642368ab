/*
 * Checks the user tab inside MainActivity against the test backend. Each test stores a token,
 * builds MainActivity and switches to the user tab through openUserTab. It then waits for values
 * the backend returns, or for the activity the tab starts. The tests cover a known member, a token
 * the backend rejects, a load that fails while offline and recovers on revisiting the tab, and a
 * tab with no member loaded. The helper next() takes one started intent and asserts that no other
 * intent is queued behind it.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.ManageAddActivity;
import com.ralravik.home.MessageActivity;
import com.ralravik.home.SearchActivity;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.pillow.activity.PillowActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    private Backend backend;
    /**
     * The main field is set by openUserTab and read by next and text, so those helpers only work
     * after openUserTab.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsTheMemberAndOpensEachEntry() throws Exception {
        openUserTab(PersonalInfoActivityTest.TOKEN); // 王五
        awaitText(R.id.user_nickname, "王五");
        assertEquals("0张优惠卷", text(R.id.user_coupon_rl)); // no coupon
        assertEquals("120乐币", text(R.id.user_lebi_rl));
        // getCreatedFromResId reports which drawable resource the grade icon was set from, and
        // this member's grade must show ic_user_grade_yk.
        assertEquals(R.mipmap.ic_user_grade_yk,
                shadowOf(((ImageView) main.findViewById(R.id.user_grade_iv)).getDrawable()).getCreatedFromResId());
        // Loading the member also stores it under "memberInfo", which SettingActivityTest expects
        // logout to clear.
        assertTrue(SpUtils.getString(RuntimeEnvironment.getApplication(), "memberInfo", "").contains("王五"));

        // Each row pairs a clickable view id with the activity that view must start.
        Object[][] entries = {
            {R.id.my_order, MyOrderActivity.class}, {R.id.user_coupon_rl, MyCouponActivity.class},
            {R.id.user_gift, GiftListActivity.class}, {R.id.user_lebi_rl, LebiActivity.class},
            {R.id.user_concern_rl, ConcernActivity.class}, {R.id.user_address_rl, ManageAddActivity.class},
            {R.id.fl_message, MessageActivity.class}, {R.id.cart, CartActivity.class},
            {R.id.user_pillow_rl, PillowActivity.class}, {R.id.search, SearchActivity.class},
            {R.id.user_setting_rl, SettingActivity.class}, {R.id.user_head_iv, PersonalInfoActivity.class},
        };
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            // next() also fails if one click started more than one activity.
            assertEquals(((Class<?>) entry[1]).getName(), next().getComponent().getClassName());
        }
        main.findViewById(R.id.user_grade_iv).performClick();
        // The grade icon opens a page by URL, so only the "url" extra is checked here.
        assertEquals("https://m.store.example/activity/1356.htm?a=d", next().getStringExtra("url"));
        main.findViewById(R.id.user_services_rl).performClick();
        Intent services = next();
        assertEquals(MyWebActivity.class.getName(), services.getComponent().getClassName());
        assertEquals("https://m.store.example/activity/1229.htm", services.getStringExtra("url"));

        // openUserTab builds a new MainActivity, so the coupon count is read fresh for the second
        // member.
        openUserTab("seed-token-zhangsan"); // six usable coupons and an expired one
        // Six is expected, not seven, so the expired coupon must not be counted.
        awaitText(R.id.user_coupon_rl, "6张优惠卷");
    }

    @Test
    public void aTokenTheBackendNoLongerKnowsOpensLogin() throws Exception {
        openUserTab("a-token-of-yesterday");
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so next() can still take and
                // check it below.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // Besides opening login, the rejected token must be removed from the stored preferences.
        assertEquals("", SpUtils.getString(RuntimeEnvironment.getApplication(), "token", ""));
    }

    @Test
    public void afterAFailedLoadTheGradeIconOpensThePrivilegesAgain() throws Exception {
        Screens.offline(backend); // the request fails here
        openUserTab(PersonalInfoActivityTest.TOKEN);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络异常，请稍后重试".equals(Screens.toast());
            }
        });
        // A started backend is assigned to the field again, so the member can load on the next
        // visit and tearDown stops this one.
        backend = Backend.start();
        // Leaving the user tab and coming back triggers a new load, which must now show the
        // member.
        main.findViewById(R.id.radio_home).performClick();
        main.findViewById(R.id.radio_user).performClick();
        awaitText(R.id.user_nickname, "王五");

        View grade = main.findViewById(R.id.user_grade_iv);
        Screens.touch(grade, MotionEvent.ACTION_DOWN, 5, 5); // a finger, as a disabled view ignores it
        Screens.touch(grade, MotionEvent.ACTION_UP, 5, 5);
        // The grade icon must open the web page after the reload, even though the first load
        // failed.
        assertEquals(MyWebActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void withoutAMemberTheCartAndTheHeadDoNothing() {
        // UserActivity shows the tab as it is, without a token no member is ever loaded
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        for (int id : new int[] {R.id.cart, R.id.user_head_iv}) {
            View view = activity.findViewById(id);
            // The views must be enabled and wider than 5 pixels, so the touch at (5, 5) lands
            // inside a view that would react, and doing nothing is the result being tested.
            assertTrue(view.isEnabled() && view.getWidth() > 5);
            Screens.touch(view, MotionEvent.ACTION_DOWN, 5, 5);
            Screens.touch(view, MotionEvent.ACTION_UP, 5, 5);
        }
        // Neither touch may start an activity when no member is loaded.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void openUserTab(String token) {
        // The token is stored before MainActivity is built, so the activity and its tabs read this
        // token.
        SpUtils.put("token", token);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Intents started while MainActivity was being set up are discarded, so next() only sees
        // what the tab starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.radio_user).performClick();
    }

    private Intent next() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Peeking after the take asserts that the queue is now empty, so exactly one activity was
        // started.
        assertNull(shadowOf(main).peekNextStartedActivity());
        return intent;
    }

    /**
     * This polls until the view with that id shows the text, since the backend answers
     * asynchronously.
     */
    private void awaitText(final int id, final String text) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(id));
            }
        });
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
