package com.ralravik.nearbyshop;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ralravik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyShopActivityTest {

    @Test
    public void withoutAMapAppNavigationOpensTheWebRoute() {
        open().findViewById(R.id.navigation).performClick();
        // Reads the intent the click started, as recorded on the application's shadow.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // "from" is the user's longitude then latitude (121.48,31.22), and "to" is the shop's
        // (121.5078,31.2454) followed by the address extra.
        assertEquals("http://uri.amap.com/navigation?from=121.48,31.22,我的位置&to=121.5078,31.2454,"
                + "上海市浦东新区陆家嘴环路166号&mode=car&policy=1&src=mypage&coordinate=gaode&callnative=0",
                sent.getData().toString());
    }

    @Test
    public void anInstalledMapAppIsHandedTheRouteBaiduBeforeAmap() {
        install("com.autonavi.minimap");
        open().findViewById(R.id.navigation).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", sent.getPackage());
        // The amap URI carries only the shop's position, latitude first: lat=31.2454,
        // lon=121.5078.
        assertEquals("androidamap://navi?sourceApplication=LOVO家居&lat=31.2454&lon=121.5078&dev=0&style=2",
                sent.getData().toString());

        // With both packages installed, Baidu is handed the route. Its origin is the user's
        // latitude,longitude (31.22,121.48), and its destination is the shop with an empty name.
        install("com.baidu.BaiduMap");
        open().findViewById(R.id.navigation).performClick();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", sent.getPackage());
        assertEquals("bdapp://map/direction?origin=latlng:31.22,121.48|name:我的位置"
                + "&destination=latlng:31.2454,121.5078|name:&referer=com.menu|menu", sent.getData().toString());
    }

    /** The shop screen as a row of the nearby tab opens it (the user at the app's fallback location). */
    private static NearbyShopActivity open() {
        // The extra keys must match those the screen reads; these coordinates feed every expected
        // URI in this class.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyShopActivity.class);
        intent.putExtra("mLatitude", 31.22);
        intent.putExtra("mLongitude", 121.48);
        intent.putExtra("shopLatitude", 31.2454);
        intent.putExtra("shopLongitude", 121.5078);
        intent.putExtra("title", "上海陆家嘴店");
        intent.putExtra("address", "上海市浦东新区陆家嘴环路166号");
        intent.putExtra("telephone", "021-60000002");
        return Robolectric.buildActivity(NearbyShopActivity.class, intent).setup().get();
    }

    /**
     * A bare PackageInfo with only a package name is enough for the screen to see that app as
     * installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
