/*
 * Robolectric test of the shipment tracking screen, opened with the order_id extra the order list
 * sends. Step rows are added to ll_root only when the tracking response arrives, so the test polls
 * for all three. It then checks the carrier name and number and the texts of the first and last
 * steps.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
public class OrderTraceActivityTest {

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
    public void showsTheCarrierItsNumberAndTheSteps() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.ralravik", OrderTraceActivity.class.getName());
        intent.putExtra("order_id", "9005"); // as the order list's 查看物流 sends it
        OrderTraceActivity activity = Robolectric.buildActivity(OrderTraceActivity.class, intent).setup().get();
        final ViewGroup steps = (ViewGroup) activity.findViewById(R.id.ll_root);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for exactly three rows means every step has been added before any is
                // read.
                return steps.getChildCount() == 3;
            }
        });
        assertEquals("顺丰速运", text(activity.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("SF1234567890", text(activity.getWindow().getDecorView(), R.id.tv_number));
        // Child 0 holds the latest step, the arrival at the hub. Child 2 holds the pickup, so
        // steps run newest first.
        assertEquals(Arrays.asList("2024-03-07 18:20:00", "快件已到达【上海浦东集散中心】"),
                Arrays.asList(text(steps.getChildAt(0), R.id.tv_time), text(steps.getChildAt(0), R.id.tv_info)));
        assertEquals("顺丰速运已收取快件", text(steps.getChildAt(2), R.id.tv_info));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
