/*
 * Robolectric tests of the splash screen, each run against its own Backend that is started before
 * and stopped after the test, so the backend's recorded calls belong to one test only. The first
 * test waits for the ad image to be drawn and checks that the backend served "getsplashimg". It
 * then checks that back is swallowed and that the splash finishes and starts MainActivity only
 * once two seconds of main-looper time have passed. The other two tests hand the splash a push
 * payload and follow the forwarded intent into a real MainActivity to see which screen Main opens
 * next.
 */
package com.ralravik.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Fake server for one test; its calls() list shows which requests the screens made.
     */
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
    public void showsTheAdThenTheMainScreenAfterTwoSecondsIgnoringBack() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The drawable is set only after setup has returned, so the test polls until the ImageView
        // has one.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) splash.findViewById(R.id.iv_splash)).getDrawable() != null;
            }
        });
        assertTrue(backend.calls().contains("getsplashimg"));
        // A true return means the back key was consumed: the splash must neither finish nor start
        // anything yet.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moves the main looper's clock on two seconds so the splash's delayed switch to the main
        // screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushedGoodsIsOpenedThroughSplashAndMain() {
        // The goods id travels inside a Bundle under Constant.NOTIFICATIONGOODS; the splash must
        // pass the same Bundle on to MainActivity.
        Bundle goods = new Bundle();
        goods.putString("goodsid", "1003");
        Intent push = new Intent().putExtra(Constant.NOTIFICATIONGOODS, goods);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals("1003", toMain.getBundleExtra(Constant.NOTIFICATIONGOODS).getString("goodsid"));

        // Second hop: the intent the splash started is fed to a new MainActivity, which must open
        // GoodsDetailActivity with the id as a plain "goodsid" string extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent toGoods = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), toGoods.getComponent().getClassName());
        assertEquals("1003", toGoods.getStringExtra("goodsid"));
    }

    @Test
    public void aPushedLinkIsOpenedAsAWebPage() {
        // Same two hops for a link: the Bundle sits under Constant.NOTIFICATIONURL and Main must
        // start MyWebActivity with the URL as a "url" string extra.
        Bundle link = new Bundle();
        link.putString("url", "http://m.shop.example/activity/1398.htm");
        Intent push = new Intent().putExtra(Constant.NOTIFICATIONURL, link);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent toWeb = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), toWeb.getComponent().getClassName());
        assertEquals("http://m.shop.example/activity/1398.htm", toWeb.getStringExtra("url"));
    }
}
