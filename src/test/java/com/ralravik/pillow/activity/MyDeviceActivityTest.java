/*
 * Checks the device screen against a simulated pillow. setUp starts the pillow through Screens and
 * registers the test on the default EventBus, so DeviceBIndState events posted while the screen
 * runs are collected in states. bound saves the device and connects it through the application's
 * shared pillowHelper before the screen opens. tearDown undoes this in reverse: it unregisters,
 * disconnects, then stops the pillow.
 */
package com.ralravik.pillow.activity;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.event.DeviceBIndState;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceActivityTest {

    private Pillow pillow;
    /**
     * Written by onEvent and read by the test; a copy-on-write list keeps those reads consistent
     * if an event is posted from a thread other than the test's.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        pillow = Screens.pillow();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        MyApplication.pillowHelper.disconnect();
        pillow.stop();
    }

    /**
     * EventBus finds this handler by its name onEvent and its parameter type; it keeps only each
     * event's type, in the order the events were posted.
     */
    public void onEvent(DeviceBIndState state) {
        states.add(state.type);
    }

    /** The pillow as binding leaves it: saved under "Device" and connected. */
    static void bound(final Pillow pillow) throws Exception {
        BleDevice device = new BleDevice();
        device.deviceId = Pillow.ID;
        device.deviceName = Pillow.ID;
        device.modelName = Pillow.NAME;
        device.address = Pillow.ADDRESS;
        SpUtils.put("Device", new Gson().toJson(device));
        MyApplication.pillowHelper.connDevice(device, new ResultCallback() {
            @Override
            public void onResult(Method method, Object result) {
            }
        });
        // The callback passed to connDevice is ignored, and the wait is on the pillow's own side,
        // so bound returns once the simulated pillow reports a connection.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.connected();
            }
        });
    }

    @Test
    public void showsWhatThePillowReportsAndUnbinds() throws Exception {
        bound(pillow);
        SpUtils.put("autotime", "22:30");
        final MyDeviceActivity activity = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        // Waits until both the battery and the firmware fields are non-empty before comparing them
        // with what the pillow reports.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.electricq).length() > 0 && text(activity, R.id.firmware).length() > 0;
            }
        });
        assertEquals(Pillow.NAME, text(activity, R.id.type));
        assertEquals(Pillow.ID, text(activity, R.id.device_id));
        assertEquals(pillow.firmwareVersion(), text(activity, R.id.firmware));
        // The battery is shown as the pillow's value with a percent sign appended, so a value of
        // 80 reads "80%".
        assertEquals(pillow.battery() + "%", text(activity, R.id.electricq));

        activity.findViewById(R.id.unbind).performClick();
        assertTrue(activity.isFinishing());
        // With "x" as the default, an absent key would not read as empty, so these assertions pass
        // only if unbinding stored empty strings.
        assertEquals("", SpUtils.getString(activity, "Device", "x"));
        assertEquals("", SpUtils.getString(activity, "autotime", "x"));
        // states.get(0) is the first event collected since setUp, so an earlier event of another
        // type would fail this check.
        assertEquals(2, (int) states.get(0));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private static String text(MyDeviceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
