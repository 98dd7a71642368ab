/*
 * Tests the pillow section's pager for a user who has three nights on the local Backend. Page 0 is
 * today's PillowFragment, and each later page is a PillowFragmentHis for one night, newest first,
 * with the title following the current page. setUp starts the backend and the simulated pillow.
 * Each test opens the screen through openWithNights, which stores the controller in screen so that
 * tearDown can pause, stop and destroy it before the pillow connection and both hosts are shut
 * down. page and title are static helpers that other tests also call.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.event.GitUpTag;
import com.ralravik.host.Backend;
import com.ralravik.host.Pillow;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.pillow.fragment.PillowFragment;
import com.ralravik.pillow.fragment.PillowFragmentHis;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PillowActivityTest {

    private Backend backend;
    private ActivityController<PillowActivity> screen;
    private Pillow pillow;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        pillow = Screens.pillow();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        MyApplication.pillowHelper.disconnect();
        pillow.stop();
        backend.stop();
    }

    /** Opens 张三's pillow section and waits for today's page and his three nights. */
    private PillowActivity openWithNights() throws Exception {
        screen = Screens.openPillow("seed-token-zhangsan");
        final PillowActivity activity = screen.get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four pages means today's page plus one page per night; a lower count means the
                // nights have not arrived yet.
                return activity.mViewPager.getAdapter().getCount() == 4;
            }
        });
        return activity;
    }

    @Test
    public void showsTodayThenOnePageANightOfTheLoggedInUser() throws Exception {
        final PillowActivity activity = openWithNights();
        assertTrue(page(activity, 0) instanceof PillowFragment);
        assertTrue(page(activity, 1) instanceof PillowFragmentHis);
        assertEquals("今天", title(activity));
        activity.mViewPager.setCurrentItem(1);
        // Page 1 holds the newest night and page 3 the oldest, so the title steps back one day per
        // page.
        assertEquals("2024-03-03", title(activity));
        activity.mViewPager.setCurrentItem(3);
        assertEquals("2024-03-01", title(activity));

        activity.findViewById(R.id.iv_head).performClick();
        assertEquals(PillowAssistantActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.iv_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("使用帮助", help.getStringExtra("title"));

        // An assistant screen is opened first so the test can check that the back key finishes it
        // along with the pillow section.
        PillowAssistantActivity assistant = Robolectric.buildActivity(PillowAssistantActivity.class).setup().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing() && assistant.isFinishing());
    }

    @Test
    public void aRefreshThatIsNotAnUploadKeepsOnePageANight() throws Exception {
        final PillowActivity activity = openWithNights();
        final android.support.v4.app.Fragment night = page(activity, 1);
        EventBus.getDefault().post(new GitUpTag(0));
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the refresh has either changed the count or replaced the
                // first night's fragment; the count must then still be four, one page a night with
                // none duplicated.
                return activity.mViewPager.getAdapter().getCount() != 4 || page(activity, 1) != night;
            }
        });
        assertEquals(4, activity.mViewPager.getAdapter().getCount());
    }

    public static android.support.v4.app.Fragment page(PillowActivity activity, int i) {
        // Reads the fragment straight from the adapter, which must be a FragmentPagerAdapter; any
        // other adapter throws ClassCastException.
        return ((android.support.v4.app.FragmentPagerAdapter) activity.mViewPager.getAdapter()).getItem(i);
    }

    public static String title(PillowActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }
}
