/*
 * Checks PillowHelper against a simulated pillow started for each test. Answers collects every
 * callback the SDK makes, and its next() waits for results in arrival order, checking which call
 * each result answers. Most tests connect through connect(), issue one command after another, and
 * compare each answer with the state the pillow reports. Scanning, connection states, login,
 * collecting, realtime and raw streams, history, settings and firmware upgrade are covered, as
 * well as calls made before any connection.
 */
package com.renledex.pillowsdk.bluetooth;

import android.os.Looper;

import com.ralravik.Screens;
import com.ralravik.host.Pillow;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.RealTimeData;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.BleStateChangedListener;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RawDataCallback;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;
import com.renledex.pillowsdk.interfs.UpgradeCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PillowHelperTest {

    private Pillow pillow;
    private PillowHelper helper;

    /** Every result, row, raw packet and progress step the SDK hands to this callback. */
    static final class Answers implements RealtimeDataCallback, RawDataCallback, UpgradeCallback {
        /**
         * Each entry is the method a result answers, followed by the result itself, in the order
         * received.
         */
        final List<Object[]> results = new CopyOnWriteArrayList<Object[]>();
        final List<RealTimeData> rows = new CopyOnWriteArrayList<RealTimeData>();
        final List<int[]> raw = new CopyOnWriteArrayList<int[]>();
        final List<Integer> percents = new CopyOnWriteArrayList<Integer>();
        /**
         * taken is the index of the next unread result, so each result is consumed exactly once.
         */
        private int taken;

        @Override
        public void onResult(Method method, Object result) {
            results.add(new Object[]{method, result});
        }

        @Override
        public void handleRealtimeData(RealTimeData data) {
            rows.add(data);
        }

        @Override
        public void handleRawData(int[] data) {
            raw.add(data);
        }

        @Override
        public void onUpgrade(int percent) {
            percents.add(percent);
        }

        /** The next result, which must be for the given call (the main looper runs while waiting). */
        Object next(Method method) throws Exception {
            // The first call uses n = 0 and waits until at least one result exists, and the second
            // uses n = 1.
            final int n = taken++;
            Screens.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return results.size() > n;
                }
            });
            // The result at n must be for the expected method, so a reply that arrives out of
            // order fails the test.
            assertEquals(method, results.get(n)[0]);
            return results.get(n)[1];
        }
    }

    @Before
    public void setUp() throws Exception {
        // PillowHelper is a singleton: a new one per test, on this test's Bluetooth adapter
        Field instance = PillowHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a fresh helper for this test.
        instance.set(null, null);
        pillow = Pillow.start();
        helper = PillowHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        helper.disconnect();
        pillow.stop();
    }

    /**
     * The device carries the simulated pillow's id, name and address, so the helper can find it
     * without a scan.
     */
    private BleDevice device() {
        BleDevice device = new BleDevice();
        device.deviceId = Pillow.ID;
        device.deviceName = Pillow.ID;
        device.modelName = Pillow.NAME;
        device.address = Pillow.ADDRESS;
        return device;
    }

    private Answers connect() throws Exception {
        Answers answers = new Answers();
        helper.connDevice(device(), answers);
        // The connect result is consumed here, so a caller's first next() reads the answer to its
        // own first command.
        assertEquals(true, answers.next(Method.CONNECT_DEVICE));
        return answers;
    }

    @Test
    public void scanReportsThePillow() throws Exception {
        final List<String> events = new ArrayList<String>();
        final List<BleDevice> found = new ArrayList<BleDevice>();
        helper.scanBleDevice(new BleScanListener() {
            @Override
            public void onBleScanStart() {
                events.add("start");
            }

            @Override
            public void onBleScan(BleDevice device) {
                found.add(device);
            }

            @Override
            public void onBleScanFinish() {
                events.add("finish");
            }
        });
        // Idling the main looper for 3 seconds of simulated time lets the scan run through to its
        // finish callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("start", "finish"), events);
        assertFalse(found.isEmpty());
        BleDevice device = found.get(0);
        assertEquals(Pillow.ID, device.deviceId);
        assertEquals(Pillow.ID, device.deviceName);
        assertEquals(Pillow.NAME, device.modelName);
        assertEquals(Pillow.ADDRESS, device.address);
    }

    @Test
    public void connectsToAKnownDeviceAndDisconnects() throws Exception {
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        helper.addBleStateChangedListener(new BleStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        connect();
        // The listener must see connecting and then connected, and nothing else, during one
        // connect.
        assertEquals(Arrays.asList(PillowHelper.STATE_CONNECTING, PillowHelper.STATE_CONNECTED), states);
        assertEquals(PillowHelper.STATE_CONNECTED, helper.getConnectState());
        assertTrue(pillow.connected());
        helper.disconnect();
        // The state is checked right after disconnect, with no waiting, and the pillow must also
        // see the link closed.
        assertEquals(PillowHelper.STATE_DISCONNECTED, helper.getConnectState());
        assertFalse(pillow.connected());
    }

    @Test
    public void connectsByScanning() throws Exception {
        Answers answers = new Answers();
        // No device is given here, so the helper has to find the pillow on its own before
        // connecting.
        helper.connDevice(answers);
        assertEquals(true, answers.next(Method.CONNECT_DEVICE));
        assertTrue(pillow.connected());
    }

    @Test
    public void logsInAndOut() throws Exception {
        Answers answers = connect();
        helper.loginDevice(device(), 7, answers);
        assertEquals(true, answers.next(Method.LOGIN));
        // The user id passed at login is held by the pillow, and logout sets it back to 0.
        assertEquals(7, pillow.user());
        helper.logout(answers);
        assertEquals(true, answers.next(Method.LOGOUT));
        assertEquals(0, pillow.user());
    }

    @Test
    public void startsAndStopsCollecting() throws Exception {
        Answers answers = connect();
        helper.startCollect(answers);
        assertEquals(true, answers.next(Method.START_COLLECT));
        assertTrue(pillow.collecting());
        helper.getDeviceStatus(answers);
        // The device status is 1 while collecting and 0 after stopping.
        assertEquals(1, answers.next(Method.GET_DEVICE_STATUS));
        helper.stopCollect(answers);
        assertEquals(true, answers.next(Method.STOP_COLLECT));
        helper.getDeviceStatus(answers);
        assertEquals(0, answers.next(Method.GET_DEVICE_STATUS));
        assertFalse(pillow.collecting());
    }

    @Test
    public void realtimeRowsComeWhileOnAndStopWhenClosed() throws Exception {
        final Answers answers = connect();
        helper.startCollect(answers);
        // Collecting is started first, and its answer is consumed without checking so the next
        // answer read is the realtime one.
        answers.next(Method.START_COLLECT);
        helper.seeRealtimeData(answers);
        assertEquals(true, answers.next(Method.SEE_REALTIME_DATA));
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.rows.size() >= 3;
            }
        });
        RealTimeData row = answers.rows.get(0);
        boolean measured = false;
        for (int m = 0; m < pillow.records(); m++) {
            // Column 0 of a record is the breath rate and column 1 the heart rate, so the first
            // row must match some record.
            measured |= Pillow.record(m)[1] == row.heartRate && Pillow.record(m)[0] == row.breathRate;
        }
        assertTrue(measured);
        helper.closeRealtimeData(answers);
        assertEquals(true, answers.next(Method.CLOSE_REALTIME_DATA));
        assertFalse(pillow.realtime());
        int rows = answers.rows.size();
        // Waiting ten record periods after closing gives time for any further rows to arrive, and
        // the count must not change.
        Thread.sleep(10 * Pillow.RECORD_MS);
        assertEquals(rows, answers.rows.size());
    }

    @Test
    public void rawSamplesComeWhileOnAndStopWhenClosed() throws Exception {
        final Answers answers = connect();
        helper.startCollect(answers);
        answers.next(Method.START_COLLECT);
        helper.seeRawData(answers);
        assertEquals(true, answers.next(Method.SEE_RAW_DATA));
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.raw.size() >= 2;
            }
        });
        // Each raw packet carries 10 samples.
        assertEquals(10, answers.raw.get(0).length);
        helper.closeRawData(answers);
        assertEquals(true, answers.next(Method.CLOSE_RAW_DATA));
        assertFalse(pillow.raw());
        int packets = answers.raw.size();
        Thread.sleep(10 * Pillow.RECORD_MS);
        assertEquals(packets, answers.raw.size());
    }

    @Test
    public void readsPowerVersionAndId() throws Exception {
        Answers answers = connect();
        helper.getDevicePower(answers);
        // The power answer must equal the battery level the pillow reports.
        assertEquals(pillow.battery(), answers.next(Method.GET_DEVICE_POWER));
        helper.getDeviceVersion(answers);
        assertEquals("2.05", answers.next(Method.GET_DEVICE_VERSION));
        // getDeviceId without a callback returns at once after connecting, and the callback form
        // must give the same id.
        assertEquals(Pillow.ID, helper.getDeviceId());
        helper.getDeviceId(answers);
        assertEquals(Pillow.ID, answers.next(Method.GET_DEVICE_ID));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyListsTheCollectedNightAndItsRecords() throws Exception {
        Answers answers = connect();
        int from = (int) (System.currentTimeMillis() / 1000L);
        helper.startCollect(answers);
        answers.next(Method.START_COLLECT);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.records() >= 45; // more than one batch of 40
            }
        });
        helper.stopCollect(answers);
        answers.next(Method.STOP_COLLECT);
        // The pillow's first night is the reference the history answers are compared with.
        Pillow.Night night = pillow.nights().get(0);

        helper.queryHistorySummary(from, from + 60, answers);
        List<Summary> summaries = (List<Summary>) answers.next(Method.QUERY_HISTORY_SUMMARY);
        assertEquals(1, summaries.size());
        Summary summary = summaries.get(0);
        assertEquals(night.startTime, summary.startTime);
        assertEquals(night.records.size(), summary.recordCount);
        // A time step of 60 is expected for each summary.
        assertEquals(60, summary.timeStep);

        helper.queryHistoryDetail(summary, answers);
        Detail detail = (Detail) answers.next(Method.QUERY_HISTORY_DETAIL);
        assertEquals(summary.recordCount, detail.heartRate.length);
        for (int i = 0; i < summary.recordCount; i++) {
            // Columns 0 to 3 of the night map to breath rate, heart rate, status and status value
            // in the detail.
            assertEquals(night.column(0)[i], detail.breathRate[i]);
            assertEquals(night.column(1)[i], detail.heartRate[i]);
            assertEquals(night.column(2)[i], detail.status[i]);
            assertEquals(night.column(3)[i], detail.statusValue[i]);
        }
    }

    @Test
    public void settingsChangeThePillow() throws Exception {
        Answers answers = connect();
        helper.setAutoStart((byte) 1, (byte) 22, (byte) 30, (byte) 0x7F, answers);
        assertEquals(true, answers.next(Method.SET_AUTO_START));
        // The pillow must hold the four auto-start bytes exactly as they were sent.
        assertArrayEquals(new int[]{1, 22, 30, 0x7F}, pillow.autoStart());
        helper.setAlarmTime((byte) 1, (byte) 7, (byte) 0, (byte) 0x1F, (byte) 1, (byte) 2, answers);
        assertEquals(true, answers.next(Method.SET_ALARM_TIME));
        // The pillow reports the last five alarm arguments, which must match what was sent.
        assertArrayEquals(new int[]{7, 0, 0x1F, 1, 2}, pillow.alarm());
        helper.closeLowPowerWarn(answers);
        assertEquals(true, answers.next(Method.CLOSE_LOWPOWER_WARNING));
        assertFalse(pillow.lowPowerWarning());
    }

    @Test
    public void upgradesTheFirmware() throws Exception {
        Answers answers = connect();
        // Every byte gets a value from its index, so a lost or misplaced chunk changes the
        // comparison with the stored image.
        byte[] image = new byte[1300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();
        helper.upgradeFirmwareByThread(2.3f, 0, 0, file, answers);
        assertEquals(true, answers.next(Method.UPGRADE_FIRMWARE));
        // The progress steps arrive in order and end at 100.
        assertEquals(Arrays.asList(39, 78, 100), answers.percents);
        assertArrayEquals(image, pillow.firmware());
        // Version 2.3f is expected to appear on the pillow as "2.03".
        assertEquals("2.03", pillow.firmwareVersion());
    }

    @Test
    public void callsWhileNotConnectedAnswerAtOnceAndSendNothing() {
        Answers answers = new Answers();
        helper.startCollect(answers);
        helper.getDevicePower(answers);
        // The results are read at once, with no waiting, so the answers must come during the calls
        // themselves, false for collecting and -1 for power.
        assertEquals(false, answers.results.get(0)[1]);
        assertEquals(-1, answers.results.get(1)[1]);
        assertNull(helper.getDeviceId());
        // The pillow must count zero frames, so nothing was sent while the helper was
        // disconnected.
        assertEquals(0, pillow.frames());
    }
}
