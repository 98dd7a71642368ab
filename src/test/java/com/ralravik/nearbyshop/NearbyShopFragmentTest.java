/*
 * Tests of the nearby-shops tab inside MainActivity, run against the fake Backend. A location fix
 * is supplied through the "baidu.location.lat" and "baidu.location.lng" system properties, and
 * tearDown clears them so a later test runs with no fix. openNearbyTab taps the tab, lets the
 * fragment show, and stores the fragment's view in the tab field; map() reads that field, so it
 * works only after the view has been found. The tests cover the rows and markers around a fix, the
 * fallback search and toast when there is no fix, a marker's info window and the hop from a row to
 * the shop screen, and that leaving before the first fix shows no toast.
 */
package com.ralravik.nearbyshop;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MapView;
import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyShopFragmentTest {

    private Backend backend;
    /**
     * Root view of the NearbyShopFragment, set by openNearbyTab or by the polling loop in the
     * leaving test; null until then.
     */
    private View tab;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        // System properties outlive the test, so they must be cleared or the next test would still
        // see a fix.
        System.clearProperty("baidu.location.lat");
        System.clearProperty("baidu.location.lng");
        backend.stop();
    }

    @Test
    public void theNearbyTabListsAndMarksTheShopsAroundTheLocationNearestFirst() throws Exception {
        // Set before the tab opens so the tab's first fix already carries these coordinates.
        System.setProperty("baidu.location.lat", "30.27");
        System.setProperty("baidu.location.lng", "120.16");
        final ViewGroup list = openNearbyTab();
        // Rows are added only after the backend answers, so the test waits for the first one.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // within 100 km of Hangzhou: its two shops only, nearest first
        assertEquals(2, list.getChildCount());
        assertRow(list, 0, "1", "杭州西湖店", "1.2km");
        assertRow(list, 1, "2", "杭州武林店", "1.5km");
        BaiduMap map = map();
        // One marker per listed shop. The first marker's position is checked exactly, and the map
        // is centred on the fix itself, not on a shop.
        assertEquals(2, map.getOverlays().size());
        Marker first = (Marker) map.getOverlays().get(0);
        assertEquals(30.2598, first.getPosition().latitude, 1e-9);
        assertEquals(120.1652, first.getPosition().longitude, 1e-9);
        assertEquals(30.27, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(120.16, map.getMapStatus().target.longitude, 1e-9);
    }

    @Test
    public void withoutALocationTheFallbackIsSearchedAndTheUserIsTold() throws Exception {
        final ViewGroup list = openNearbyTab();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // With no fix, the tab toasts this message and searches from the fallback 31.22,121.48,
        // where it also centres the map. The Suzhou shop at 81.5 km is still listed.
        assertEquals("获取位置权限失败，请手动开启", Screens.toast());
        assertEquals(4, list.getChildCount());
        assertRow(list, 0, "1", "上海人民广场店", "1.8km");
        assertRow(list, 1, "2", "上海陆家嘴店", "3.9km");
        assertRow(list, 2, "3", "上海徐家汇店", "4.5km");
        assertRow(list, 3, "4", "苏州观前街店", "81.5km");
        assertEquals(31.22, map().getMapStatus().target.latitude, 1e-9);
        assertEquals(121.48, map().getMapStatus().target.longitude, 1e-9);
    }

    @Test
    public void aShopsMarkerShowsItsNameAndItsRowOpensItOnTheMap() throws Exception {
        final ViewGroup list = openNearbyTab();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        BaiduMap map = map();
        // Tapping the second marker shows an info window whose view is a TextView holding the name
        // of the second row's shop.
        map.tapMarker((Marker) map.getOverlays().get(1));
        assertEquals("上海陆家嘴店", ((TextView) map.getInfoWindow().getBitmapDescriptor().getView()).getText().toString());

        // The row's click starts NearbyShopActivity. Building that screen from the same intent
        // shows the address and phone with their labels, and draws two markers: the user first,
        // then the shop.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NearbyShopActivity.class.getName(), intent.getComponent().getClassName());
        NearbyShopActivity shop = Robolectric.buildActivity(NearbyShopActivity.class, intent).setup().get();
        assertEquals("上海陆家嘴店", text(shop, R.id.shopname));
        assertEquals("地址:上海市浦东新区陆家嘴环路166号", text(shop, R.id.shopaddress));
        assertEquals("电话:021-60000002", text(shop, R.id.shopphone));
        BaiduMap shopMap = ((MapView) shop.findViewById(R.id.bmapView)).getMap();
        assertEquals(2, shopMap.getOverlays().size());
        Marker me = (Marker) shopMap.getOverlays().get(0);
        Marker there = (Marker) shopMap.getOverlays().get(1);
        assertEquals(31.22, me.getPosition().latitude, 1e-9);
        assertEquals(121.48, me.getPosition().longitude, 1e-9);
        assertEquals(31.2454, there.getPosition().latitude, 1e-9);
        assertEquals(121.5078, there.getPosition().longitude, 1e-9);
    }

    @Test
    public void leavingBeforeTheFirstFixEndsTheLocating() throws Exception {
        // Kept as a controller so the test can later drive the screen through pause, stop and
        // destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        main.get().findViewById(R.id.nearby_shop).performClick();
        while (tab == null) { // the tab is shown, its first fix not yet reported
            // Runs one task at a time rather than idle(), so the loop stops as soon as the
            // fragment's view exists and any later queued work is left waiting.
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
                tab = f instanceof NearbyShopFragment ? f.getView() : tab;
            }
        }
        main.pause().stop().destroy(); // the user leaves
        // Three seconds of looper time let any queued location work run; a null toast means
        // nothing was reported after the screen was destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(Screens.toast());
    }

    /** Starts the main screen as the splash screen does and taps the nearby tab; returns the shop list. */
    private ViewGroup openNearbyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.findViewById(R.id.nearby_shop).performClick();
        // Runs the pending fragment transaction so the fragment and its view exist before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NearbyShopFragment) {
                tab = f.getView();
            }
        }
        // ll_root is the container whose children are the shop rows, in list order.
        return (ViewGroup) tab.findViewById(R.id.ll_root);
    }

    private BaiduMap map() {
        return ((MapView) tab.findViewById(R.id.bmapView)).getMap();
    }

    /**
     * Row i holds its 1-based number, the shop name and the distance text, e.g. "1", "杭州西湖店",
     * "1.2km".
     */
    private static void assertRow(ViewGroup list, int i, String number, String title, String distance) {
        assertEquals(number, ((TextView) list.getChildAt(i).findViewById(R.id.tv_number)).getText().toString());
        assertEquals(title, ((TextView) list.getChildAt(i).findViewById(R.id.tv_address)).getText().toString());
        assertEquals(distance, ((TextView) list.getChildAt(i).findViewById(R.id.tv_distance)).getText().toString());
    }

    private static String text(NearbyShopActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
