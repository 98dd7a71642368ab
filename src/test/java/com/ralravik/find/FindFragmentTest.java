/*
 * Checks the find tab. It loads its entries from the backend replacement into rows and opens a web
 * entry in MyWebActivity with that entry's title and URL. Its smart pillow entry asks a guest to
 * log in and opens PillowActivity only once member info is stored. next takes activities started
 * through the application from its shadow and removes each one it returns, so every tap is checked
 * on its own.
 */
package com.ralravik.find;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.pillow.activity.PillowActivity;
import com.ralravik.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void findShowsItsImagesAndOpensTheWebPageOrThePillowOnceLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_find).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final LinearLayout rows = (LinearLayout) main.findViewById(R.id.ll_root);
        // Rows are added only when the backend's answer arrives, so the wait lasts until the first
        // row exists.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        assertEquals(2, rows.getChildCount()); // 计步 (app:jibu) is left out

        // Row 1 is a web entry; its tap passes the page title and URL as extras.
        image(rows, 1).performClick();
        Intent web = next();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("睡眠小知识", web.getStringExtra("title"));
        assertEquals("http://m.shop.example/activity/1229.htm", web.getStringExtra("url"));

        // Row 0 is the pillow entry, and its first tap is made with no token stored.
        image(rows, 0).performClick(); // the smart pillow: a guest logs in first
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        SpUtils.put("token", "seed-token-zhangsan");
        image(rows, 0).performClick(); // no member info yet: nothing opens
        // A null intent means the tap started no activity.
        assertNull(next());
        // This small member info, with code 200, is enough for the pillow entry to open
        // PillowActivity.
        SpUtils.put("memberInfo", "{\"code\":\"200\"}");
        image(rows, 0).performClick();
        assertEquals(PillowActivity.class.getName(), next().getComponent().getClassName());
    }

    private static View image(LinearLayout rows, int i) {
        // Each row's tappable part is its image view, not the row itself.
        return rows.getChildAt(i).findViewById(R.id.iv_image);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
