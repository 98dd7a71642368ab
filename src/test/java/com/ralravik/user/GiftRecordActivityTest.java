/*
 * Checks GiftRecordActivity, whose rows pair a goods name with a status tag. The first test waits
 * for two rows and checks their order, and that a single giftlist call was made. The second uses a
 * user with more records than one page. It takes the backend offline, pulls for more, and checks
 * that the five loaded rows stay shown. After a new Backend starts, the same pull must add the
 * sixth row.
 */
package com.ralravik.user;

import android.view.View;
import android.widget.ListView;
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

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GiftRecordActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsExpiredThenReceivedGiftsTagged() throws Exception {
        GiftRecordActivity activity = Robolectric.buildActivity(GiftRecordActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        assertEquals(Arrays.asList("午睡枕", "已过期"), row(list.getChildAt(0)));
        assertEquals(Arrays.asList("枕套", "已领取"), row(list.getChildAt(1)));
        // One recorded call shows the list was loaded once, with no further page requested.
        assertEquals(Arrays.asList("giftlist"), backend.calls());
    }

    @Test
    public void aFailedLoadMoreKeepsTheRecordsAndAsksForTheSamePageAgain() throws Exception {
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN); // 王五: six records, two pages
        GiftRecordActivity activity = Robolectric.buildActivity(GiftRecordActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        View refresh = activity.findViewById(R.id.rl_modulename_refresh);
        awaitRows(list, 5);
        // Taken offline through Screens before the pull, so that the next page request fails.
        Screens.offline(backend);
        Screens.loadMore(refresh, list);
        Screens.awaitLoaded(); // the request has failed
        // The list stays visible with the no-data view hidden, because a failed page must not
        // replace five loaded rows with the empty state.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_no_data).getVisibility());
        assertEquals(5, list.getCount());

        // Assigning the new Backend to the field means tearDown stops the running one; the same
        // pull is then expected to fetch the missing page.
        backend = Backend.start();
        Screens.loadMore(refresh, list);
        awaitRows(list, 6);
        // Row 5 is built through the adapter with a null convertView because it may lie below the
        // drawn children.
        assertEquals(Arrays.asList("午睡枕", "已领取"), row(list.getAdapter().getView(5, null, list)));
    }

    private static void awaitRows(final ListView list, final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring drawn children as well as the count means both the adapter data and
                // the visible rows have caught up before rows are read.
                return list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    private static java.util.List<String> row(View row) {
        return Arrays.asList(((TextView) row.findViewById(R.id.goods_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.gift_type)).getText().toString());
    }
}
