/*
 * Robolectric tests of MessageActivity's paged list against a local Backend, with a token stored
 * before each activity is built. One test swipes the first row left to reveal its delete item,
 * taps it, then clears every message, and checks rows, stored message ids and the request log. The
 * other makes the second page fail and then come back empty, and checks that neither case hides
 * the list or shows the empty view. tearDown stops the Backend that setUp started.
 */
package com.ralravik.home;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        // Put before any activity is built, so the first message request carries it.
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void swipeDeletesOneMessageAndClearEmptiesTheList() throws Exception {
        final MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until rows are laid out and the first row holds the message expected on
                // top.
                return list.getChildCount() > 0 && title(list).equals("发货通知");
            }
        });
        // Five rows are loaded out of the six stored.
        assertEquals(5, list.getCount()); // page 1 of 6

        // swipe the first row to the left, then tap the menu item it shows
        View row = list.getChildAt(0);
        // y is the middle of the first row; x starts 10 px inside the list's right edge.
        int y = row.getTop() + row.getHeight() / 2;
        int right = list.getWidth() - 10;
        Screens.touch(list, MotionEvent.ACTION_DOWN, right, y);
        // Moves left in 20 px steps, from right-20 to right-280 (14 moves), and lifts at
        // right-300, a 300 px swipe.
        for (int x = right - 20; x > right - 300; x -= 20) {
            Screens.touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        Screens.touch(list, MotionEvent.ACTION_UP, right - 300, y);
        // A tap back at the right edge, where the swipe has revealed the row's menu item.
        Screens.touch(list, MotionEvent.ACTION_DOWN, right, y);
        Screens.touch(list, MotionEvent.ACTION_UP, right, y);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the deleted row is gone, the next message moves up to the first row.
                return title(list).equals("优惠券到账");
            }
        });
        // Five ids remain and the list shows five rows again, since after the delete page 1 was
        // reloaded from the remaining messages.
        assertEquals(Arrays.asList("M05", "M04", "M03", "M02", "M01"), backend.messageIds("13800138000"));
        assertEquals(5, list.getCount());

        activity.findViewById(R.id.message_clear).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE;
            }
        });
        // After the clear, the empty view is shown and the list itself is hidden.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(backend.messageIds("13800138000").isEmpty());
        // Each change request is followed by a fresh first-page request.
        assertEquals(Arrays.asList("getmessage", "deletemessage", "getmessage", "clearmessage", "getmessage"),
                backend.calls());
    }

    @Test
    public void aFailedOrEmptyLoadMoreKeepsTheListAndTheFailedPageIsAskedAgain() throws Exception {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        final View refresh = activity.findViewById(R.id.rl_modulename_refresh);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        Screens.offline(backend); // page 2 fails
        Screens.loadMore(refresh, list);
        // Waits for the failed load-more to end before checking that the list stayed as it was.
        Screens.awaitLoaded();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_no_data).getVisibility());

        // A fresh Backend replaces the one taken offline; its call log starts empty, which the
        // counts below rely on.
        backend = Backend.start();
        // meanwhile the oldest message is deleted on another phone: page 2 is now empty
        Screens.post(Constant.DELETEMESSAGE, "user_token", "seed-token-zhangsan", "msg_id", "M01", "msg_state", "-1");
        Screens.loadMore(refresh, list);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two calls (the delete and one page request) and the latest dialog no longer
                // showing mark the retried load as finished.
                return backend.calls().size() == 2 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // A single getmessage means the page that failed was asked again and came back with
        // nothing.
        assertEquals(Arrays.asList("deletemessage", "getmessage"), backend.calls());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_no_data).getVisibility());
        // The empty page adds no rows and removes none.
        assertEquals(5, list.getCount());
    }

    /**
     * Reads the title of the first laid-out row; callers wait for rows to exist before using it.
     */
    private static String title(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.service_message)).getText().toString();
    }
}
