/*
 * Hosts three fragments in one container, the search entry, the results and the filter, and shows
 * one at a time by hiding all of them and then showing or adding the chosen one. Each fragment is
 * created on first use, tagged with its class name and reused afterwards. search and showFilter
 * store key, condition and searchResult in public fields before switching. Started with a
 * "shopping" extra, the activity goes straight to the results; otherwise it opens on the search
 * entry. The view-type icon flips showType between the list and grid styles.
 */
package com.ralravik.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.home.adapter.FlagshipGoodsListAdapter;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.SearchResult;
import com.ralravik.model.Shopping;

import java.util.List;

public class SearchActivity extends BaseActivity {

    private EditText et_search;
    private ImageView iv_show_type;
    /**
     * The query text and condition of the current search; search and showFilter overwrite both.
     */
    public String key = "", condition = "";
    /**
     * Starts in list style; the iv_show_type click flips it and swaps the icon.
     */
    public int showType = FlagshipGoodsListAdapter.LIST_STYLE;

    private Fragment searchFragment;
    private Fragment searchResultFragment;
    private Fragment filterFragment;
    private FragmentManager mFragmentManager;
    public SearchResult searchResult;
    /**
     * Comes from the "shopping" intent extra; null means no list was handed in.
     */
    public List<Shopping.DataEntity> shoppinglist;

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_search);
        findViewById(R.id.back).setOnClickListener(this);
        findId();
        mFragmentManager = this.getSupportFragmentManager();
        // A recreated activity (e.g. after a rotation) gets back the fragments it had added.
        searchFragment = mFragmentManager.findFragmentByTag(SearchFragment.class.getName());
        searchResultFragment = mFragmentManager.findFragmentByTag(SearchResultFragment.class.getName());
        filterFragment = mFragmentManager.findFragmentByTag(FilterFragment.class.getName());
        shoppinglist = (List<Shopping.DataEntity>) getIntent().getSerializableExtra("shopping");
        // The "searchkey" extra is used as the condition, not as the query text.
        condition = getIntent().getStringExtra("searchkey");
        // Hides any fragment restored with the activity, so only the one chosen below ends up
        // visible.
        hideAllFragments();
        if (shoppinglist == null) {
            if (searchFragment == null) {
                searchFragment = Fragment.instantiate(this, SearchFragment.class.getName());
                addFragment(searchFragment);
            } else {
                showFragment(searchFragment);
            }
        } else {
            // Passes the key field as the query text together with the condition read from
            // "searchkey".
            search(key, condition);
        }
    }

    private void findId() {
        et_search = (EditText) findViewById(R.id.et_search);
        iv_show_type = (ImageView) findViewById(R.id.iv_show_type);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A keyboard search uses the trimmed text and clears any condition.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard before the results fragment is shown.
                    inm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String key = et_search.getText().toString().trim();
                    search(key, "");

                    return true;
                }
                return false;
            }
        });

        et_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the box editable again and brings the cursor back, because search hides
                // it, and then returns to the search entry fragment.
                et_search.setFocusable(true);
                et_search.setFocusableInTouchMode(true);
                et_search.requestFocus();
                et_search.setCursorVisible(true);
                hideAllFragments();
                if (searchFragment == null) {
                    searchFragment = Fragment.instantiate(SearchActivity.this, SearchFragment.class.getName());
                    addFragment(searchFragment);
                } else {
                    showFragment(searchFragment);
                }
            }
        });

        iv_show_type.setOnClickListener(this);
    }

    public void search(String key, String condition) {
        // Turns off the cursor in the search box, writes the query text into it and stores key and
        // condition before the results fragment is shown.
        iv_show_type.setFocusable(true);
        et_search.setCursorVisible(false);
        et_search.setText(key);
        this.key = key;
        this.condition = condition;
        hideAllFragments();
        // Created once and added; later searches only show the existing instance.
        if (searchResultFragment == null) {
            searchResultFragment = Fragment.instantiate(SearchActivity.this, SearchResultFragment.class.getName());
            addFragment(searchResultFragment);
        } else {
            showFragment(searchResultFragment);
        }
    }

    public void showFilter(String key, String condition, SearchResult searchResult) {
        this.key = key;
        this.condition = condition;
        this.searchResult = searchResult;
        hideAllFragments();
        // Same pattern as search: the filter fragment is added on first use and only shown after
        // that.
        if (filterFragment == null) {
            filterFragment = Fragment.instantiate(SearchActivity.this, FilterFragment.class.getName());
            addFragment(filterFragment);
        } else {
            showFragment(filterFragment);
        }
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.iv_show_type:
                // Before any results exist, only the icon and showType flip. Otherwise changeType
                // runs after showType already holds the new mode.
                if (searchResultFragment == null) {
                    if (showType == FlagshipGoodsListAdapter.LIST_STYLE) {
                        iv_show_type.setImageResource(R.mipmap.list_show);
                        showType = FlagshipGoodsListAdapter.GRID_STYLE;
                    } else {
                        iv_show_type.setImageResource(R.mipmap.grid_show);
                        showType = FlagshipGoodsListAdapter.LIST_STYLE;
                    }
                } else {
                    // The cast holds because searchResultFragment is only ever built from
                    // SearchResultFragment.
                    SearchResultFragment searchResultFragment2 = (SearchResultFragment) searchResultFragment;
                    if (showType == FlagshipGoodsListAdapter.LIST_STYLE) {
                        iv_show_type.setImageResource(R.mipmap.list_show);
                        showType = FlagshipGoodsListAdapter.GRID_STYLE;
                        searchResultFragment2.changeType();
                    } else {
                        iv_show_type.setImageResource(R.mipmap.grid_show);
                        showType = FlagshipGoodsListAdapter.LIST_STYLE;
                        searchResultFragment2.changeType();
                    }
                }
                break;
        }
    }

    /**
     * Each hide commits its own transaction; fragments never created are skipped.
     */
    private void hideAllFragments() {
        if (searchFragment != null)
            hideFragment(searchFragment);
        if (searchResultFragment != null)
            hideFragment(searchResultFragment);
        if (filterFragment != null)
            hideFragment(filterFragment);
    }

    private void hideFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commit();
    }

    /**
     * Added under its class name as tag, without a back stack entry, so the system back action
     * finishes the activity rather than stepping back through fragments.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The tag is the class name that initView passes to findFragmentByTag when the activity is
        // recreated.
        transaction.add(R.id.fragment_search, fragment, fragment.getClass().getName());
        transaction.commit();
    }
}
