/*
 * Exercises ConcernActivity for a user whose token is put into SpUtils before the activity is
 * built. The test waits for one row, checks its five text fields, and checks that tapping the row
 * opens GoodsDetailActivity for that goods. It then taps the heart and checks the empty state, the
 * toast and the exact backend calls in order. Last, the empty-state button must start MainActivity
 * aimed at the shopping tab and finish this activity.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.goods.activity.GoodsDetailActivity;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConcernActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", "seed-token-zhangsan"); // 张三 favours 1002
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void opensUnfavoursAndThenLeadsToTheShop() throws Exception {
        final ConcernActivity activity = Robolectric.buildActivity(ConcernActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one row is expected because the seeded user holds a single favoured
                // goods.
                return list.getChildCount() == 1;
            }
        });
        View row = list.getChildAt(0);
        assertEquals(Arrays.asList("乳胶枕", "¥299.00", "¥399.00", "最近成交512笔|", "评论140"), Arrays.asList(
                text(row, R.id.goods_name), text(row, R.id.goods_price1), text(row, R.id.goods_price2),
                text(row, R.id.goods_info1), text(row, R.id.goods_info2)));
        // Position and id 0 select the only row; shadowOf(activity) then returns the intent that
        // this tap started.
        list.performItemClick(row, 0, 0);
        Intent goods = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("1002", goods.getStringExtra("goodsid"));

        row.findViewById(R.id.iv_heart).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("取消关注成功", Screens.toast());
        assertEquals(View.GONE, list.getVisibility());
        // The second favoritelist after cancelfavorite shows the list was fetched again, which is
        // what leaves it empty and brings up the no-data view.
        assertEquals(Arrays.asList("favoritelist", "cancelfavorite", "favoritelist"), backend.calls());

        activity.findViewById(R.id.bt_no_data).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("btnshopping", shop.getStringExtra("where"));
        // The button must both start MainActivity and finish this activity.
        assertTrue(activity.isFinishing());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
