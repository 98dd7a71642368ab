/*
 * Checks the first-run guide: the package's launch intent targets it, it pages through five items,
 * and reaching the last page or tapping the fourth page's picture finishes it and starts the
 * splash screen. The first test also shows that the guide remembers having been shown, since
 * building it a second time in the same test finishes it at once and forwards to the splash. The
 * second test finds the tappable picture by walking the view tree, not by id.
 */
package com.ralravik.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralravik.R;
import com.ralravik.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void theGuideShowsOnceAndItsLastPageOpensTheSplash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralravik");
        // The launch intent must target the guide, so the guide is the first screen a user sees.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
        // Five pages, indexed 0 to 4, so setCurrentItem(4) below moves to the last one.
        assertEquals(5, pages.getAdapter().getCount());
        assertFalse(guide.isFinishing());
        pages.setCurrentItem(4);
        // Reaching the last page finishes the guide at once, with no tap needed.
        assertTrue(guide.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // the next start goes straight on to the splash
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        // The second build sees the state left by the first run and finishes during setup.
        assertTrue(again.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFourthPageShowsItsPictureAndATapOpensTheSplash() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
        pages.setCurrentItem(3);
        // Index 3 is the fourth page; the only clickable view found under the pager is taken to be
        // its picture.
        final ImageView picture = (ImageView) clickable(pages);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picture is filled in asynchronously, so the test waits for a drawable before
                // tapping.
                return picture.getDrawable() != null;
            }
        });
        picture.performClick();
        assertTrue(guide.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    /** The one view of the shown pages that takes a tap: the picture of the fourth page. */
    private static View clickable(View view) {
        // Depth-first, parent before children: returns the first view with a click listener, or
        // null when none in the subtree has one.
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
