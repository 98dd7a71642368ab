/*
 * Robolectric tests of the coupon list screen, logged in as a seeded user with six usable coupons
 * and one overdue one. A real list is paged by touch gestures: drag synthesizes down, move and up
 * events on the refresh layout. Pulling up past the end loads the next page, and pulling down at
 * the top reloads page one. awaitRows polls until the adapter count matches and rows are laid out.
 * Backend.calls() then confirms which requests went out and in what order.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCouponActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The coupon counts and names asserted below come from this seeded user's data.
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void pagesRefreshesSwitchesTabAndOpensACoupon() throws Exception {
        MyCouponActivity activity = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.coupon_list);
        View refresh = activity.findViewById(R.id.rl_modulename_refresh);
        // A page holds five rows, so the sixth usable coupon only arrives with page two.
        awaitRows(list, 5); // page 1 of the 6 usable coupons

        // Dragging from near the bottom to near the top moves the content up. Repeating this until
        // the list can scroll no further lands on its last row.
        while (list.canScrollVertically(1)) { // scroll to the end of the list
            drag(refresh, refresh.getHeight() - 10, 10);
        }
        // At the end, one more upward drag is taken as a load-more request, the second couponlist
        // call.
        drag(refresh, refresh.getHeight() - 10, 10); // and up once more: load more
        awaitRows(list, 6);
        while (list.canScrollVertically(-1)) { // back to the top
            drag(refresh, 10, refresh.getHeight() - 10);
        }
        // At the top, one more downward drag reloads page one, so the count drops back from 6 to
        // 5.
        drag(refresh, 10, refresh.getHeight() - 10); // and down once more: refresh
        awaitRows(list, 5);
        // One call each for the first load, the load-more and the refresh, with no extra requests
        // from scrolling.
        assertEquals(Arrays.asList("couponlist", "couponlist", "couponlist"), backend.calls());

        // Switching to the overdue tab fetches that list, which holds one coupon.
        activity.findViewById(R.id.ll_overdue).performClick();
        awaitRows(list, 1);
        assertEquals("国庆券", ((TextView) list.getChildAt(0).findViewById(R.id.coupon_name)).getText().toString());

        // The tap starts CouponinfoActivity. Building it from the captured intent shows the info
        // text the chosen coupon carries.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CouponinfoActivity info = Robolectric.buildActivity(CouponinfoActivity.class, intent).setup().get();
        assertEquals("国庆期间可用", ((TextView) info.findViewById(R.id.tv_info)).getText().toString());
    }

    @Test
    public void anEmptyLaterPageKeepsTheCouponsShown() throws Exception {
        MyCouponActivity activity = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.coupon_list);
        awaitRows(list, 5);
        // meanwhile a coupon is spent on an order, so the second page is empty now
        Screens.post(Constant.SUBMITORDER, "user_token", "seed-token-zhangsan", "coupon_code", "CP1001",
                "delivery_address.consignee", "张三", "delivery_address.phone", "13800138000",
                "delivery_address.province", "广东省", "delivery_address.address", "科技园1号", "pay_way", "105");
        Screens.loadMore(activity.findViewById(R.id.rl_modulename_refresh), list);
        Screens.awaitLoaded();
        // The submitorder call sits between the two couponlist calls, so the second page was asked
        // for after the coupon was spent.
        assertEquals(Arrays.asList("couponlist", "submitorder", "couponlist"), backend.calls());
        // An empty later page must not swap the list for the empty layout or drop the five rows
        // already shown.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(5, list.getCount());
    }

    /**
     * Moves in 20 px steps and stops once within 20 px of toY, then lifts exactly at toY. For a
     * 200 px view dragged 190→10: down at 190, moves at 170, 150, … 30, up at 10.
     */
    private static void drag(View view, int fromY, int toY) {
        int x = view.getWidth() / 2;
        Screens.touch(view, MotionEvent.ACTION_DOWN, x, fromY);
        int step = toY > fromY ? 20 : -20;
        for (int y = fromY + step; Math.abs(toY - y) >= 20; y += step) {
            Screens.touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        Screens.touch(view, MotionEvent.ACTION_UP, x, toY);
    }

    private static void awaitRows(final ListView list, final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildCount() > 0 waits for rows to be laid out, not just counted, so callers
                // can use getChildAt(0) right after.
                return list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }
}
