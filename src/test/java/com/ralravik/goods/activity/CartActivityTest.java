/*
 * Tests CartActivity under Robolectric against the local backend replacement. The login is the
 * token stored in setUp unless a test stores another. open builds the activity and waits until the
 * list has the expected number of rows. row reads one row's name, size, color, price and count.
 * backend.calls() lists the requests received, and backend.cartOf gives the cart held for an
 * account as "sku×count" entries, so each test checks both the screen and what was sent.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.MainActivity;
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
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        // Tests that store no other token use this account, whose cart cartOf reads under
        // 13800138000.
        SpUtils.put("token", "seed-token-zhangsan");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the cart as the goods screen does (no extras) and waits for its rows. */
    private static CartActivity open(ActivityController<CartActivity> controller, final int rows) throws Exception {
        final CartActivity activity = controller.setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildCount counts laid-out rows. It matches the expected count only once the
                // answer is shown and the rows are laid out.
                return list(activity).getChildCount() == rows;
            }
        });
        return activity;
    }

    @Test
    public void showsItemsDiscountAndTotalAndReloadsOnResume() throws Exception {
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class);
        CartActivity activity = open(controller, 2);
        assertEquals(Arrays.asList("记忆棉护颈枕", "尺码:标准", "颜色:白色", "¥199.00", "x 1"), row(activity, 0));
        assertEquals(Arrays.asList("纯棉枕套", "尺码:标准", "颜色:白色", "¥99.00", "x 2"), row(activity, 1));
        // The total subtracts the discount: 199.00 + 2 × 99.00 = 397.00, and 397.00 − 40.00 =
        // 357.00.
        assertEquals("¥-40.00", text(activity, R.id.favorable));
        assertEquals("¥357.00", text(activity, R.id.all_price));

        // Pausing and resuming loads the cart again, so a second getcartdata request is awaited.
        controller.pause().resume();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.calls().equals(Arrays.asList("getcartdata", "getcartdata"));
            }
        });
    }

    @Test
    public void anEmptyCartOffersTheShoppingTab() throws Exception {
        SpUtils.put("token", "seed-token-zhaoliu"); // 赵六, nothing in the cart
        final CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.layout_noshopcart).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.rl_have_data).getVisibility());

        activity.findViewById(R.id.bt_load_car).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("btnshopping", main.getStringExtra("where"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theStepperChangesTheQuantityByOneAndNotBelowOne() throws Exception {
        final CartActivity activity = open(Robolectric.buildActivity(CartActivity.class), 2);
        // compile toggles edit mode, where the steppers and check boxes are used; while editing,
        // its label reads 完成.
        activity.findViewById(R.id.compile).performClick();
        assertEquals("完成", text(activity, R.id.compile));

        list(activity).getChildAt(0).findViewById(R.id.shopcar_subitem_minus).performClick(); // at 1: sends nothing
        // Plus sends addcart. The total rises from 357.00 to 516.00, which is 159.00 more: one
        // more 199.00 pillow less another 40.00 of discount.
        list(activity).getChildAt(0).findViewById(R.id.shopcar_subitem_plus).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.all_price).equals("¥516.00");
            }
        });
        // Only one addcart was sent, because the minus tap at quantity 1 made no request.
        assertEquals(Arrays.asList("getcartdata", "addcart"), backend.calls());
        assertEquals("2", ((TextView) list(activity).getChildAt(0).findViewById(R.id.shopcar_subitem_txt_num)).getText().toString());
        assertEquals(Arrays.asList("1001×2", "1006×2"), backend.cartOf("13800138000"));

        // Minus is also sent as addcart, not removecart, and the total returns to 357.00.
        list(activity).getChildAt(0).findViewById(R.id.shopcar_subitem_minus).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.all_price).equals("¥357.00");
            }
        });
        assertEquals(Arrays.asList("1001×1", "1006×2"), backend.cartOf("13800138000"));
        assertEquals(Arrays.asList("getcartdata", "addcart", "addcart"), backend.calls());
    }

    @Test
    public void deletesTheCheckedItems() throws Exception {
        final CartActivity activity = open(Robolectric.buildActivity(CartActivity.class), 2);
        activity.findViewById(R.id.compile).performClick();
        // Checks the second row (纯棉枕套) in edit mode. Delete then sends one removecart for it,
        // leaving 199.00 − 40.00 = 159.00.
        list(activity).getChildAt(1).findViewById(R.id.shopcar_item_check).performClick();
        activity.findViewById(R.id.delete).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity).getChildCount() == 1;
            }
        });
        assertEquals("记忆棉护颈枕", row(activity, 0).get(0));
        assertEquals("¥159.00", text(activity, R.id.all_price));
        assertEquals(Collections.singletonList("1001×1"), backend.cartOf("13800138000"));
        assertEquals(Arrays.asList("getcartdata", "removecart"), backend.calls());
    }

    @Test
    public void aSwipedRowIsDeletedButAGiftRowDoesNotSwipe() throws Exception {
        SpUtils.put("token", "seed-token-qianqi"); // 荞麦枕 and a gift 乳胶枕
        final CartActivity activity = open(Robolectric.buildActivity(CartActivity.class), 2);

        // A gift row does not swipe, so tapping where its delete button would be starts nothing
        // and sends no request.
        swipeAndTapMenu(list(activity), 1); // the gift
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList("getcartdata"), backend.calls());

        // The first row swipes, and its delete sends removecart, leaving only the gift in the
        // backend's cart.
        swipeAndTapMenu(list(activity), 0);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(activity).getChildCount() == 1;
            }
        });
        assertEquals("乳胶枕", row(activity, 0).get(0));
        assertEquals(Collections.singletonList("1002×1 gift"), backend.cartOf("13300133000"));
        assertEquals(Arrays.asList("getcartdata", "removecart"), backend.calls());
    }

    @Test
    public void inEditModeScrolledRowsShowTheirOwnItemsCheckAndAGiftNoStepper() throws Exception {
        SpUtils.put("token", "seed-token-qianqi"); // 荞麦枕 and a gift 乳胶枕, then six more goods
        // Adds six more goods directly through the backend before the cart opens, giving eight
        // rows for the list to scroll through.
        for (String sku : new String[] {"1001", "1007", "1008", "1003", "1005", "1006"}) {
            Screens.post(Constant.ADDCART, "user_token", "seed-token-qianqi", "sku_code", sku, "sku_num", "1");
        }
        final CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        final ListView list = list(activity);
        // Edit mode is switched on before the answer arrives, so the wait also requires the first
        // row's check box to be shown.
        activity.findViewById(R.id.compile).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 8 && list.getChildCount() > 0
                        && list.getChildAt(0).findViewById(R.id.shopcar_item_check).getVisibility() == View.VISIBLE;
            }
        });
        list.getChildAt(0).findViewById(R.id.shopcar_item_check).performClick(); // 荞麦枕
        // Scrolls 30 pixels per step down until the list can scroll no further, then back up.
        // After each step, every laid-out row must show its own item's state. The gift has no
        // check box and no stepper; all other rows have both.
        for (int dy : new int[] {30, -30}) { // down to the end, then up again
            do {
                list.scrollListBy(dy);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    String name = text(row, R.id.goods_name);
                    CheckBox check = (CheckBox) row.findViewById(R.id.shopcar_item_check);
                    boolean gift = name.equals("乳胶枕");
                    assertEquals(name, gift ? View.GONE : View.VISIBLE, check.getVisibility());
                    assertEquals(name, gift ? View.GONE : View.VISIBLE, row.findViewById(R.id.ll_change_num).getVisibility());
                    // Only 荞麦枕 was checked, so every other row must show an unchecked box after
                    // scrolling.
                    assertEquals(name, name.equals("荞麦枕"), check.isChecked());
                }
            } while (list.canScrollVertically(dy));
        }
    }

    @Test
    public void checkoutOpensTheCheckstand() throws Exception {
        CartActivity activity = open(Robolectric.buildActivity(CartActivity.class), 2);
        // Checkout with nothing changed starts CheckstandActivity.
        activity.findViewById(R.id.clearing).performClick();
        assertEquals(CheckstandActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Swipes the row to the left with a finger, then taps where its menu's delete button shows. */
    private static void swipeAndTapMenu(ListView list, int position) {
        // Starts 10 pixels from the list's right edge at the row's vertical middle. It moves left
        // in 20-pixel steps, 14 moves down to right − 280, and lifts at right − 300. It then taps
        // the starting point, where the opened menu's delete button shows.
        View row = list.getChildAt(position);
        int y = row.getTop() + row.getHeight() / 2;
        int right = list.getWidth() - 10;
        Screens.touch(list, MotionEvent.ACTION_DOWN, right, y);
        for (int x = right - 20; x > right - 300; x -= 20) {
            Screens.touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        Screens.touch(list, MotionEvent.ACTION_UP, right - 300, y);
        Screens.touch(list, MotionEvent.ACTION_DOWN, right, y);
        Screens.touch(list, MotionEvent.ACTION_UP, right, y);
    }

    private static ListView list(CartActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static String text(CartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static java.util.List<String> row(CartActivity activity, int position) {
        // Reads the row's texts in the order name, size, color, price and count, as the expected
        // lists give them.
        View row = list(activity).getChildAt(position);
        return Arrays.asList(text(row, R.id.goods_name), text(row, R.id.goods_size), text(row, R.id.goods_color),
                text(row, R.id.goods_price1), text(row, R.id.goods_number));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
