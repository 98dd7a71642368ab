/*
 * Tests today's page of the pillow section, logged in as a seeded user with no nights, against the
 * local Backend and a simulated pillow. It covers the tip of the day, the Bluetooth request,
 * starting sleep with and without a bound pillow, and getting up after a long night or a too-short
 * one. It also covers reopening while collecting, and nights the pillow records on its own being
 * uploaded only once. bound saves the device, and the screen then connects to it by itself. open
 * records each screen in opened so that tearDown can destroy any that are still alive, then
 * disconnect the shared pillowHelper and stop the pillow and the backend. The tests wait through
 * Screens.await on the pillow's state, the backend's state or the page's text.
 */
package com.ralravik.pillow.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.pillow.activity.BindDeviceActivity;
import com.ralravik.pillow.activity.PillowActivity;
import com.ralravik.pillow.activity.PillowActivityTest;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
public class PillowFragmentTest {

    /**
     * Must belong to user 10003: openLoggedIn waits for the pillow to report that user, and PHONE
     * is the account whose nights the backend is asked for.
     */
    static final String TOKEN = "b7e1c04a9d3f4e52a6c8d0f1e2a3b4c5"; // 王五's (user 10003), in the seed, no nights yet
    static final String PHONE = "13700137000";

    private Backend backend;
    private Pillow pillow;
    /** The screens opened, destroyed after the test: a live one would still hear the next test's events. */
    private final List<ActivityController<PillowActivity>> opened = new ArrayList<ActivityController<PillowActivity>>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        pillow = Screens.pillow();
    }

    @After
    public void tearDown() {
        for (ActivityController<PillowActivity> screen : opened) {
            // Skips screens that a test has already destroyed itself, as nightOnThePillow and the
            // reopening test do.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // The screens are destroyed first, so none is alive when the helper disconnects and the
        // pillow stops.
        MyApplication.pillowHelper.disconnect();
        pillow.stop();
        backend.stop();
    }

    /** The pillow as binding saves it. */
    static void bound() {
        // Unlike MyDeviceActivityTest.bound, this only saves the device and does not connect;
        // connecting is left to the screen, and openLoggedIn waits for it.
        BleDevice device = new BleDevice();
        device.deviceId = Pillow.ID;
        device.deviceName = Pillow.ID;
        device.modelName = Pillow.NAME;
        device.address = Pillow.ADDRESS;
        SpUtils.put("Device", new Gson().toJson(device));
    }

    static View today(PillowActivity activity) {
        return PillowActivityTest.page(activity, 0).getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ActivityController<PillowActivity> open() throws Exception {
        // Every screen is opened through here so that tearDown can reach it.
        ActivityController<PillowActivity> screen = Screens.openPillow(TOKEN);
        opened.add(screen);
        return screen;
    }

    /** Opens the pillow section and waits until the bound pillow is connected and logged in as this user. */
    private PillowActivity openLoggedIn() throws Exception {
        final PillowActivity activity = open().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pillow reporting user 10003 is taken as the sign that the screen has
                // connected and logged in.
                return pillow.user() == 10003;
            }
        });
        return activity;
    }

    /** Taps "start sleep" and waits for the live heart rate; returns it. */
    private String startSleep(final PillowActivity activity) throws Exception {
        today(activity).findViewById(R.id.img_can_click_startsleep).performClick();
        // First the pillow must be collecting and streaming live values; then, after 3 s of
        // animation, the heart field must hold a number.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.collecting() && pillow.realtime();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the rings shrink, the live view grows
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches digits only, so an empty field or a placeholder keeps the wait going.
                return text(today(activity), R.id.tv_value_heart).matches("\\d+");
            }
        });
        return text(today(activity), R.id.tv_value_heart);
    }

    @Test
    public void showsTheTipOfTheDay() throws Exception {
        final PillowActivity activity = open().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(today(activity), R.id.tv_sleep_tip).length() > 0;
            }
        });
        assertEquals(backend.tip(), text(today(activity), R.id.tv_sleep_tip));
    }

    @Test
    public void bluetoothDeclinedShowsNotConnectedWithoutAskingAgain() throws Exception {
        bound();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<PillowActivity> screen = open();
        PillowActivity activity = screen.get();
        // Opening with Bluetooth off must ask for it through startActivityForResult with
        // ACTION_REQUEST_ENABLE; reading the request here also removes it from the queue.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        screen.pause(); // the system's question covers the screen, and the user says no
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        screen.resume();
        // Null means that resuming after the refusal did not ask again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("设备未连接", text(today(activity), R.id.tv_startSleep_msg));
    }

    @Test
    public void startSleepWithoutAPillowOpensBinding() throws Exception {
        PillowActivity activity = open().get();
        // With nothing saved under Device, the search icon shows and start sleep leads to binding
        // instead of collecting.
        assertEquals(View.VISIBLE, today(activity).findViewById(R.id.iv_search).getVisibility());
        today(activity).findViewById(R.id.img_can_click_startsleep).performClick();
        assertEquals(BindDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSleepShowsTheLiveHeartAndBreathRates() throws Exception {
        bound();
        final PillowActivity activity = openLoggedIn();
        final String first = startSleep(activity);
        assertEquals(View.VISIBLE, today(activity).findViewById(R.id.ll_realtime_ing).getVisibility());
        assertEquals(View.GONE, today(activity).findViewById(R.id.ll_begin_sleep).getVisibility());
        assertTrue(text(today(activity), R.id.tv_value_breath).matches("\\d+"));
        // A changed heart rate shows that the page keeps updating after the first reading.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !first.equals(text(today(activity), R.id.tv_value_heart));
            }
        });
    }

    @Test
    public void getUpScoresTheNightUploadsItAndShowsItFirst() throws Exception {
        bound();
        final PillowActivity activity = openLoggedIn();
        startSleep(activity);
        // The two counts are waited for in order, so the night passes both marks before getting
        // up.
        for (final int records : new int[] {320, 640}) { // 12 minutes awake, then over ten hours asleep
            Screens.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return pillow.records() >= records;
                }
            });
        }
        today(activity).findViewById(R.id.iv_getup).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for two pages, today plus the new night, with the pager moved to the night
                // and its score filled in.
                return activity.mViewPager.getAdapter().getCount() == 2 && activity.mViewPager.getCurrentItem() == 1
                        && PillowActivityTest.page(activity, 1).getView() != null
                        && text(PillowActivityTest.page(activity, 1).getView(), R.id.tv_score).length() > 0;
            }
        });
        // Getting up must stop both the collection and the live stream.
        assertFalse(pillow.collecting() || pillow.realtime());
        assertEquals(1, backend.nights(PHONE).size());
        // The uploaded night is read back as JSON from the backend, into the same entity type the
        // screens use.
        FriendData.DataEntity.SleepInfosEntity night = new Gson().fromJson(backend.nights(PHONE).get(0),
                FriendData.DataEntity.SleepInfosEntity.class);
        assertEquals(Pillow.ID, night.device_id);
        assertTrue(night.sleep_score > 0);
        // too long a night: its deduction is filed as too long, and the night has its description
        assertEquals(Arrays.asList("5", "0"), Arrays.asList(night.sleep_time_decrease_scale_long,
                night.sleep_time_decrease_scale_short));
        assertFalse(night.sleep_score_desc.isEmpty());
        assertEquals(night.sleep_score + "", text(PillowActivityTest.page(activity, 1).getView(), R.id.tv_score));
        // The title is still expected to read as today even though the night's page is current.
        assertEquals("今天", PillowActivityTest.title(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the get-up button slides away
        assertEquals(View.VISIBLE, today(activity).findViewById(R.id.ll_begin_sleep).getVisibility());
    }

    @Test
    public void aNightTooShortIsNotScoredNorUploaded() throws Exception {
        bound();
        PillowActivity activity = openLoggedIn();
        // Start sleep is tapped without startSleep, so getting up follows as soon as collection
        // starts.
        today(activity).findViewById(R.id.img_can_click_startsleep).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.collecting();
            }
        });
        today(activity).findViewById(R.id.iv_getup).performClick(); // up again at once
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("睡眠时间太短,本次睡眠没有评分!", ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        // The calls the backend recorded must not include sleepadd, so nothing was uploaded.
        assertFalse(backend.calls().contains("sleepadd"));
    }

    @Test
    public void reopenedWhileCollectingTheLiveViewResumes() throws Exception {
        bound();
        ActivityController<PillowActivity> first = open();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.user() == 10003;
            }
        });
        startSleep(first.get());
        // The first screen is destroyed while the pillow keeps collecting, and the second screen
        // must pick up the live view without a new tap.
        first.pause().stop().destroy();

        final PillowActivity activity = open().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(today(activity), R.id.tv_value_heart).matches("\\d+");
            }
        });
        assertEquals(View.VISIBLE, today(activity).findViewById(R.id.ll_realtime_ing).getVisibility());
        assertTrue(pillow.collecting() && pillow.realtime());
    }

    /** The pillow records a night on its own (auto start) while the phone is logged in to it. */
    private void nightOnThePillow() throws Exception {
        bound();
        open();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.user() == 10003;
            }
        });
        // The screen is destroyed before collecting so it does not see the night; opened.get(0) is
        // that screen, because it is the first one opened in the test.
        opened.get(0).pause().stop().destroy();
        // Collection is started and stopped through the shared helper with null arguments, with no
        // screen open.
        MyApplication.pillowHelper.startCollect(null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.records() >= 100;
            }
        });
        MyApplication.pillowHelper.stopCollect(null);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pillow.collecting();
            }
        });
        // Saved after the night, so auto start is on when the section next opens.
        SpUtils.put("autotime", "22:30");
    }

    /** Opens the section and waits for the uploaded night's page, then a second more (the pillow and the backend answer in ms). */
    private ActivityController<PillowActivity> openAndUpload() throws Exception {
        ActivityController<PillowActivity> screen = open();
        final PillowActivity activity = screen.get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two pages with the second one current means the night from the pillow was
                // fetched and shown.
                return activity.mViewPager.getAdapter().getCount() == 2 && activity.mViewPager.getCurrentItem() == 1;
            }
        });
        settle();
        return screen;
    }

    private static void settle() throws Exception {
        // Sets a wall-clock deadline one second ahead; the condition turns true only after it, so
        // the wait lasts at least a second and a late upload has time to arrive.
        final long end = System.currentTimeMillis() + 1000;
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    @Test
    public void withAutoStartANightNotYetUploadedIsUploadedOnOpening() throws Exception {
        nightOnThePillow();
        PillowActivity activity = openAndUpload().get();
        // One night on the backend: the pillow's night, uploaded when the section was opened.
        assertEquals(1, backend.nights(PHONE).size());
        // The test expects the start time of the pillow's first night to be stored under
        // summarystartTime once that night is uploaded.
        assertEquals(pillow.nights().get(0).startTime, SpUtils.getInt(activity, "summarystartTime", 0));
    }

    @Test
    public void withAutoStartAnUploadedNightIsNotUploadedAgainOnComingBack() throws Exception {
        nightOnThePillow();
        ActivityController<PillowActivity> screen = openAndUpload();
        startSleep(screen.get()); // then a night recorded in the app, uploaded on getting up
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pillow.records() >= 100;
            }
        });
        today(screen.get()).findViewById(R.id.iv_getup).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The night recorded in the app is uploaded on getting up, and the wait ends when
                // the backend holds it alongside the first night.
                return backend.nights(PHONE).size() == 2;
            }
        });
        // Stopping and restarting the same controller takes the screen through its restart path
        // rather than creating a new one; after settling, the backend must still hold just the two
        // nights.
        screen.pause().stop(); // off to the sleep assistant, and back
        screen.restart().start().resume();
        settle();
        assertEquals(2, backend.nights(PHONE).size());
    }
}
