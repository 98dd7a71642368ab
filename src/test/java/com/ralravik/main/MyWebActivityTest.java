/*
 * Checks the web page screen, opened with "title" and "url" extras, as the home page and find tab
 * open it. The screen shows the title and loads the URL, and its WebViewClient turns tapped links
 * into app screens. Goods links open the goods screen with the id taken from the link, the login
 * link opens login only while no token is stored, and tel: links open the dialer. A JavaScript
 * bridge registered as "goods" opens the same goods screen when a page calls it.
 */
package com.ralravik.main;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.login.LoginActivity;
import com.ralravik.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWebActivityTest {

    /** As the home page and the find tab open a page. */
    private static MyWebActivity open(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebActivity.class);
        // The screen reads these two extra keys; a missing title falls back to a default, as the
        // second test shows.
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return Robolectric.buildActivity(MyWebActivity.class, intent).setup().get();
    }

    @Test
    public void linksOpenGoodsLoginAndTheDialer() {
        MyWebActivity activity = open("会员日", "http://m.shop.example/activity/1398.htm");
        WebView page = (WebView) activity.findViewById(R.id.myweb_view);
        assertEquals("会员日", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://m.shop.example/activity/1398.htm", shadowOf(page).getLastLoadedUrl());
        // Links are fed to the client directly; a true return means the client handled the link
        // and the web view does not load it.
        WebViewClient client = shadowOf(page).getWebViewClient();
        ShadowActivity screen = shadowOf(activity);

        // the page's links, as the web view hands them over when tapped
        assertTrue(client.shouldOverrideUrlLoading(page, "http://m.shop.example/goods/pr-1003.htm"));
        Intent goods = screen.getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        // The goods id is the number between "pr-" and ".htm" in the link, here 1003.
        assertEquals("1003", goods.getStringExtra("goodsid"));

        assertTrue(client.shouldOverrideUrlLoading(page, "http://m.shop.example/user/toLogin.htm"));
        assertEquals(LoginActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // With a token stored, the same login link is still handled but starts no screen.
        SpUtils.put("token", "seed-token-zhangsan");
        assertTrue(client.shouldOverrideUrlLoading(page, "http://m.shop.example/user/toLogin.htm"));
        // The login screen stays closed for a user who already has a token.
        assertNull(screen.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page, "tel:4008001234"));
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction()); // the dialer, where the user confirms the call
        assertEquals("tel:4008001234", call.getDataString());
    }

    @Test
    public void thePagesOpenGoodsInfoCallOpensTheGoodsScreen() {
        // A null title exercises the screen's default title.
        MyWebActivity activity = open(null, "http://m.shop.example/adm/index_h5.htm");
        assertEquals("商城", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The bridge object registered under the name "goods", the name a page's script uses to
        // call it.
        BaseWebAppInterface goodsBridge = (BaseWebAppInterface)
                shadowOf((WebView) activity.findViewById(R.id.myweb_view)).getJavascriptInterface("goods");
        goodsBridge.openGoodsInfo("1006"); // the page's goods.openGoodsInfo('1006')
        Intent goods = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals("1006", goods.getStringExtra("goodsid"));
    }
}
