/*
 * Opens the goods detail screen with a "goodsid" extra against a local Backend started and stopped
 * per test, and waits until the goods name is filled. Tests check the shown fields, the two web
 * pages reached by moving the vertical pager, and the return-policy link. They also check
 * favourite toggling, which needs a logged-in token, and the spec dialog, which changes the shown
 * goods and adds to the cart. assertCalls checks the backend's call log: the first two entries are
 * the two page loads in either order, and later calls follow in strict order.
 */
package com.ralravik.goods.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.host.Backend;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.utils.SpUtils;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailActivityTest {

    private Backend backend;

    @Before
    public void setUp() {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** As the home, search and cart screens open it. */
    private static GoodsDetailActivity open(String goodsId) throws Exception {
        // An explicit component intent whose only extra is the goods id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class);
        intent.putExtra("goodsid", goodsId);
        final GoodsDetailActivity activity = Robolectric.buildActivity(GoodsDetailActivity.class, intent).setup().get();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The name stays empty until goodsinfo has answered.
                return text(activity, R.id.goods_name).length() > 0;
            }
        });
        return activity;
    }

    @Test
    public void showsTheGoodsItsWebPagesAndTheReturnPolicy() throws Exception {
        final GoodsDetailActivity activity = open("1001");
        assertEquals("记忆棉护颈枕", text(activity, R.id.goods_name));
        assertEquals("¥159.00", text(activity, R.id.goods_price1));
        assertEquals("¥299.00", text(activity, R.id.goods_price2));
        // Worked: the expected LeBi, 159, equals the ¥159.00 price.
        assertEquals("预计可得乐币:159", text(activity, R.id.goods_lebi));
        assertEquals("近期销售:356", text(activity, R.id.goods_sell));
        Banner banner = (Banner) activity.findViewById(R.id.banner);
        // The banner's first child is its pager, and one page means a single image.
        assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());

        ((VerticalViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        final WebView desc = (WebView) activity.findViewById(R.id.webView1);
        final WebView params = (WebView) activity.findViewById(R.id.webView2);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both views must have loaded data, since the two requests finish independently.
                return shadowOf(desc).getLastLoadDataWithBaseURL() != null && shadowOf(params).getLastLoadDataWithBaseURL() != null;
            }
        });
        assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("goods1001.png"));
        assertTrue(shadowOf(params).getLastLoadDataWithBaseURL().data.contains("<td>颜色</td><td>白色</td>"));

        activity.findViewById(R.id.iv_tk).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.shop.example/activity/1398.htm", web.getStringExtra("url"));
        assertEquals("退换货政策", web.getStringExtra("title"));
        // Without arguments, only the two page loads may appear in the call log.
        assertCalls();
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() throws Exception {
        SpUtils.put("token", "seed-token-zhangsan");
        GoodsDetailActivity activity = open("1001");
        final ImageView heart = (ImageView) activity.findViewById(R.id.btn_collection);
        // The outline heart resource shows that the goods is not yet a favourite.
        assertEquals(R.mipmap.goodsdetail_collection_move, shadowOf(heart.getDrawable()).getCreatedFromResId());

        heart.performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.mipmap.goodsdetail_collection;
            }
        });
        assertEquals("收藏成功", Screens.toast());
        // The newly added 1001 follows the 1002 the user already had.
        assertEquals(Arrays.asList("1002", "1001"), backend.favoriteGoods("13800138000"));

        heart.performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.mipmap.goodsdetail_collection_move;
            }
        });
        assertEquals("已取消收藏", Screens.toast());
        assertEquals(Collections.singletonList("1002"), backend.favoriteGoods("13800138000"));
        // Adding and then removing make exactly two calls after the page loads.
        assertCalls("favoriteadd", "cancelfavorite");
    }

    @Test
    public void aGuestTappingTheHeartIsAskedToLogIn() throws Exception {
        // This test stores no token before opening the screen.
        GoodsDetailActivity activity = open("1001");
        activity.findViewById(R.id.btn_collection).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The tap reaches no backend call; it only starts LoginActivity.
        assertCalls();
    }

    @Test
    public void pickingASizeShowsThatGoodsAndAddsItToTheCart() throws Exception {
        SpUtils.put("token", "seed-token-zhangsan");
        final GoodsDetailActivity activity = open("1001");
        activity.findViewById(R.id.btn_addToCart).performClick();
        final Dialog spec = ShadowDialog.getLatestDialog();
        assertTrue(spec.isShowing());
        RadioGroup colors = (RadioGroup) spec.findViewById(R.id.rg_color);
        RadioGroup sizes = (RadioGroup) spec.findViewById(R.id.rg_size);
        // Colours and sizes are read from the radio buttons that the dialog builds.
        assertEquals(Arrays.asList("白色", "灰色"), Arrays.asList(label(colors, 0), label(colors, 1)));
        assertEquals(Arrays.asList("标准", "加高"), Arrays.asList(label(sizes, 0), label(sizes, 1)));

        // Choosing the size fetches goods 1008, whose price replaces the page's and the dialog's.
        sizes.getChildAt(1).performClick(); // 加高: goods 1008
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.goods_price1).equals("¥219.00");
            }
        });
        assertEquals("¥219.00", ((TextView) spec.findViewById(R.id.tv_price)).getText().toString());
        // One tap on plus gives 2, so the count starts at 1.
        spec.findViewById(R.id.btn_plus).performClick();
        assertEquals("2", ((TextView) spec.findViewById(R.id.tv_count)).getText().toString());

        spec.findViewById(R.id.btn_sure).performClick();
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "加入购物车成功".equals(Screens.toast());
            }
        });
        assertFalse(spec.isShowing());
        // 1008 is added as its own line with quantity 2, beside the lines already in the cart.
        assertEquals(Arrays.asList("1001×1", "1006×2", "1008×2"), backend.cartOf("13800138000"));
        // The size change costs one more goodsinfo call before addcart.
        assertCalls("goodsinfo", "addcart");
    }

    private static String text(GoodsDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String label(RadioGroup group, int i) {
        return ((TextView) group.getChildAt(i)).getText().toString();
    }

    /** The two pages load at once, so their requests may arrive in either order; the rest follow in order. */
    private void assertCalls(String... then) {
        List<String> calls = backend.calls();
        assertEquals(new HashSet<String>(Arrays.asList("goodsinfo", "goodsinfoh5")), new HashSet<String>(calls.subList(0, 2)));
        assertEquals(Arrays.asList(then), calls.subList(2, calls.size()));
    }
}
