/*
 * Checks LebiActivity for a user with a known balance and log. It covers the balance text, the
 * first page of five log rows, a pull for more that brings the count to seven, and the rule button
 * starting MyWebActivity with a fixed url.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.main.MyWebActivity;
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
public class LebiActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN); // 王五: 120 LeBi, seven log lines
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsTheBalanceAndThePagedLog() throws Exception {
        LebiActivity activity = Robolectric.buildActivity(LebiActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // Five rows is the first page; the seven-line log needs one more page to be complete.
        awaitRows(list, 5);
        assertEquals("120个", ((TextView) activity.findViewById(R.id.lebi_number)).getText().toString());
        // Each row is read as info, signed amount and date, with the sign telling earnings from
        // spending.
        assertEquals(Arrays.asList("订单D20240220110000评价奖励", "+乐币 60", "2024-03-05 10:00:00"), row(list, 0));
        assertEquals(Arrays.asList("兑换优惠券", "-乐币 30", "2024-03-01 12:05:00"), row(list, 1));

        Screens.loadMore(activity.findViewById(R.id.rl_modulename_refresh), list);
        awaitRows(list, 7);
        // Position 6 is the last of the seven rows and came from the second page.
        assertEquals(Arrays.asList("完善资料", "+乐币 14", "2024-01-20 09:00:00"), row(list, 6));

        activity.findViewById(R.id.lebirule).performClick();
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("https://m.mall.example/activity/1339.htm", rules.getStringExtra("url"));
    }

    private static void awaitRows(final ListView list, final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring drawn children as well as the count means the list has both the data
                // and visible rows before positions are read.
                return list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    private static java.util.List<String> row(ListView list, int position) {
        // Building the row from the adapter with a null convertView reads any position, including
        // ones that are not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return Arrays.asList(text(row, R.id.info), text(row, R.id.number), text(row, R.id.date));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
