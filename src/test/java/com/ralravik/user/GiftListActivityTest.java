/*
 * Checks GiftListActivity for a user who may claim one gift. The single row shows its picture,
 * names, price and date, and opens GoodsDetailActivity when its body is tapped. Its claim button
 * shows a dialog message while the backend records the gift in that user's cart. The giftrecord
 * button is then checked to start GiftRecordActivity.
 */
package com.ralravik.user;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftListActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", "seed-token-zhangsan"); // 张三 may claim G03
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void claimsAGiftIntoTheCart() throws Exception {
        GiftListActivity activity = Robolectric.buildActivity(GiftListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        final View row = list.getChildAt(0);
        // A separate wait for the picture is needed, since the row count alone does not show that
        // the image has been set.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) row.findViewById(R.id.iv)).getDrawable() != null; // the gift's picture
            }
        });
        assertEquals(Arrays.asList("新品上市", "眼罩", "¥19.00", "2099-12-31"), Arrays.asList(text(row, R.id.tv_name),
                text(row, R.id.goods_name), text(row, R.id.gift_price1), text(row, R.id.gift_date1)));
        // Tapping rl_root, the row's body, opens the goods; the claim button is tapped separately
        // below.
        row.findViewById(R.id.rl_root).performClick();
        Intent goods = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("1003", goods.getStringExtra("goodsid"));

        row.findViewById(R.id.get_gift).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog may be missing or not yet filled, so the check also requires
                // it to be showing and to hold txt_msg.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txt_msg) != null;
            }
        });
        assertEquals("礼品已加入您的购物车,请在截止日期前完成结算,订单提交后如取消订单,礼品将会消失.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg));
        // The cart of the account behind the stored token must now hold G03 and nothing else.
        assertEquals(Collections.singletonList("G03"), backend.giftsInCart("13800138000"));

        activity.findViewById(R.id.giftrecord).performClick();
        assertEquals(GiftRecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
