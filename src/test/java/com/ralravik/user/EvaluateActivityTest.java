/*
 * Builds EvaluateActivity from an order read out of the Backend and checks review submission.
 * setUp stores a token and registers an OrderList on the default EventBus. It then parses order
 * 9001 through Gson into the entity type passed as the orderinfo extra and starts the activity
 * with it. The first test rates both goods and submits, then checks the toast, one AppraiseInfo
 * event, each stored review and the order's new type. The second checks that an empty comment on
 * any row blocks submission before any request.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.model.AppraiseInfo;
import com.ralravik.model.MyOrder;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {

    /** Stands where MyOrderActivity listens for the appraise event. */
    public static class OrderList {
        /**
         * Collects every AppraiseInfo posted while registered; a successful submission is expected
         * to add exactly one.
         */
        final List<AppraiseInfo> events = new ArrayList<AppraiseInfo>();

        /**
         * EventBus finds this handler by its onEventMainThread name and AppraiseInfo parameter, so
         * renaming either stops delivery.
         */
        public void onEventMainThread(AppraiseInfo info) {
            events.add(info);
        }
    }

    private Backend backend;
    private EvaluateActivity activity;
    private final OrderList orderList = new OrderList();

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN);
        // Registered before the activity is built so that no event it posts is missed; tearDown
        // unregisters it so that the default bus does not keep this instance across tests.
        EventBus.getDefault().register(orderList);
        // the order as the order list hands it on (seeded "to evaluate", two goods)
        MyOrder.DataEntity.OrdersEntity order =
                new Gson().fromJson(backend.order("9001"), MyOrder.DataEntity.OrdersEntity.class);
        // The explicit class name lets Robolectric build EvaluateActivity with this intent and its
        // orderinfo extra.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.ralravik", EvaluateActivity.class.getName());
        intent.putExtra("orderinfo", order);
        activity = Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(orderList);
        backend.stop();
    }

    @Test
    public void evaluatesEachGoodsAndTheOrderIsDone() throws Exception {
        rate(0, 5, "枕头很舒服");
        rate(1, 3, "一般");
        activity.findViewById(R.id.submit).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("评论成功", Screens.toast());
        assertEquals(1, orderList.events.size());
        // Reviews come back in goods order, each as goods id, star count and comment.
        List<String[]> reviews = backend.reviews("9001");
        assertEquals(2, reviews.size());
        assertArrayEquals(new String[] {"1001", "5", "枕头很舒服"}, reviews.get(0));
        assertArrayEquals(new String[] {"1002", "3", "一般"}, reviews.get(1));
        // Reparsing the order after submission checks that its stored order_type became 9.
        assertEquals(9, new Gson().fromJson(backend.order("9001"), MyOrder.DataEntity.OrdersEntity.class).order_type);
    }

    @Test
    public void aGoodsWithoutTextOrWithItsTextDeletedIsRefusedWithoutARequest() throws Exception {
        rate(0, 5, "枕头很舒服");
        rate(1, 4, "");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("请输入评论内容或评分", Screens.toast());
        rate(1, 4, "一般");
        rate(0, 5, ""); // the first comment deleted again
        activity.findViewById(R.id.submit).performClick();
        Thread.sleep(200); // a request, had one been sent, would have reached the backend by now
        // An empty call list shows that neither submit sent a request; the second submit also
        // leaves the activity open.
        assertTrue(backend.calls().isEmpty());
        assertFalse(activity.isFinishing());
    }

    /** Rates the goods in this row and types its comment. */
    private void rate(int row, int stars, String comment) {
        // Rows are fetched with getChildAt, so the row index must be among the views currently
        // drawn. An empty string stands for a comment that was never typed or was deleted.
        View item = ((ListView) activity.findViewById(R.id.list)).getChildAt(row);
        ((RatingBar) item.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) item.findViewById(R.id.edit_appraise)).setText(comment);
    }
}
