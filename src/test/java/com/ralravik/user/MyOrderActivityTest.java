/*
 * Robolectric tests of the order list screen and of the screens it opens, logged in as the TOKEN
 * user, who has orders in every state. setUp builds the list and waits for its first page of five
 * rows. Each test then switches tabs, pages with Screens.loadMore, or taps a row's buttons. It
 * waits with awaitRows or Screens.await, and checks both the visible buttons and the order_type
 * the backend stores for an order, read via order(). The ActivityController is kept so tearDown
 * can pause, stop and destroy the screen before stopping the backend.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.goods.activity.AliPayResultActivity;
import com.ralravik.host.Backend;
import com.ralravik.model.MyOrder;
import com.ralravik.utils.SpUtils;
import com.ralravik.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest {

    private Backend backend;
    private ActivityController<MyOrderActivity> controller;
    private MyOrderActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN); // 王五: an order in every state
        controller = Robolectric.buildActivity(MyOrderActivity.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.listview);
        // Every test starts from this first page of the all-orders tab.
        awaitRows(5);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // lets go of EventBus
        backend.stop();
    }

    @Test
    public void listsOrdersByTabPagedWithTheButtonsOfEachState() throws Exception {
        // Row 0 is order 9002, the one later tests cancel and pay, at the price it is paid for.
        assertEquals(Arrays.asList("订单号:D20240310093000", "¥378.00"), Arrays.asList(
                text(row(0), R.id.order_number), text(row(0), R.id.order_price)));
        // Row 1 is left unchecked. Rows 2 to 4 show the button sets of waiting to ship, shipped
        // and received orders.
        assertEquals(Arrays.asList("取消订单", "去支付"), buttons(0));
        assertEquals(Arrays.asList("等待发货"), buttons(2));
        assertEquals(Arrays.asList("查看物流", "确认收货"), buttons(3));
        assertEquals(Arrays.asList("查看物流", "评价"), buttons(4));

        // Page two adds two orders, completed and cancelled, for seven rows in all.
        Screens.loadMore(activity.findViewById(R.id.rl_modulename_refresh), list);
        awaitRows(7);
        assertEquals(Arrays.asList("已完成", "查看物流"), buttons(5));
        assertEquals(Arrays.asList("已取消"), buttons(6));

        activity.findViewById(R.id.wait_send).performClick();
        awaitRows(1);
        assertEquals("订单号:D20240308101500", text(row(0), R.id.order_number));
        activity.findViewById(R.id.wait_pay).performClick();
        awaitRows(2);
        assertEquals(Arrays.asList("取消订单", "去支付"), buttons(1));
        // Four list requests: the first page, page two, and one for each tab switch.
        assertEquals(Arrays.asList("orderlist", "orderlist", "orderlist", "orderlist"), backend.calls());
    }

    @Test
    public void cancelConfirmAndEvaluateMoveTheOrdersOn() throws Exception {
        // button() is used here because the tap must hit the row actually shown. The backend then
        // stores order_type 3 for the cancelled order.
        button(0, R.id.cancle_order).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buttons(0).equals(Arrays.asList("已取消"));
            }
        });
        assertEquals(3, order("9002").order_type);

        // 9005 is the only order waiting for receipt. Confirming it empties the tab, so the empty
        // layout appears, and its order_type becomes 8.
        activity.findViewById(R.id.wait_receiving).performClick();
        awaitRows(1);
        button(0, R.id.order_receiving).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(8, order("9005").order_type);

        // The tab now holds 9005 and 9001, with 9005 first.
        activity.findViewById(R.id.wait_evaluate).performClick();
        awaitRows(2);
        button(0, R.id.order_evaluate).performClick();
        Intent evaluate = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), evaluate.getComponent().getClassName());
        EvaluateActivity screen = Robolectric.buildActivity(EvaluateActivity.class, evaluate).setup().get();
        // Rating the first goods row and typing a review is all the evaluate screen gets before
        // submitting.
        View goods = ((ListView) screen.findViewById(R.id.list)).getChildAt(0);
        ((RatingBar) goods.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) goods.findViewById(R.id.edit_appraise)).setText("睡得很好");
        screen.findViewById(R.id.submit).performClick();
        awaitRows(1); // the list reloads: only 9001 waits for a review now
        assertEquals("订单号:D20240301120000", text(row(0), R.id.order_number));
        // An evaluated order's order_type is 9.
        assertEquals(9, order("9005").order_type);
    }

    @Test
    public void paysAnUnpaidOrderFromTheListAndFromTheDetail() throws Exception {
        activity.findViewById(R.id.wait_pay).performClick();
        awaitRows(2);
        // Payment starts only after a request, so awaitStarted polls for the next activity instead
        // of reading it at once.
        button(0, R.id.go_pay).performClick(); // 9002, Alipay
        Intent result = awaitStarted(activity);
        AliPayResultActivity alipay = Robolectric.buildActivity(AliPayResultActivity.class, result).setup().get();
        assertEquals("订单支付失败", text(alipay.getWindow().getDecorView(), R.id.pay_title));
        assertEquals("378.00", text(alipay.getWindow().getDecorView(), R.id.tv_price));
        // The list screen closes itself once payment is handed off.
        assertTrue(activity.isFinishing());

        // The detail screen is opened directly with the extras it reads: order type 5 (unpaid) and
        // the order id.
        Intent detail = new Intent(Intent.ACTION_MAIN);
        detail.setClassName("com.ralravik", OrderDetailActivity.class.getName());
        detail.putExtra("orderType", 5);
        detail.putExtra("orderId", "9003"); // WeChat
        final OrderDetailActivity screen = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
        // goPay becomes visible only after the orderinfo response is applied, so tapping earlier
        // would miss.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.goPay).getVisibility() == View.VISIBLE;
            }
        });
        screen.findViewById(R.id.goPay).performClick();
        WXPayEntryActivity wechat = Robolectric.buildActivity(WXPayEntryActivity.class, awaitStarted(screen)).setup().get();
        assertEquals("订单支付失败", text(wechat.getWindow().getDecorView(), R.id.pay_title));
        assertEquals("178.00", text(wechat.getWindow().getDecorView(), R.id.tv_price)); // this order's, not the list's
        // One alipay and one weixinpay call, with the orderinfo load between them, and no list
        // reload after paying.
        assertEquals(Arrays.asList("orderlist", "orderlist", "alipay", "orderinfo", "weixinpay"), backend.calls());
        // Both payment result screens report failure, and the orders stay at order_type 5.
        assertEquals(5, order("9002").order_type); // still unpaid
        assertEquals(5, order("9003").order_type);
    }

    @Test
    public void afterLoadingMoreEachReloadStartsAgainAtPageOne() throws Exception {
        View refresh = activity.findViewById(R.id.rl_modulename_refresh);
        // With the backend offline, the load-more request fails.
        Screens.offline(backend);
        Screens.loadMore(refresh, list);
        Screens.awaitLoaded(); // the request has failed
        // A failed page keeps the five rows and does not show the empty layout.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        awaitRows(5); // still shown
        // A new Backend is started and assigned to the field, so tearDown stops this one.
        backend = Backend.start();
        Screens.loadMore(refresh, list); // the same page asked for again
        awaitRows(7);

        // row() builds row 0 afresh from the adapter. Its buttons behave like the shown row's, and
        // the list reloads to page one, hence five rows.
        row(0).findViewById(R.id.cancle_order).performClick(); // 9002
        awaitRows(5);
        assertEquals(Arrays.asList("已取消"), buttons(0));
        Screens.loadMore(refresh, list);
        awaitRows(7);
        // After a second load-more, row 3 is 9005 again. Confirming receipt reloads page one,
        // where that row now offers 评价.
        row(3).findViewById(R.id.order_receiving).performClick(); // 9005
        awaitRows(5);
        assertEquals(Arrays.asList("查看物流", "评价"), buttons(3));
        Screens.loadMore(refresh, list);
        awaitRows(7);
        row(3).findViewById(R.id.order_evaluate).performClick();
        EvaluateActivity screen = Robolectric.buildActivity(EvaluateActivity.class, awaitStarted(activity)).setup().get();
        View goods = ((ListView) screen.findViewById(R.id.list)).getChildAt(0);
        ((RatingBar) goods.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) goods.findViewById(R.id.edit_appraise)).setText("不错");
        screen.findViewById(R.id.submit).performClick();
        // Submitting a review also reloads page one, so the count falls from 7 back to 5.
        awaitRows(5);
        assertEquals(9, order("9005").order_type);
    }

    private MyOrder.DataEntity.OrdersEntity order(String id) {
        // backend.order returns the order's stored JSON, parsed into the app's own entity so tests
        // can read order_type.
        return new Gson().fromJson(backend.order(id), MyOrder.DataEntity.OrdersEntity.class);
    }

    private static Intent awaitStarted(final android.app.Activity from) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity below still returns
                // it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    private void awaitRows(final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Visibility is checked too, because failed or empty loads can hide the list while
                // its count is unchanged.
                return list.getVisibility() == View.VISIBLE && list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    /** The row as the list draws it at this position. */
    private View row(int position) {
        // A null convertView makes the adapter inflate and bind a new row. That works for
        // positions off screen, but the view is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The shown row's button, to be tapped. */
    private View button(int position, int id) {
        // Children are indexed from the first visible position, so only rows on screen can be
        // reached this way.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The texts of the row's visible buttons, left to right. */
    private List<String> buttons(int position) {
        // The go_pay button's parent is taken as the button bar, and each of its children is read
        // as a Button.
        ViewGroup bar = (ViewGroup) row(position).findViewById(R.id.go_pay).getParent();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(((Button) bar.getChildAt(i)).getText().toString());
            }
        }
        return shown;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
