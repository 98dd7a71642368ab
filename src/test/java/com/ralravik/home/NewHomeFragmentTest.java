/*
 * Robolectric tests of MainActivity's home, find and shopping tabs against a local Backend. They
 * cover the index page's goods, banners, headline, ads, web view and pull-to-refresh; the
 * unread-message dot on each tab; swiping the new-goods strip past its end; and the header buttons
 * for guests and logged-in users. Activities the app starts are not run; next takes the
 * application's next started intent and checks its class. tab finds a tab's fragment view. next,
 * tab and drag are static so SearchActivityTest reuses them.
 */
package com.ralravik.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.find.FindFragment;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.shopping.ShoppingFragment;
import com.ralravik.utils.SpUtils;
import com.ralravik.view.ScrollViewCustom;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewHomeFragmentTest {

    private Backend backend;

    @Before
    public void setUp() {
        // No token is stored here, so the user is a guest unless a test puts one.
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void homeShowsTheIndexPageRefreshesAndOpensWhatIsTapped() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView name6 = (TextView) main.findViewById(R.id.tv_goodsname6);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sixth goods slot is filled last in the checks below, so its expected name
                // marks the index page as shown.
                return name6.getText().toString().equals("纯棉枕套");
            }
        });
        assertEquals("¥159.00", text(main, R.id.tv_goodsprice1)); // activity price before sale price
        assertEquals("¥299.00", text(main, R.id.tv_goodsprice2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_toutiao).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_threead).getVisibility());
        assertEquals("https://m.shop.example/adm/index_h5.htm",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        // The Banner's first child is its ViewPager; two pages means both banners were bound.
        ViewPager pager = (ViewPager) ((Banner) main.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());

        pager.getChildAt(0).performClick(); // banner 1: a goods link
        // Each next call takes one started intent, so every tap below is checked against exactly
        // the activity it started.
        assertEquals("1003", next(GoodsDetailActivity.class).getStringExtra("goodsid"));
        pager.getChildAt(1).performClick(); // banner 2: a web page
        Intent web = next(MyWebActivity.class);
        assertEquals("会员日", web.getStringExtra("title"));
        assertEquals("http://m.shop.example/activity/1398.htm", web.getStringExtra("url"));
        main.findViewById(R.id.text_switcher).performClick(); // the headline shown
        assertEquals("1003", next(GoodsDetailActivity.class).getStringExtra("goodsid"));
        main.findViewById(R.id.iv3).performClick();
        assertEquals("1006", next(GoodsDetailActivity.class).getStringExtra("goodsid"));
        main.findViewById(R.id.ivgoods4).performClick();
        assertEquals("1004", next(GoodsDetailActivity.class).getStringExtra("goodsid"));

        View refresh = main.findViewById(R.id.rl_modulename_refresh);
        // Dragging from 10 px to near the bottom is a pull-down; the refresh asks for the index
        // again, bringing the "shopping" count from 1 to 2.
        drag(refresh, 10, refresh.getHeight() - 10); // pull down
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(backend.calls(), "shopping") == 2;
            }
        });
    }

    @Test
    public void unreadMessagesShowTheDotOnTheTabsUntilTheMessagesOpen() throws Exception {
        // Stored before MainActivity is built, so the message-count request is made while the home
        // tab loads.
        SpUtils.put("token", "seed-token-zhangsan");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.message_dian).getVisibility() == View.VISIBLE;
            }
        });
        // The unread state is also saved under "havemessage"; the request log shows it came from
        // the messagecount call.
        assertTrue(SpUtils.getBoolean(main, "havemessage", false));
        assertTrue(backend.calls().contains("messagecount"));
        // The find tab gets its own dot once it is shown.
        main.findViewById(R.id.radio_find).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot(main, FindFragment.class).getVisibility() == View.VISIBLE;
            }
        });

        // The dot and the saved flag are cleared when the messages are opened, with no wait,
        // before MessageActivity is ever built.
        tab(main, FindFragment.class).findViewById(R.id.fl_message).performClick();
        next(MessageActivity.class);
        assertEquals(View.GONE, dot(main, FindFragment.class).getVisibility());
        assertFalse(SpUtils.getBoolean(main, "havemessage", true));
        // Back on the home tab its own dot goes too, once the tab is shown again.
        main.findViewById(R.id.radio_home).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dot(main, NewHomeFragment.class).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void swipingTheNewGoodsToTheRightEdgeTwiceListsThemAll() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ScrollViewCustom strip = (ScrollViewCustom) main.findViewById(R.id.scrollView);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The strip must be visible and its content wider than itself before a swipe can
                // move it.
                return strip.getVisibility() == View.VISIBLE && strip.getChildAt(0).getWidth() > strip.getWidth();
            }
        });
        for (int i = 0; i < 2; i++) { // swipe left as far as the strip goes, twice
            int x = strip.getWidth() - 10;
            Screens.touch(strip, MotionEvent.ACTION_DOWN, x, 10);
            // Moves 40 px at a time until x passes minus the content width, so each swipe is
            // longer than everything the strip holds.
            for (; x > -strip.getChildAt(0).getWidth(); x -= 40) {
                Screens.touch(strip, MotionEvent.ACTION_MOVE, x, 10);
            }
            Screens.touch(strip, MotionEvent.ACTION_UP, x, 10);
            // Three seconds of main-looper time let the scroll settle before the next swipe or
            // check.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // Only after the second swipe is NewGoodsActivity expected to have been started.
        Intent list = next(NewGoodsActivity.class);

        // The captured intent is replayed into a real NewGoodsActivity, which lists six goods.
        NewGoodsActivity goods = Robolectric.buildActivity(NewGoodsActivity.class, list).setup().get();
        ListView rows = (ListView) goods.findViewById(R.id.listview);
        assertEquals(6, rows.getCount());
        assertEquals("乳胶枕", ((TextView) rows.getChildAt(1).findViewById(R.id.goods_name)).getText().toString());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("1002", next(GoodsDetailActivity.class).getStringExtra("goodsid"));
    }

    @Test
    public void headerButtonsOfEachTabSearchOrAskGuestsToLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_find).performClick();
        // Both other tabs are shown once, then the test waits for the third "shopping" call before
        // using their header buttons.
        main.findViewById(R.id.radio_shopping).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(backend.calls(), "shopping") == 3;
            }
        });
        // For a guest, search opens SearchActivity while the message and cart buttons each start
        // LoginActivity, on every tab.
        for (Class<?> page : Arrays.asList(NewHomeFragment.class, FindFragment.class, ShoppingFragment.class)) {
            View tab = tab(main, page);
            tab.findViewById(R.id.search).performClick();
            next(SearchActivity.class);
            tab.findViewById(R.id.fl_message).performClick();
            next(LoginActivity.class);
            tab.findViewById(R.id.cart).performClick();
            next(LoginActivity.class);
        }
        // With a token stored the same buttons open the cart and messages, with no restart, so the
        // check reads the token at click time.
        SpUtils.put("token", "seed-token-zhangsan");
        tab(main, ShoppingFragment.class).findViewById(R.id.cart).performClick();
        next(CartActivity.class);
        tab(main, NewHomeFragment.class).findViewById(R.id.fl_message).performClick();
        next(MessageActivity.class);
    }

    /** The view of the main screen's tab shown by this fragment class. */
    static View tab(MainActivity main, Class<?> cls) {
        // Returns the view of the first fragment of that class in the support fragment manager; an
        // AssertionError names the class when none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    private static View dot(MainActivity main, Class<?> cls) {
        return tab(main, cls).findViewById(R.id.message_dian);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity the app started, which must be of this class. */
    static Intent next(Class<?> cls) {
        // Each call consumes one intent; with none left the intent is null and the assertion fails
        // with an expected class against null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    public static void drag(View view, int fromY, int toY) {
        // The gesture runs down the view's vertical centre line.
        int x = view.getWidth() / 2;
        Screens.touch(view, MotionEvent.ACTION_DOWN, x, fromY);
        // Steps 20 px toward toY and stops moving once within 20 px: from 10 to 110 it moves at
        // 30, 50, 70 and 90, then lifts at 110.
        int step = toY > fromY ? 20 : -20;
        for (int y = fromY + step; Math.abs(toY - y) >= 20; y += step) {
            Screens.touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        Screens.touch(view, MotionEvent.ACTION_UP, x, toY);
    }
}
