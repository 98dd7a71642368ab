/*
 * Robolectric test that follows a tap on the first row of the order list into the order detail
 * screen, and a tap on a goods row there into the goods page. The price shown on the list is
 * captured first and compared with the detail's paid amount. The list is destroyed before the
 * detail is built. Each screen fills in from a backend response, so the test waits for a row, and
 * then for the order number, before reading anything.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", PersonalInfoActivityTest.TOKEN);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aRowOfTheListOpensItsOrderAndAGoodsOpensItsPage() throws Exception {
        ActivityController<MyOrderActivity> controller = Robolectric.buildActivity(MyOrderActivity.class).setup();
        MyOrderActivity orders = controller.get();
        final ListView list = (ListView) orders.findViewById(R.id.listview);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // Kept to compare with the detail screen's paid amount once it has loaded.
        String listed = text(list.getChildAt(0), R.id.order_price);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(orders).getNextStartedActivity();
        controller.pause().stop().destroy(); // lets go of EventBus
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        final View screen = detail.getWindow().getDecorView();
        // The order number is filled in only when the orderinfo response arrives, so an empty text
        // means the detail has not loaded yet.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.ordernumber).length() > 0;
            }
        });
        // The unpaid order's figures are 398.00 in goods, 30.00 off, 10.00 shipping and 378.00 to
        // pay, with the address and invoice title it was placed with.
        assertEquals(Arrays.asList("D20240310093000", "待付款", "¥ 398.00", "¥ 30.00", "¥ 10.00", "支付宝", "¥ 378.00",
                "王五  13700137000", "上海市 上海市 浦东新区 世纪大道100号", "个人"), Arrays.asList(
                text(screen, R.id.ordernumber), text(screen, R.id.orderstate), text(screen, R.id.ordermon),
                text(screen, R.id.orderdk), text(screen, R.id.orderyf), text(screen, R.id.orderpaytype),
                text(screen, R.id.orderpaymon), text(screen, R.id.phone), text(screen, R.id.address),
                text(screen, R.id.fptt)));
        // The detail shows "¥ 378.00". substring(2) drops "¥ ", and "¥" is put back without the
        // space to match the list's "¥378.00".
        assertEquals(listed, "¥" + text(screen, R.id.orderpaymon).substring(2)); // the list shows what is paid
        assertEquals(View.VISIBLE, detail.findViewById(R.id.goPay).getVisibility());

        ViewGroup goods = (ViewGroup) detail.findViewById(R.id.ll_goods_root);
        // One child view per goods item in the order.
        assertEquals(2, goods.getChildCount());
        View first = goods.getChildAt(0);
        assertEquals(Arrays.asList("乳胶枕", "尺寸:标准", "¥299.00", "x1"), Arrays.asList(text(first, R.id.goods_name),
                text(first, R.id.goods_size), text(first, R.id.goods_price1), text(first, R.id.goods_number)));
        first.performClick();
        Intent goodsPage = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goodsPage.getComponent().getClassName());
        // The goods page gets the goods id as a string extra.
        assertEquals("1002", goodsPage.getStringExtra("goodsid"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
