/*
 * Drives the checkout screen under Robolectric against a local Backend that is started before each
 * test and stopped after it; the token stored in SpUtils decides which seeded user the backend
 * answers for. Every screen is opened through open(), which records its controller so tearDown can
 * pause, stop and destroy it, and checkout() waits until the pay price is filled, meaning the
 * preview has arrived. Tests act by real clicks, poll conditions with Screens.await, then check
 * on-screen text, toasts, started intents, the backend's call log and its stored orders.
 * pickCoupon and submit hold the multi-screen flows that several tests share.
 */
package com.ralravik.goods.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.user.OrderDetailActivity;
import com.ralravik.utils.SpUtils;
import com.ralravik.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckstandActivityTest {

    private static final String ZHANGSAN = "13800138000"; // cart, two addresses, coupons, no LeBi
    private static final String WANGWU = "13700137000"; // cart, no address, 120 LeBi

    /**
     * Some tests stop this and assign a freshly started Backend to get a reseeded cart, so
     * tearDown always stops whichever instance is current.
     */
    private Backend backend;
    /**
     * Every controller made by open() lands here, including result screens and the order detail,
     * so none outlives its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        backend = Backend.start();
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        // Controllers are destroyed in the order they were opened, and all of them before the
        // backend is stopped.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy(); // the checkout leaves the EventBus
        }
        backend.stop();
    }

    @Test
    public void previewShowsTheDefaultAddressTheCartsGoodsAndTotals() throws Exception {
        CheckstandActivity checkout = checkout();
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.rl_have_add).getVisibility());
        assertEquals("张三", text(checkout, R.id.user_name));
        assertEquals("上海市上海市浦东新区世纪大道100号", text(checkout, R.id.user_address));
        LinearLayout goods = (LinearLayout) checkout.findViewById(R.id.ll_goods_list);
        assertEquals(2, goods.getChildCount());
        assertEquals("记忆棉护颈枕", text(goods.getChildAt(0), R.id.goods_name));
        assertEquals("¥159.00", text(goods.getChildAt(0), R.id.goods_price1));
        assertEquals("纯棉枕套", text(goods.getChildAt(1), R.id.goods_name));
        assertEquals("x2", text(goods.getChildAt(1), R.id.goods_number));
        assertEquals("您有0乐币", text(checkout, R.id.tv_lebi));
        assertEquals("¥357.00", text(checkout, R.id.price1));
        assertEquals("¥357.00", text(checkout, R.id.pay_price));

        // Changing the token before the next checkout() makes the backend answer for WANGWU, whose
        // cart totals 89.00.
        SpUtils.put("token", "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5"); // a user with no address
        CheckstandActivity none = checkout();
        assertEquals(View.GONE, none.findViewById(R.id.rl_have_add).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.rl_no_add).getVisibility());
        assertEquals("¥89.00", text(none, R.id.pay_price));
    }

    @Test
    public void aPickedAddressIsAskedForAgain() throws Exception {
        final CheckstandActivity checkout = checkout();
        checkout.findViewById(R.id.rl_have_add).performClick();
        SelectAddActivity select = open(SelectAddActivity.class, shadowOf(checkout).getNextStartedActivity());
        final ListView list = (ListView) select.findViewById(R.id.add_list);
        awaitRows(list, 2);
        // Position 1 is the second address row, which differs from the default shown first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(select.isFinishing());
        // The address changes only after the new preview returns, so this polls rather than
        // asserting right away.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(checkout, R.id.user_address).equals("北京市北京市海淀区中关村大街1号");
            }
        });
        assertEquals(Arrays.asList("confirm", "addresslist", "confirm"), backend.calls());
    }

    @Test
    public void aPickedCouponShowsItsDiscountAndAnUnknownTypedCodeGetsTheMessage() throws Exception {
        final CheckstandActivity checkout = checkout();
        pickCoupon(checkout);
        assertEquals("CP1002", text(checkout, R.id.tv_favorablename));
        assertEquals("¥-30.00", text(checkout, R.id.price3));

        checkout.findViewById(R.id.rl_favorable).performClick();
        CouponActivity typed = open(CouponActivity.class, shadowOf(checkout).getNextStartedActivity());
        ((EditText) typed.findViewById(R.id.coupon_num)).setText("CP9999");
        typed.findViewById(R.id.coupon_use).performClick();
        // The refused code comes back as a toast, and the checkout then finishes itself as the
        // final assertion checks.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "优惠券不存在或已失效".equals(Screens.toast());
            }
        });
        assertTrue(checkout.isFinishing()); // the app closes the checkout on a refused preview
    }

    @Test
    public void leBiChangesTheTotalsAndWithoutLeBiTheBoxStaysOff() throws Exception {
        SpUtils.put("token", "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5"); // 120 LeBi, and no address yet
        final CheckstandActivity checkout = checkout();
        ((CheckBox) checkout.findViewById(R.id.userlebi)).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(checkout, R.id.pay_price).equals("¥87.80");
            }
        });
        assertEquals("本次可用120乐币抵", text(checkout, R.id.tv_lebi));
        assertEquals("¥1.20", text(checkout, R.id.tv_lebi_rmb));

        SpUtils.put("token", "seed-token-zhangsan");
        // The ZHANGSAN user has 0 LeBi, so the tap is refused: the box stays unchecked and a toast
        // explains why.
        CheckstandActivity noLeBi = checkout();
        CheckBox box = (CheckBox) noLeBi.findViewById(R.id.userlebi);
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals("无可用乐币", Screens.toast());
    }

    @Test
    public void withNoAddressTheSubmitGetsTheBackendsMessage() throws Exception {
        SpUtils.put("token", "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5");
        // The order ids are read before submitting, so the final equality shows that no order was
        // created.
        List<String> orders = backend.orderIds(WANGWU);
        CheckstandActivity checkout = checkout();
        checkout.findViewById(R.id.bt_confirm).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "请选择收货地址".equals(Screens.toast());
            }
        });
        assertEquals(orders, backend.orderIds(WANGWU));
    }

    @Test
    public void beforeAPreviewHasLoadedConfirmAndLeBiDoNothing() throws Exception {
        backend.stop(); // offline: no preview comes
        // Opened directly rather than through checkout(), whose wait on the pay price would never
        // end offline.
        CheckstandActivity checkout = open(CheckstandActivity.class, null);
        checkout.findViewById(R.id.bt_confirm).performClick();
        checkout.findViewById(R.id.userlebi).performClick();
        // Nothing started, no toast and no finish together show that both taps were ignored.
        assertNull(shadowOf(checkout).getNextStartedActivity());
        assertNull(Screens.toast());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void theInvoiceRowShowsTheChosenTitle() throws Exception {
        CheckstandActivity checkout = checkout();
        // checkbox2 chooses a titled invoice, and inv_save sends the typed title back to the
        // checkout.
        checkout.findViewById(R.id.rl_invoice).performClick();
        InvoiceActivity invoice = open(InvoiceActivity.class, shadowOf(checkout).getNextStartedActivity());
        invoice.findViewById(R.id.checkbox2).performClick();
        ((EditText) invoice.findViewById(R.id.inputinv)).setText("某某科技有限公司");
        invoice.findViewById(R.id.inv_save).performClick();
        // This is asserted without any wait, so the title must reach the checkout before the save
        // click returns.
        assertEquals("某某科技有限公司", text(checkout, R.id.tv_invoicename));
    }

    @Test
    public void alipayLeavesTheNewOrderUnpaidUnlessTheStandInIsSetToPaid() throws Exception {
        CheckstandActivity checkout = checkout();
        Intent result = submit(checkout, 0, AliPayResultActivity.class);
        // The type extra carries the pay way that submit picked in the sheet, 0 for Alipay.
        assertEquals(0, result.getIntExtra("type", -1));
        AliPayResultActivity failed = open(AliPayResultActivity.class, result);
        assertEquals("订单支付失败", text(failed, R.id.pay_title));
        assertEquals("¥357.00", text(failed, R.id.tv_price));
        assertEquals("支付方式:支付宝", text(failed, R.id.tv_paytype));
        JsonObject order = order();
        assertEquals("357.00", order.get("order_amount").getAsString());
        // order_type 5 marks the order as unpaid, and pay_way 105 is what an Alipay order stores.
        assertEquals(5, order.get("order_type").getAsInt()); // unpaid
        assertEquals(105, order.get("pay_way").getAsInt());
        JsonObject goods = order.getAsJsonArray("order_goods").get(1).getAsJsonObject();
        assertEquals(1006, goods.get("goods_id").getAsInt());
        // The second stored goods line is the x2 pillowcase row from the cart, stored as goods
        // 1006.
        assertEquals("2", goods.get("buy_total").getAsString());
        // A fresh preview now reports an empty cart, which shows that submitting the order
        // consumed the cart.
        assertTrue(Screens.post("http://api.shop.example/api/confirm", "user_token", "seed-token-zhangsan")
                .contains("购物车是空的"));

        // Each result-screen button opens MainActivity with its own "where" value, and assertWhere
        // checks them in click order.
        failed.findViewById(R.id.gome).performClick();
        assertWhere(failed, "btnUser");
        failed.findViewById(R.id.gohome).performClick();
        assertWhere(failed, "btnHome");

        backend.stop();
        // Restarting gives back the seeded cart that the first submit emptied, so a second order
        // can be placed.
        backend = Backend.start(); // the cart again
        PayTask.answerWith("9000");
        try {
            Intent paid = submit(checkout(), 0, AliPayResultActivity.class);
            assertEquals("订单支付成功", text(open(AliPayResultActivity.class, paid), R.id.pay_title));
        } finally {
            // Restored in finally, so later tests still get the failing answer that the first half
            // of this test relied on.
            PayTask.answerWith("6001");
        }
    }

    @Test
    public void weChatPayAnswersOnItsResultScreenWithThisOrdersPriceAndTheOrderKeepsAddressInvoiceAndAmounts()
            throws Exception {
        // The coupon makes the paid amount 327, and the order detail must agree with it.
        CheckstandActivity checkout = checkout();
        pickCoupon(checkout);
        Intent answer = submit(checkout, 1, WXPayEntryActivity.class);
        WXPayEntryActivity failed = open(WXPayEntryActivity.class, answer);
        assertEquals("订单支付失败", text(failed, R.id.pay_title));
        assertEquals("¥327.00", text(failed, R.id.tv_price));
        assertEquals("支付方式:微信", text(failed, R.id.tv_paytype));
        assertEquals(5, order().get("order_type").getAsInt());
        // pay_way 106 marks WeChat, against 105 for Alipay.
        assertEquals(106, order().get("pay_way").getAsInt());
        // Order of calls: first preview, coupon list, preview with the coupon, order submit, then
        // the WeChat pay request.
        assertEquals(Arrays.asList("confirm", "couponlist", "confirm", "submitorder", "weixinpay"), backend.calls());

        // 我的订单 → the order: the goods' total, the coupon, no freight, the address and the invoice sent
        final OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent()
                .putExtra("orderType", 5).putExtra("orderId", order().get("order_id").getAsString()));
        // The detail loads on its own, so this waits for the order number before reading the other
        // fields.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(detail, R.id.ordernumber).length() > 0;
            }
        });
        // Worked amounts: 357 goods minus the 30 coupon plus 0 freight gives 327; the invoice
        // title must match whatever the checkout row showed.
        assertEquals(Arrays.asList("¥ 357.00", "¥ 30.00", "¥ 0.00", "¥ 327.00", "张三  13800138000",
                "上海市 上海市 浦东新区 世纪大道100号", text(checkout, R.id.tv_invoicename)), Arrays.asList(
                text(detail, R.id.ordermon), text(detail, R.id.orderdk), text(detail, R.id.orderyf),
                text(detail, R.id.orderpaymon), text(detail, R.id.phone), text(detail, R.id.address),
                text(detail, R.id.fptt)));

        backend.stop();
        backend = Backend.start();
        // ERR_OK makes the WeChat answer succeed, and the finally block puts back ERR_USER_CANCEL
        // for later tests.
        WXAPIFactory.answerWith(BaseResp.ErrCode.ERR_OK, null);
        try {
            Intent paid = submit(checkout(), 1, WXPayEntryActivity.class);
            assertEquals("订单支付成功", text(open(WXPayEntryActivity.class, paid), R.id.pay_title));
        } finally {
            WXAPIFactory.answerWith(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        }
    }

    /** Picks the coupon 满200减30 as the user does, and waits for the preview that takes it off. */
    private void pickCoupon(final CheckstandActivity checkout) throws Exception {
        checkout.findViewById(R.id.rl_favorable).performClick();
        CouponActivity coupons = open(CouponActivity.class, shadowOf(checkout).getNextStartedActivity());
        ListView list = (ListView) coupons.findViewById(R.id.coupon_list);
        // Five rows must be in the adapter and at least one child laid out, or getChildAt(1) would
        // be null.
        awaitRows(list, 5);
        list.performItemClick(list.getChildAt(1), 1, 1); // 满200减30
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 327 = 357 − 30; the new pay price shows that the preview with the coupon has
                // come back.
                return text(checkout, R.id.pay_price).equals("¥327.00");
            }
        });
    }

    /** Chooses the pay way in the action sheet (0 Alipay, 1 WeChat), submits, and returns the result screen's intent. */
    private static Intent submit(final CheckstandActivity checkout, int payWay, Class<?> result) throws Exception {
        checkout.findViewById(R.id.rl_paytype).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.lLayout_content)).getChildAt(payWay).performClick();
        assertEquals(payWay == 0 ? "支付宝" : "微信", text(checkout, R.id.tv_paytype));
        checkout.findViewById(R.id.bt_confirm).performClick();
        // peek leaves the intent in the queue, so the getNextStartedActivity below can still take
        // it.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(checkout).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(checkout).getNextStartedActivity();
        assertEquals(result.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Zhangsan's newest order as the backend keeps it. */
    private JsonObject order() {
        // Takes the last id as the newest order; if the user has no orders, ids.get throws
        // IndexOutOfBoundsException.
        List<String> ids = backend.orderIds(ZHANGSAN);
        return new JsonParser().parse(backend.order(ids.get(ids.size() - 1))).getAsJsonObject();
    }

    private static void assertWhere(Activity from, String where) {
        // This consumes the next started intent, so successive calls check successive clicks in
        // order.
        Intent main = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(where, main.getStringExtra("where"));
    }

    /** Opens the checkout as the cart does and waits for its preview. */
    private CheckstandActivity checkout() throws Exception {
        // Passing a null intent opens the checkout with no extras.
        final CheckstandActivity checkout = open(CheckstandActivity.class, null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pay price stays empty until the first preview has filled the screen.
                return !text(checkout, R.id.pay_price).isEmpty();
            }
        });
        return checkout;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through creation up to resumed and visible before it is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void awaitRows(final ListView list, final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count checks the adapter's rows, and a child count above zero shows that row
                // views have been laid out.
                return list.getCount() == rows && list.getChildCount() > 0;
            }
        });
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // missing.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Used for views inside a goods row, whose fields share their ids with the other rows.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
