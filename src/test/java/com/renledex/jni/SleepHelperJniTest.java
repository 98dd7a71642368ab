/*
 * Records one night on the test pillow through PillowHelper, then feeds its summary and detail to
 * SleepHelperJni.analysis and checks the scores. The helper connects, collects until the pillow
 * holds at least 30 records, and stops. It then queries the stored night back over a one-minute
 * window. The expected average heart rate is recomputed from the returned detail.
 */
package com.renledex.jni;

import com.ralravik.Screens;
import com.ralravik.host.Pillow;
import com.renledex.pillowsdk.bluetooth.PillowHelper;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.Summary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SleepHelperJniTest {

    private Pillow pillow;
    private PillowHelper helper;

    @Before
    public void setUp() throws Exception {
        // PillowHelper is a singleton: a new one per test, on this test's Bluetooth adapter
        Field instance = PillowHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a fresh helper for this test.
        instance.set(null, null);
        pillow = Pillow.start();
        // The pillow is started before the helper is created, so the helper finds this test's
        // simulated device.
        helper = PillowHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        helper.disconnect();
        pillow.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scoresANightFromThePillow() throws Exception {
        BleDevice device = new BleDevice();
        device.address = Pillow.ADDRESS;
        helper.connDevice(device, null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Collecting is only started once the helper reports it is connected.
                return helper.getConnectState() == PillowHelper.STATE_CONNECTED;
            }
        });
        // The window start is taken in epoch seconds before collecting, so the recorded night
        // falls inside it.
        int from = (int) (System.currentTimeMillis() / 1000L);
        helper.startCollect(null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.records() >= 30;
            }
        });
        helper.stopCollect(null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The night is only queried once the pillow has stopped collecting, so the history
                // holds a closed night.
                return !pillow.collecting();
            }
        });
        // The synchronous query returns a list, and the first summary is the night just recorded.
        Summary summary = ((List<Summary>) helper.queryHistorySummary(from, from + 60)).get(0);
        Detail detail = helper.queryHistoryDetail(summary);

        // The timezone is stored in hours and passed in seconds; for example, 8 hours becomes 8 *
        // 60 * 60 = 28800.
        SleepAnalysis_Out analysis = SleepHelperJni.analysis(summary.startTime, (int) (summary.timezone * 60 * 60), 1, 60,
                summary.recordCount, detail.breathRate, detail.heartRate, detail.status, detail.statusValue);

        int sum = 0;
        for (short heart : detail.heartRate) {
            sum += heart;
        }
        // Integer division as in the analysis: for example, 30 records summing to 2100 give 70.
        assertEquals(sum / summary.recordCount, analysis.MdAverHeartRate);
        // the pillow's nights start with twelve minutes lying awake
        assertEquals(12, analysis.MdFallasleepTime);
        // The sleep time is all records except the twelve awake ones; for example, 30 records give
        // 18.
        assertEquals(summary.recordCount - 12, analysis.mdSleepAllTime);
        assertTrue(analysis.sleepScore > 0);
    }
}
