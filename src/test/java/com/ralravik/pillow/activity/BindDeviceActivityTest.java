/*
 * End-to-end test of binding a pillow. Starting from the bind screen, it goes through
 * AddDeviceActivity's scan to BindSucceedActivity and on to AutoActivity, building each screen
 * from the intent the previous one started. The test registers itself on the default EventBus and
 * collects each DeviceBIndState type, then checks the logged-in user, the saved device JSON and
 * that every earlier screen finished.
 */
package com.ralravik.pillow.activity;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.event.DeviceBIndState;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceActivityTest {

    private Pillow pillow;
    /**
     * A CopyOnWriteArrayList, so the handler can add to it while the test's polling loop reads it.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        pillow = Screens.pillow();
        // Registered before any screen is built so the bind event cannot be missed, and
        // unregistered in tearDown so the default bus drops this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        MyApplication.pillowHelper.disconnect();
        pillow.stop();
    }

    /**
     * greenrobot EventBus 2 finds handlers by the method name onEvent and the parameter type.
     */
    public void onEvent(DeviceBIndState state) {
        states.add(state.type);
    }

    @Test
    public void bindsTheScannedPillowLogsInAndGoesOnToAutoStart() throws Exception {
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        bind.findViewById(R.id.binddevice).performClick();
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
                shadowOf(bind).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the scan lasts 3 s
        // After the scan, the found pillow's row is visible and shows Pillow.ID.
        assertEquals(View.VISIBLE, add.findViewById(R.id.mydevice_ll).getVisibility());
        assertEquals(Pillow.ID, ((TextView) add.findViewById(R.id.mydevice_id)).getText().toString());

        add.findViewById(R.id.mydevice_rl).performClick();
        BindSucceedActivity succeed = Robolectric.buildActivity(BindSucceedActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        // The bind result arrives as a DeviceBIndState event some time after the success screen is
        // built, so the test polls the list.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !states.isEmpty();
            }
        });
        assertEquals(1, pillow.user()); // the bind screen logs in as user 1
        assertEquals(3, (int) states.get(0));

        // "iknow" starts AutoActivity and finishes the whole chain. The device is stored as Gson
        // JSON under "Device" and must decode to Pillow.ADDRESS.
        succeed.findViewById(R.id.iknow).performClick();
        assertEquals(AutoActivity.class.getName(),
                shadowOf(succeed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bind.isFinishing() && add.isFinishing() && succeed.isFinishing());
        BleDevice saved = new Gson().fromJson(
                SpUtils.getString(RuntimeEnvironment.getApplication(), "Device", ""), BleDevice.class);
        assertEquals(Pillow.ADDRESS, saved.address);
    }
}
