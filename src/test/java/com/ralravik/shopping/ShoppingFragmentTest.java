/*
 * Drives the shopping tab of MainActivity under Robolectric against a Backend that is started
 * before and stopped after each test, checking what the tab renders and which activity each tap
 * starts. Each test clicks the shopping radio button and drains the main looper. It then finds the
 * fragment's view through tab and reads widgets by id through text. Every tap is checked through
 * next, which takes the application's next started intent and asserts its target class, so taps
 * and next calls must stay paired and in order.
 */
package com.ralravik.shopping;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.home.NewHomeFragmentTest;
import com.ralravik.home.SearchActivity;
import com.ralravik.host.Backend;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.Shopping;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShoppingFragmentTest {

    /**
     * Recreated in setUp for every test and stopped in tearDown.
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
    public void shoppingShowsTheWalkedPageAndItsGridOpensTheSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_shopping).performClick();
        // Runs whatever the click posted to the main looper before tab looks for the
        // ShoppingFragment; otherwise tab may find none and throw.
        shadowOf(Looper.getMainLooper()).idle();
        final View tab = tab(main);
        // Waits on the sixth goods name so the assertions below read filled views, not the
        // layout's initial text.
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(tab, R.id.tv_goodsname6).equals("纯棉枕套");
            }
        });
        assertEquals("¥159.00", text(tab, R.id.tv_goodsprice1));
        // The banner's first child is cast to a ViewPager, and its adapter's count gives the
        // number of banner pages shown.
        assertEquals(2, ((ViewPager) ((Banner) tab.findViewById(R.id.banner)).getChildAt(0)).getAdapter().getCount());
        GridView grid = (GridView) tab.findViewById(R.id.gv_function);
        assertEquals(4, grid.getCount());
        assertEquals("床品", text(grid.getChildAt(1), R.id.tv_name));
        ViewGroup groups = (ViewGroup) tab.findViewById(R.id.ll_root);
        assertEquals(1, groups.getChildCount()); // walked_004: a header image and four goods
        // The single group's goods cells are looked up inside that group's own view, not across
        // the whole tab.
        ViewGroup cells = (ViewGroup) groups.getChildAt(0).findViewById(R.id.ll_goods_root);
        assertEquals(4, cells.getChildCount());
        assertEquals("荞麦枕", text(cells.getChildAt(3), R.id.tv_goodsname));

        // Each tap below is followed by one next call that consumes exactly one started intent; an
        // extra or missing start shifts every later check.
        cells.getChildAt(3).findViewById(R.id.ivgoods).performClick();
        assertEquals("1004", next(GoodsDetailActivity.class).getStringExtra("goodsid"));
        groups.getChildAt(0).findViewById(R.id.iv).performClick();
        assertEquals("精选好枕", next(MyWebActivity.class).getStringExtra("title"));
        tab.findViewById(R.id.ivgoods3).performClick();
        assertEquals("1003", next(GoodsDetailActivity.class).getStringExtra("goodsid"));

        // Position 1 and id 1 target the second grid cell, the one whose label was checked above.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent search = next(SearchActivity.class);
        assertEquals("category=bedding", search.getStringExtra("searchkey"));
        // The unchecked cast is needed because getSerializableExtra returns a plain Serializable.
        assertEquals(4, ((List<Shopping.DataEntity>) search.getSerializableExtra("shopping")).size());
    }

    @Test
    public void aRefreshWithFewerNewGoodsHidesTheSlotLeftOver() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_shopping).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View tab = tab(main);
        awaitText(tab, R.id.tv_goodsname1, "记忆棉护颈枕");
        // Removing this entry leaves fewer new goods than the six slots the tab shows, which is
        // the case the refresh must handle.
        backend.takeOff("walked", "walked_003"); // five new goods left
        View refresh = tab.findViewById(R.id.rl_modulename_refresh);
        // Uses the drag helper from NewHomeFragmentTest, with a start of 10 and an end 10 short of
        // the refresh layout's height, to pull it down.
        NewHomeFragmentTest.drag(refresh, 10, refresh.getHeight() - 10);
        // Waiting for the first name to change to the new data shows the refresh has landed before
        // slot visibility is read.
        awaitText(tab, R.id.tv_goodsname1, "乳胶枕");
        assertEquals("纯棉枕套", text(tab, R.id.tv_goodsname5));
        assertTrue(tab.findViewById(R.id.ivgoods5).isShown());
        assertFalse(tab.findViewById(R.id.ivgoods6).isShown()); // its old goods is no longer there to tap
    }

    private static void awaitText(final View in, final int id, final String text) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(in, id).equals(text);
            }
        });
    }

    /**
     * Package-visible so that other tests can reach the tab view. It scans the support fragment
     * manager for a ShoppingFragment and fails the test with an AssertionError if none is
     * attached.
     */
    static View tab(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShoppingFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no shopping tab");
    }

    /**
     * The cast means an id naming a widget other than a TextView throws ClassCastException, and an
     * id not found under the view gives a NullPointerException.
     */
    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /**
     * When nothing was started, the comparison is made against null, so the failure names the
     * expected class instead of throwing a NullPointerException. The intent is returned so callers
     * can check its extras.
     */
    private static Intent next(Class<?> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
