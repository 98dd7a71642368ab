/*
 * Tests of the auto-start time screen against a fake Pillow obtained from Screens.pillow().
 * tearDown disconnects the app-wide pillowHelper before stopping the fake, so no connection is
 * left open into the next test. A time that was sent is read back from pillow.autoStart() as
 * {switch, hour, minute, 0x7F} and from the "autotime" preference as "HH:mm". The wheels are
 * turned by real touch events through drag(), and the third test checks the failure path when no
 * pillow is bound.
 */
package com.ralravik.pillow.activity;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.datepicker.WheelView;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoActivityTest {

    private Pillow pillow;

    @Before
    public void setUp() throws Exception {
        pillow = Screens.pillow();
    }

    @After
    public void tearDown() {
        MyApplication.pillowHelper.disconnect();
        pillow.stop();
    }

    @Test
    public void setsThePickedTimeOnThePillow() throws Exception {
        // Puts the app in the bound state through MyDeviceActivityTest's helper; the no-pillow
        // test skips this step.
        MyDeviceActivityTest.bound(pillow);
        final AutoActivity activity = Robolectric.buildActivity(AutoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the wheels out
        WheelView hour = (WheelView) activity.findViewById(R.id.hour);
        WheelView minute = (WheelView) activity.findViewById(R.id.minute);
        // Item heights are read after layout, so the drag distances scale to the rendered wheel.
        drag(hour, 2 * hour.getItemHeight() + 5);       // 00 back to 22
        drag(minute, -30 * minute.getItemHeight() - 5); // 00 on to 30
        // With no saved time the box starts unchecked, so this click checks it, and confirm then
        // sends the picked time.
        activity.findViewById(R.id.auto_check).performClick();
        activity.findViewById(R.id.confirm).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Switch 1 with 22 and 30 from the wheels; the saved preference matches the same time.
        assertArrayEquals(new int[]{1, 22, 30, 0x7F}, pillow.autoStart());
        assertEquals("22:30", SpUtils.getString(activity, "autotime", ""));
    }

    @Test
    public void uncheckingAndCancellingSwitchesItOff() throws Exception {
        MyDeviceActivityTest.bound(pillow);
        // A saved "07:05" makes the hour wheel start at 7 and the box start checked, so the click
        // below unchecks it and raises a dialog.
        SpUtils.put("autotime", "07:05");
        final AutoActivity activity = Robolectric.buildActivity(AutoActivity.class).setup().get();
        assertEquals(7, ((WheelView) activity.findViewById(R.id.hour)).getCurrentItem());
        activity.findViewById(R.id.auto_check).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling still sends the off frame with the saved time, {0, 7, 5, 0x7F}.
        dialog.findViewById(R.id.btn_neg).performClick(); // 取消
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertArrayEquals(new int[]{0, 7, 5, 0x7F}, pillow.autoStart());
        // The default "x" is not returned, so the key is still stored, but now holds an empty
        // string.
        assertEquals("", SpUtils.getString(activity, "autotime", "x"));
    }

    @Test
    public void withNoPillowConnectedTheScreenStays() throws Exception {
        // Nothing is bound here. Confirm fails with "设置失败", the screen stays open with the box
        // checked, no time is saved, and the fake receives no frames.
        AutoActivity activity = Robolectric.buildActivity(AutoActivity.class).setup().get();
        activity.findViewById(R.id.auto_check).performClick();
        activity.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设置失败", Screens.toast());
        assertFalse(activity.isFinishing());
        assertTrue(((CheckBox) activity.findViewById(R.id.auto_check)).isChecked());
        assertEquals("", SpUtils.getString(activity, "autotime", ""));
        assertEquals(0, pillow.frames());
    }

    /** Drags the wheel down by dy pixels (up if negative), lets go, and lets it settle. */
    private static void drag(WheelView wheel, int dy) {
        // Every event shares the down time t. Ten moves 20 ms apart spread dy evenly, then a move
        // at full dy at t+600 holds still until the release at t+700.
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + dy, 0));
        // One second of looper time lets the wheel settle before the caller reads or drags it
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
