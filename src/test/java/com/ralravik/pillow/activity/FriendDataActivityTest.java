/*
 * Test of a friend's sleep reports. It reuses PillowAssistantActivityTest to open the assistant
 * and tap 张三, then builds FriendDataActivity from the intent that tap produced. The backend holds
 * three nights for him, shown one per ViewPager page with the newest first, and the title follows
 * the current page's date. A page fills only once it is shown, so page() returns "" for a page
 * whose fragment has no view yet.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendDataActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
        // Stores the token shared with PillowAssistantActivityTest before any screen is built.
        SpUtils.put("token", PillowAssistantActivityTest.TOKEN);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsOneReportPageANight() throws Exception {
        Intent intent = PillowAssistantActivityTest.tap(PillowAssistantActivityTest.open(2).get(), "张三");
        final FriendDataActivity activity = Robolectric.buildActivity(FriendDataActivity.class, intent).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page count and the first report arrive separately, so the test waits for
                // both.
                return activity.mViewPager.getAdapter().getCount() == 3 && page(activity, 0, R.id.tv_score).length() > 0;
            }
        });
        assertEquals("张三", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("2024-03-03", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // the newest night: 23:10 in bed, asleep 15 min later for 7 h, 480 records of a minute
        assertEquals("85", page(activity, 0, R.id.tv_score));
        assertEquals("神清气爽", page(activity, 0, R.id.tv_score_level));
        // Asleep at 23:10 + 15 min = 23:25 and awake 7 h later at 06:25, so H is 7 and M is 0. The
        // 480 one-minute records from 23:10 end at 07:10.
        assertEquals("7", page(activity, 0, R.id.tv_sleepTime_H));
        assertEquals("0", page(activity, 0, R.id.tv_sleepTime_M));
        assertEquals("23:25", page(activity, 0, R.id.tv_report_fallSleep_time));
        assertEquals("06:25", page(activity, 0, R.id.tv_report_wakeUp_time));
        assertEquals("62", page(activity, 0, R.id.value_avg_heart));
        assertEquals("16", page(activity, 0, R.id.value_avg_breath));
        assertEquals("15", page(activity, 0, R.id.minute));
        assertEquals("23:10", page(activity, 0, R.id.statrTime));
        assertEquals("07:10", page(activity, 0, R.id.endTime));
        assertEquals("", page(activity, 1, R.id.tv_score)); // not shown yet: loaded when visible

        // Making page 1 current loads its report, and the title switches to the previous night's
        // date.
        activity.mViewPager.setCurrentItem(1);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(activity, 1, R.id.tv_score).length() > 0;
            }
        });
        assertEquals("2024-03-02", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("72", page(activity, 1, R.id.tv_score));
        assertEquals("活力四射", page(activity, 1, R.id.tv_score_level));

        // Relies on getItem returning the fragment already shown for that position; a freshly made
        // fragment would have no view.
        View report = ((android.support.v4.app.FragmentPagerAdapter) activity.mViewPager.getAdapter()).getItem(1).getView();
        report.findViewById(R.id.down_arrow).performClick();
        // The down arrow opens PillowDataActivity with the whole FriendData, all three nights,
        // under "friendData".
        Intent week = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillowDataActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(3, ((FriendData) week.getSerializableExtra("friendData")).data.sleepInfos.size());
        report.findViewById(R.id.img_clock).performClick();
        // The clock opens ScoreInfoActivity with "index" set to the current page, here 1.
        Intent score = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScoreInfoActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(1, score.getIntExtra("index", -1));
    }

    private static String page(FriendDataActivity activity, int page, int id) {
        View view = ((android.support.v4.app.FragmentPagerAdapter) activity.mViewPager.getAdapter()).getItem(page).getView();
        // A page whose fragment has no view yet reads as "", which is how unshown pages are
        // detected.
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }
}
