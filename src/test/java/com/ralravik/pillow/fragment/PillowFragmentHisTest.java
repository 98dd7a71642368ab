/*
 * Opens the pillow section for a seeded user who has three nights and goes to the newest night's
 * report page to check its figures. It then checks that swiping up over the report opens the week
 * chart and that tapping the clock opens the score details, both at index 0. tearDown destroys the
 * screen before it stops the backend.
 */
package com.ralravik.pillow.fragment;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.pillow.activity.PillowActivity;
import com.ralravik.pillow.activity.PillowActivityTest;
import com.ralravik.pillow.activity.PillowDataActivity;
import com.ralravik.pillow.activity.ScoreInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PillowFragmentHisTest {

    private Backend backend;
    private ActivityController<PillowActivity> screen;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        backend.stop();
    }

    @Test
    public void showsTheNightAndOpensTheWeekAndTheScore() throws Exception {
        screen = Screens.openPillow("seed-token-zhangsan");
        final PillowActivity activity = screen.get(); // 张三, three nights
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four pages means today's page and all three night pages exist, so page 1 can be
                // read.
                return activity.mViewPager.getAdapter().getCount() == 4;
            }
        });
        activity.mViewPager.setCurrentItem(1);
        final View report = PillowActivityTest.page(activity, 1).getView();
        // the newest night: 23:10 in bed, asleep 15 min later for 7 h, 480 records of a minute
        assertEquals("85", PillowFragmentTest.text(report, R.id.tv_score));
        assertEquals("神清气爽", PillowFragmentTest.text(report, R.id.tv_score_level));
        assertEquals("7", PillowFragmentTest.text(report, R.id.tv_sleepTime_H));
        assertEquals("0", PillowFragmentTest.text(report, R.id.tv_sleepTime_M));
        // Worked from the night: in bed at 23:10, asleep 15 minutes later at 23:25, and seven
        // hours asleep until 06:25; 480 one-minute records starting at 23:10 end at 07:10.
        assertEquals("23:25", PillowFragmentTest.text(report, R.id.tv_report_fallSleep_time));
        assertEquals("06:25", PillowFragmentTest.text(report, R.id.tv_report_wakeUp_time));
        assertEquals("62", PillowFragmentTest.text(report, R.id.value_avg_heart));
        assertEquals("16", PillowFragmentTest.text(report, R.id.value_avg_breath));
        assertEquals("23:10", PillowFragmentTest.text(report, R.id.statrTime));
        assertEquals("07:10", PillowFragmentTest.text(report, R.id.endTime));

        // a finger swipes up over the report
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Sends nine touch events at x = 20: DOWN at y = 600, MOVE from 550 down to 250, and UP at
        // 200. This makes a 400-pixel upward swipe with 10 ms between events.
        for (int y = 600; y >= 200; y -= 50) {
            Screens.touch(report, y == 600 ? MotionEvent.ACTION_DOWN : y == 200 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, 20, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Intent week = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillowDataActivity.class.getName(), week.getComponent().getClassName());
        // Page 1 holds the newest night, which the week and score screens know as index 0.
        assertEquals(0, week.getIntExtra("index", -1));

        report.findViewById(R.id.img_clock).performClick();
        Intent score = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScoreInfoActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(0, score.getIntExtra("index", -1));
    }
}
