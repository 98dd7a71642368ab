/*
 * Robolectric tests of SearchActivity against a local Backend. They cover hot and recent word
 * chips, keyword search with paging and refresh, retries after failures, sort tabs, the filter
 * panel's chips, recreation of its three fragments, and the category strip opened from the
 * shopping grid. type fires the keyboard search action on the search box. awaitGoods waits until
 * the adapter's names equal an expected list and the first laid-out row shows the first name.
 * Pulls reuse NewHomeFragmentTest.drag on the refresh layout: up at the end loads more, down at
 * the top refreshes. The Backend's call log checks which requests each step made.
 */
package com.ralravik.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.Screens;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.home.adapter.AllIpExpandAdapter;
import com.ralravik.home.adapter.FlagshipGoodsListAdapter;
import com.ralravik.host.Backend;
import com.ralravik.model.SearchChildren;
import com.ralravik.shopping.ShoppingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Page 1 of the 6 products named 枕 (one per spec group), best sellers first. */
    private static final List<String> BY_SALES = Arrays.asList("纯棉枕套", "荞麦枕", "乳胶枕", "记忆棉护颈枕", "智能睡眠枕");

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
    public void hotWordSearchesAndTheSearchMadeIsThenARecentWord() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Five hot words come from the Backend, while the recent section starts with only its
        // header and no chips.
        awaitChips(search, R.id.hot_search, 5);
        assertEquals(0, chips(search, R.id.recent_search).getChildCount());
        assertEquals("最近搜索", text(search.findViewById(R.id.recent_search), R.id.tv_specName));

        chips(search, R.id.hot_search).getChildAt(1).performClick(); // 乳胶枕
        awaitGoods(search, Collections.singletonList("乳胶枕"));
        // Tapping a hot word also writes it into the search box.
        assertEquals("乳胶枕", ((EditText) search.findViewById(R.id.et_search)).getText().toString());

        // A second, separate SearchActivity lists the searched word as recent, so recent words
        // outlive the screen that made them; it asks only for hot words again.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        awaitChips(again, R.id.recent_search, 1);
        assertEquals("乳胶枕", ((TextView) chips(again, R.id.recent_search).getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList("hotsearch", "searchresult", "hotsearch"), backend.calls());
    }

    @Test
    public void keywordSearchPagesRefreshesTogglesAndOpensAGoods() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "枕");
        // The first results use a linear layout.
        final RecyclerView rv = awaitGoods(search, BY_SALES);
        assertTrue(rv.getLayoutManager() instanceof LinearLayoutManager);

        View refresh = search.findViewById(R.id.rl_modulename_refresh);
        // Drags up until the list reaches its end; one more drag there asks for page 2, bringing
        // the count from 5 to 6.
        while (rv.canScrollVertically(1)) {
            NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10);
        }
        NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10); // up once more: load more
        awaitCount(rv, 6);
        // Drags down to the top; one more drag there refreshes, and page 1 replaces both pages,
        // leaving 5.
        while (rv.canScrollVertically(-1)) {
            NewHomeFragmentTest.drag(refresh, 10, refresh.getHeight() - 10);
        }
        NewHomeFragmentTest.drag(refresh, 10, refresh.getHeight() - 10); // down once more: refresh
        awaitCount(rv, 5);
        // The log shows the first search, the load-more and the refresh as three searchresult
        // calls.
        assertEquals(Arrays.asList("hotsearch", "searchresult", "searchresult", "searchresult"), backend.calls());

        // The type button switches to a grid; idling lays it out before the first two names are
        // read.
        search.findViewById(R.id.iv_show_type).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(BY_SALES.subList(0, 2), names(rv).subList(0, 2));
        search.findViewById(R.id.iv_show_type).performClick();
        // Toggled back with no idle: the layout manager is swapped at once.
        assertTrue(!(rv.getLayoutManager() instanceof GridLayoutManager));

        // Idling lays out the linear rows before row 1, the second best seller, is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        rv.getChildAt(1).performClick();
        assertEquals("1004", NewHomeFragmentTest.next(GoodsDetailActivity.class).getStringExtra("goodsid"));

        // A word with no goods shows the empty view and hides both the list and the type bar.
        type(search, "床垫");
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.ll_type_root).getVisibility());
    }

    @Test
    public void afterAFailedSearchOrLoadMoreThePullsAskAgain() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Offline before the first search, so it fails and the empty view shows.
        Screens.offline(backend);
        type(search, "枕");
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE;
            }
        });
        View refresh = search.findViewById(R.id.rl_modulename_refresh);
        NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10); // up: load more, with no result yet

        // A fresh Backend; the pull-down then loads page 1.
        backend = Backend.start();
        NewHomeFragmentTest.drag(refresh, 10, refresh.getHeight() - 10); // down: refresh
        RecyclerView rv = awaitGoods(search, BY_SALES);
        while (rv.canScrollVertically(1)) {
            NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10);
        }
        // The last load-more fails after the list reached its end.
        Screens.offline(backend);
        NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10); // load more fails
        Screens.awaitLoaded();
        // The five rows stay and the list stays visible.
        assertEquals(Arrays.asList(View.VISIBLE, 5), Arrays.asList(rv.getVisibility(), rv.getAdapter().getItemCount()));

        backend = Backend.start();
        // Asking again returns page 2, so the failed page was not counted as loaded.
        NewHomeFragmentTest.drag(refresh, refresh.getHeight() - 10, 10); // the same page again
        awaitCount(rv, 6);
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    @Test
    public void sortTabsReorderTheGoods() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "枕");
        awaitGoods(search, BY_SALES);
        // The sales tab is labelled as the current sort.
        assertEquals("销量", text(search, R.id.tv_searchsales));

        search.findViewById(R.id.ll_searchprice).performClick(); // cheapest first
        // Sorting by price puts the sixth product on page 1 in place of one that was there under
        // sales.
        awaitGoods(search, Arrays.asList("荞麦枕", "纯棉枕套", "记忆棉护颈枕", "乳胶枕", "蚕丝枕"));
        // The price tab's text turns opaque black (0xff000000) once it is the active sort.
        assertEquals(0xff000000, ((TextView) search.findViewById(R.id.tv_searchprice)).getCurrentTextColor());
        search.findViewById(R.id.ll_searchsales).performClick();
        awaitGoods(search, BY_SALES);
    }

    @Test
    public void filterChipsNarrowResetClearsAndConfirmShowsTheResult() throws Exception {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, "枕");
        awaitGoods(search, BY_SALES);

        // The filter panel opens; idling lays out its chip grids.
        search.findViewById(R.id.ll_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each tap returns every selected chip across all groups, so picks add up.
        assertEquals(Arrays.asList("枕头"), tapChip(search, "枕头"));
        assertEquals(Arrays.asList("枕头", "灰色"), tapChip(search, "灰色"));
        // Confirm applies both picks, narrowing the results to one product.
        search.findViewById(R.id.confirm).performClick();
        awaitGoods(search, Collections.singletonList("记忆棉护颈枕"));

        search.findViewById(R.id.ll_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset leaves only the "所有" chip selected.
        assertEquals(Arrays.asList("所有"), tapChip(search, null)); // 重置
        search.findViewById(R.id.confirm).performClick();
        awaitGoods(search, BY_SALES); // the key word stays, the filters are gone

        type(search, "荞麦"); // another search: the panel shown again draws its result, nothing picked
        awaitGoods(search, Collections.singletonList("荞麦枕"));
        search.findViewById(R.id.ll_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Second to last group of the panel adapter holds the colour chips; after the new search
        // it lists only the one colour of its single result.
        AllIpExpandAdapter chips = (AllIpExpandAdapter) ((ExpandableListView) search.findViewById(R.id.elv_ip))
                .getExpandableListAdapter();
        List<SearchChildren> colors = chips.getGroup(chips.getGroupCount() - 2).childrenList;
        assertEquals(Arrays.asList(1, "米色"), Arrays.<Object>asList(colors.size(), colors.get(0).field_text));
        search.findViewById(R.id.confirm).performClick();
        // Confirming with nothing picked keeps the key word and sends an empty condition.
        assertEquals(Arrays.asList("荞麦", ""), Arrays.asList(search.key, search.condition));
        awaitGoods(search, Collections.singletonList("荞麦枕"));
    }

    @Test
    public void aRecreatedSearchKeepsOneOfEachScreenAndSearchesAgain() throws Exception {
        // The controller is kept so recreate can be called on it.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        type(screen.get(), "枕");
        awaitGoods(screen.get(), BY_SALES);
        screen.get().findViewById(R.id.ll_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.recreate(); // e.g. the screen is turned: the fragment manager restores the three screens
        shadowOf(Looper.getMainLooper()).idle();
        // Records every fragment present, marking the visible ones; the expected list allows
        // exactly one of each of the three screens, with only the search screen showing.
        List<String> shown = new ArrayList<String>();
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            shown.add(f.getClass().getSimpleName() + (f.isHidden() ? "" : " shown"));
        }
        assertEquals(Arrays.asList("SearchFragment shown", "SearchResultFragment", "FilterFragment"), shown);
        // Searching still works on the recreated screen.
        type(screen.get(), "荞麦");
        awaitGoods(screen.get(), Collections.singletonList("荞麦枕"));
    }

    @Test
    public void theShoppingGridOpensTheResultsWithACategoryStrip() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_shopping).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) NewHomeFragmentTest.tab(main, ShoppingFragment.class).findViewById(R.id.gv_function);
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid of the shopping tab must lay out its four entries before one can be
                // clicked.
                return grid.getChildCount() == 4;
            }
        });
        grid.performItemClick(grid.getChildAt(1), 1, 1); // 床品
        // The intent from the grid is replayed into a new SearchActivity, whose first results hold
        // a single product.
        Intent intent = NewHomeFragmentTest.next(SearchActivity.class);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        awaitGoods(search, Collections.singletonList("纯棉枕套"));
        LinearLayout strip = (LinearLayout) search.findViewById(R.id.ll_text_root);
        List<String> tabs = new ArrayList<String>();
        // Collects the category strip's labels in order.
        for (int i = 0; i < strip.getChildCount(); i++) {
            tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("全部", "枕头", "床品", "智能", "特价"), tabs);
        strip.getChildAt(1).performClick();
        awaitGoods(search, Arrays.asList("荞麦枕", "乳胶枕", "记忆棉护颈枕", "蚕丝枕"));
        strip.getChildAt(4).performClick(); // 特价: goods with an activity price
        awaitGoods(search, Collections.singletonList("记忆棉护颈枕"));
        strip.getChildAt(0).performClick();
        awaitGoods(search, BY_SALES);
    }

    private static void type(SearchActivity search, String word) {
        EditText et = (EditText) search.findViewById(R.id.et_search);
        et.setText(word);
        et.requestFocus();
        // Setting focus keeps the shadow's current focus in step with the EditText that fires the
        // action.
        shadowOf(search).setCurrentFocus(et); // Robolectric's activity doesn't track the focus itself
        // Fires the keyboard's search action, as if the search key were pressed.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RadioGroup chips(SearchActivity search, int section) {
        return (RadioGroup) search.findViewById(section).findViewById(R.id.rg_specValues);
    }

    private static void awaitChips(final SearchActivity search, final int section, final int count) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each section's chip RadioGroup may not exist yet, so the null check comes before
                // counting its chips.
                return search.findViewById(section).findViewById(R.id.rg_specValues) != null
                        && chips(search, section).getChildCount() == count;
            }
        });
    }

    /** Waits until the results hold just these goods, the first row showing the first; returns the list. */
    private static RecyclerView awaitGoods(final SearchActivity search, final List<String> first) throws Exception {
        // One-slot array, since the anonymous Callable can only capture effectively final locals
        // but must hand the list back.
        final RecyclerView[] rv = new RecyclerView[1];
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rv[0] = (RecyclerView) search.findViewById(R.id.rv_goods);
                if (rv[0] == null || rv[0].getVisibility() != View.VISIBLE || rv[0].getChildCount() == 0) {
                    return false;
                }
                FlagshipGoodsListAdapter goods = (FlagshipGoodsListAdapter) rv[0].getAdapter();
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < goods.getItemCount(); i++) {
                    names.add(goods.getItem(i).goods_name);
                }
                // Comparing the first laid-out row as well waits for the rows to be rebound, not
                // just for the adapter's data.
                return names.equals(first) && names(rv[0]).get(0).equals(first.get(0));
            }
        });
        return rv[0];
    }

    private static void awaitCount(final RecyclerView rv, final int count) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == count;
            }
        });
    }

    /**
     * Reads only laid-out rows; list rows use goods_name and grid rows good_title.
     */
    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.goods_name);
            names.add((name != null ? name : (TextView) row.findViewById(R.id.good_title)).getText().toString());
        }
        return names;
    }

    /** Taps the filter chip with this text (null: 重置), waits for the panel's redraw and returns the chips now selected. */
    private static List<String> tapChip(SearchActivity search, String text) throws Exception {
        ExpandableListView panel = (ExpandableListView) search.findViewById(R.id.elv_ip);
        final AllIpExpandAdapter chips = (AllIpExpandAdapter) panel.getExpandableListAdapter();
        // Group 0's object is kept so the wait below ends only when the adapter holds a different
        // group object, i.e. the panel was given new data.
        final Object before = chips.getGroup(0);
        if (text == null) {
            search.findViewById(R.id.clearing).performClick();
        }
        // Scans the laid-out groups' grids for the chip; after a click, text becomes null and the
        // loop ends.
        for (int tries = 0; text != null; tries++) {
            GridView grid = null;
            for (int i = 0; i < panel.getChildCount(); i++) {
                grid = (GridView) panel.getChildAt(i).findViewById(R.id.gv_ips);
                for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
                    if (text(grid.getChildAt(j), R.id.tv_ip_name).equals(text)) {
                        grid.performItemClick(grid.getChildAt(j), j, j);
                        text = null;
                        break;
                    }
                }
            }
            // Up to 20 scrolls of 100 px, with 21 scans in all; if the chip is still not found, an
            // AssertionError names it.
            if (text != null && tries < 20) {
                panel.scrollListBy(100);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (text != null) {
                throw new AssertionError("no chip " + text);
            }
        }
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chips.getGroup(0) != before;
            }
        });
        // Collects the selected chips in group order.
        List<String> selected = new ArrayList<String>();
        for (int g = 0; g < chips.getGroupCount(); g++) {
            for (SearchChildren chip : chips.getGroup(g).childrenList) {
                if (chip.selected) {
                    selected.add(chip.field_text);
                }
            }
        }
        return selected;
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(SearchActivity search, int id) {
        // The window's decor view spans every fragment of the screen, so ids from any of them are
        // found.
        return text(search.getWindow().getDecorView(), id);
    }
}
