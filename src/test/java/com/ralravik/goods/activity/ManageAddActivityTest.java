/*
 * Robolectric tests of the address-management screens, run against a local Backend that each test
 * starts fresh. setUp stores a token, opens ManageAddActivity and waits until its list shows the
 * two seeded addresses. Each test then drives the add or modify screen with clicks and synthetic
 * touches. It checks the visible rows, the Backend's stored addresses (backend.addresses) and its
 * request log (backend.calls). Every activity is opened through open, which records its controller
 * in a shared list. tearDown walks that list down its lifecycle before stopping the Backend.
 */
package com.ralravik.goods.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.constant.Constant;
import com.ralravik.datepicker.WheelView;
import com.ralravik.host.Backend;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageAddActivityTest {

    /**
     * Account key under which backend.addresses reports the stored addresses; the assertions
     * expect the two seeded ones there.
     */
    private static final String ZHANGSAN = "13800138000";

    private Backend backend;
    /**
     * Filled by open, one entry per activity built, so tearDown can destroy each of them and not
     * just the screen from setUp.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    /**
     * Both are set once in setUp and shared by the tests; awaitRows reads list.
     */
    private ManageAddActivity manage;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // Stored before the activity is built, so the list request made while it is set up can
        // carry the token.
        SpUtils.put("token", "seed-token-zhangsan");
        manage = open(ManageAddActivity.class, null);
        list = (ListView) manage.findViewById(R.id.add_list);
        // Tests start only after both seeded rows are laid out, so getChildAt(0) and getChildAt(1)
        // are never null.
        awaitRows(2);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy(); // the address list leaves the EventBus
        }
        // Stopped after the activities are destroyed, so no screen is left talking to a stopped
        // Backend.
        backend.stop();
    }

    @Test
    public void addsAnAddressPickedFromTheRegionTree() throws Exception {
        // The add button starts AddAddressActivity; the intent recorded by the manage screen's
        // shadow is replayed into a real activity by open.
        manage.findViewById(R.id.add).performClick();
        AddAddressActivity add = open(AddAddressActivity.class, shadowOf(manage).getNextStartedActivity());
        add.findViewById(R.id.add_save).performClick();
        // Saving with every field empty only raises the consignee-name toast; the later wait for 3
        // rows shows nothing was stored at this point.
        assertEquals("请输入收货人姓名", Screens.toast());

        ((EditText) add.findViewById(R.id.user_name)).setText("李雷");
        ((EditText) add.findViewById(R.id.add_phone)).setText("13500135000");
        // The city field opens a picker dialog; the wait also requires the wheel view, so the
        // findViewById calls below do not get null.
        add.findViewById(R.id.add_city).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.wheel_first) != null;
            }
        });
        Dialog picker = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the dialog out
        WheelView province = (WheelView) picker.findViewById(R.id.wheel_first);
        WheelView city = (WheelView) picker.findViewById(R.id.wheel_second);
        // dy is two item heights plus 5 px upward, e.g. -2*40-5 = -85 for 40 px items, so the
        // wheel settles two entries on from where it started.
        drag(province, -2 * province.getItemHeight() - 5); // 广东省
        drag(city, -city.getItemHeight() - 5); // 深圳市
        // The third level was not dragged; the asserted text carries whatever entry the picker
        // shows for it, joined to the others with spaces.
        picker.findViewById(R.id.picker_confirm).performClick();
        assertEquals("广东省 深圳市 福田区", ((TextView) add.findViewById(R.id.add_city)).getText().toString());
        ((EditText) add.findViewById(R.id.add_add)).setText("深南大道1号");
        ((CheckBox) add.findViewById(R.id.add_setdiff)).performClick(); // not the default
        add.findViewById(R.id.add_save).performClick();

        // A third row appears once the save request is done; the add screen is finishing by then.
        awaitRows(3);
        assertTrue(add.isFinishing());
        // Each entry reads id:name:province+city+county+street:default flag; the trailing 0 shows
        // the new address was stored as not default after the checkbox click.
        assertEquals(Arrays.asList("1:张三:上海市上海市浦东新区世纪大道100号:1", "2:张三:北京市北京市海淀区中关村大街1号:0",
                "3:李雷:广东省深圳市福田区深南大道1号:0"), backend.addresses(ZHANGSAN));
    }

    @Test
    public void editsAnAddressKeepingItsDefaultStateThenDeletesIt() throws Exception {
        // Position 1 is the second row; the manage screen starts ModifyAddActivity for it.
        list.performItemClick(list.getChildAt(1), 1, 1); // the Beijing address, not the default
        ModifyAddActivity edit = open(ModifyAddActivity.class, shadowOf(manage).getNextStartedActivity());
        // The edit screen is filled from the chosen address, including its telephone and an
        // unchecked default box.
        assertEquals("010-62345678", ((EditText) edit.findViewById(R.id.add_tel)).getText().toString());
        assertFalse(((CheckBox) edit.findViewById(R.id.add_setdiff)).isChecked());
        ((EditText) edit.findViewById(R.id.add_add)).setText("中关村大街2号");
        edit.findViewById(R.id.add_save).performClick();
        // Row 1 showing the new street means the list was reloaded after the edit request.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) list.getChildAt(1).findViewById(R.id.user_address)).getText().toString()
                        .endsWith("中关村大街2号");
            }
        });
        // The edited address keeps its default flag of 0 while the first address stays the
        // default.
        assertEquals(Arrays.asList("1:张三:上海市上海市浦东新区世纪大道100号:1", "2:张三:北京市北京市海淀区中关村大街2号:0"),
                backend.addresses(ZHANGSAN));

        // The same row is opened a second time, this time to delete it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ModifyAddActivity delete = open(ModifyAddActivity.class, shadowOf(manage).getNextStartedActivity());
        delete.findViewById(R.id.add_delete).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.calls().size() == 5; // list, edit, list, delete, list
            }
        });
        // The delete closes the edit screen, and the log holds one list reload after each change.
        assertTrue(delete.isFinishing());
        assertEquals(Arrays.asList("1:张三:上海市上海市浦东新区世纪大道100号:1"), backend.addresses(ZHANGSAN));
        assertEquals(Arrays.asList("addresslist", "editaddress", "addresslist", "deleteaddress", "addresslist"),
                backend.calls());

        list.performItemClick(list.getChildAt(0), 0, 0); // the last address
        open(ModifyAddActivity.class, shadowOf(manage).getNextStartedActivity()).findViewById(R.id.add_delete).performClick();
        // Deleting the last address empties the list; the manage screen then shows the no-address
        // toast.
        awaitRows(0);
        assertEquals("无地址", Screens.toast());
    }

    @Test
    public void rowsScrolledIntoViewShowTheDefaultTagOnlyOnTheDefault() throws Exception {
        // Eight more addresses are posted straight to the Backend for the same token, so with the
        // two seeded ones there are 10.
        for (int i = 1; i <= 8; i++) {
            Screens.post(Constant.ADDADDRESS, "user_token", "seed-token-zhangsan", "consignee", "李雷",
                    "phone", "13500135000", "province", "广东省", "city", "深圳市", "county", "福田区",
                    "address", "深南大道" + i + "号", "isDefault", "0");
        }
        // A second manage screen is opened only after the posts, so its first load returns all 10;
        // open records it for tearDown as well.
        final ListView rows = (ListView) open(ManageAddActivity.class, null).findViewById(R.id.add_list);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildCount() > 0 waits for rows to be laid out, not just for the adapter to
                // hold 10 items.
                return rows.getCount() == 10 && rows.getChildCount() > 0;
            }
        });
        // Scrolls 30 px at a time and checks every laid-out row after each step, until the list
        // cannot scroll further down. Rows reused for new positions are therefore checked as well.
        do {
            rows.scrollListBy(30);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                String address = ((TextView) row.findViewById(R.id.user_address)).getText().toString();
                // The address is the failure message; only the seeded default address may show the
                // tag, every other row must hide it.
                assertEquals(address, address.equals("上海市上海市浦东新区世纪大道100号") ? View.VISIBLE : View.GONE,
                        row.findViewById(R.id.user_tag).getVisibility());
            }
        } while (rows.canScrollVertically(1));
    }

    /** Drags the wheel by dy pixels (up when negative), holds still, lets go, and lets it settle. */
    private static void drag(WheelView wheel, int dy) {
        // All events share the down time t; x and y are the wheel's centre.
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart, each a tenth of dy: for dy = -85 the finger passes y-8.5, y-17 …
        // y-85.
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The finger rests at the end for 400 ms before lifting, so the release is slow and the
        // wheel settles from where it was let go.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + dy, 0));
        // One second of main-looper time lets any settling animation finish before the wheel is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * intent is null for a plain launch; setup() runs the activity through create, start and
     * resume and makes it visible before it is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Compares both the adapter count and the laid-out rows, so a reload is done and drawn; with
     * rows == 0 it waits for an empty list.
     */
    private void awaitRows(final int rows) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == rows && list.getChildCount() == rows;
            }
        });
    }
}
