/*
 * Shows the goods that a search returns in a pull-to-refresh list, with a row of sort buttons and
 * an optional row of category tabs above it. Its state comes from the hosting SearchActivity (key
 * word, condition, category list and display style) on creation and each time the fragment is
 * shown again. Every load goes through getData, which posts signed parameters and, on success,
 * passes the page to showData to replace the list or to append to it. The condition field selects
 * what the server returns: sort buttons, category tabs and paging write it before calling getData,
 * and pull-down refresh puts back the chosen sort kept in mycondition.
 */
package com.ralravik.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.home.adapter.FlagshipGoodsListAdapter;
import com.ralravik.main.BaseFragment;
import com.ralravik.model.SearchResult;
import com.ralravik.model.Shopping;
import com.ralravik.model.ShoppingSearch;
import com.ralravik.model.SortsType;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.DeviceUuidFactory;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.ralravik.view.FlagshipGoodsDecoration;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Acts as its own refresh delegate and as the click listener for the four header buttons, so both
 * the gestures and the buttons end in getData.
 */
public class SearchResultFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate, View.OnClickListener {

    private Context mContext;
    /**
     * Cast in onCreate, so the fragment can only be hosted by a SearchActivity; its key,
     * condition, shoppinglist and showType fields are read directly.
     */
    private SearchActivity activity;
    private BGARefreshLayout mRefreshLayout;
    private RecyclerView rvGoods;
    public FlagshipGoodsListAdapter adapter;
    private TextView tv_searchsales;
    private TextView tv_searchnew;
    private TextView tv_searchprice;
    private TextView tv_filter;
    private ImageView iv_searchsales;
    private ImageView iv_searchnew;
    private ImageView iv_searchprice;
    private ImageView iv_filter;
    private LinearLayout ll_searchsales;
    private LinearLayout ll_searchnew;
    private LinearLayout ll_searchprice;
    private LinearLayout ll_filter;
    private HorizontalScrollView hsv;
    private LinearLayout ll_text_root;
    private LinearLayout ll_type_root;
    /**
     * Last response with code 200. It stays null until the first such response, which blocks
     * load-more and is what the filter screen is given.
     */
    private SearchResult searchResult;
    private String key_word;
    /**
     * Sent as the condition parameter of every request. It holds a sort's conditions, a category
     * tab's ele_href or the server's next_page, depending on which was set last.
     */
    private String condition = "";
    /**
     * Conditions of the highlighted sort, taken from the server's selected flag or from a sort
     * button click. Pull-down refresh sends it again, which also drops any next_page value left in
     * condition.
     */
    private String mycondition = "";
    /** The condition of the last page shown, put back when loading the next one fails. */
    private String lastcondition = "";
    private List<SortsType> sortslist;
    private FlagshipGoodsDecoration decoration;
    /**
     * Same list object as the activity's shoppinglist; null hides the whole category row.
     */
    public List<Shopping.DataEntity> shoppinglist;
    private List<ShoppingSearch> shoppingSearchList;
    private RelativeLayout empty;
    /**
     * While true, each successful response resets the three sort labels and highlights the sort
     * the server marks selected. Sort clicks set it false so the highlight they set is not
     * overwritten.
     */
    private boolean setflag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        activity = (SearchActivity) getActivity();
        // The search state is read before any view exists, because onCreateView builds the
        // category row and sends the first request from these values.
        key_word = activity.key;
        condition = activity.condition;
        shoppinglist = activity.shoppinglist;
        sortslist = new ArrayList<>();
        shoppingSearchList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, null, false);
        // initView must run before selectData and getData, which both use views it looks up. The
        // first load passes false, so it replaces the list.
        initView(view);
        selectData();
        getData(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View view) {
        mRefreshLayout = (BGARefreshLayout)view. findViewById(R.id.rl_modulename_refresh);
        mRefreshLayout.setDelegate(this);

        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(getActivity(), true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        rvGoods = (RecyclerView)view.findViewById(R.id.rv_goods);
        decoration = new FlagshipGoodsDecoration(getContext());
        rvGoods.addItemDecoration(decoration);
        // The adapter starts without goods; the first successful response fills it.
        adapter = new FlagshipGoodsListAdapter(getContext(), null);
        rvGoods.setAdapter(adapter);

        // Called only after rvGoods, decoration and adapter exist, because it configures all
        // three.
        changeType();

        tv_searchsales=(TextView)view.findViewById(R.id.tv_searchsales);
        tv_searchnew=(TextView)view.findViewById(R.id.tv_searchnew);
        tv_searchprice=(TextView)view.findViewById(R.id.tv_searchprice);
        tv_filter=(TextView)view.findViewById(R.id.tv_filter);
        iv_searchsales=(ImageView)view.findViewById(R.id.iv_searchsales);
        iv_searchnew=(ImageView)view.findViewById(R.id.iv_searchnew);
        iv_searchprice=(ImageView)view.findViewById(R.id.iv_searchprice);
        iv_filter=(ImageView)view.findViewById(R.id.iv_filter);
        ll_searchsales=(LinearLayout)view.findViewById(R.id.ll_searchsales);
        ll_searchnew=(LinearLayout)view.findViewById(R.id.ll_searchnew);
        ll_searchprice=(LinearLayout)view.findViewById(R.id.ll_searchprice);
        ll_filter=(LinearLayout)view.findViewById(R.id.ll_filter);
        // All four header containers share onClick, which dispatches on the view id.
        ll_searchsales.setOnClickListener(this);
        ll_searchnew.setOnClickListener(this);
        ll_searchprice.setOnClickListener(this);
        ll_filter.setOnClickListener(this);
        ll_text_root=(LinearLayout)view.findViewById(R.id.ll_text_root);
        ll_type_root=(LinearLayout)view.findViewById(R.id.ll_type_root);
        hsv=(HorizontalScrollView)view.findViewById(R.id.hsv);
        empty=(RelativeLayout)view.findViewById(R.id.rl_no_data);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view reloads from the activity, so a search typed there replaces the
        // old results: the category row is rebuilt and the first page is requested again.
        if (!hidden){
            key_word = activity.key;
            condition = activity.condition;
            shoppinglist = activity.shoppinglist;
            selectData();
            getData(false);
        }else {
            // Clearing these on hide and setting setflag means the next show starts from the
            // activity's values and lets the server's selected sort reset the header.
            key_word = "";
            condition = "";
            mycondition = "";
            setflag = true;
        }
    }

    /**
     * GRID_STYLE gives a two-column grid and any other showType a single-column list. The same
     * style goes to the decoration and the adapter, so spacing and item layout match the layout
     * manager. It reads activity.showType on each call, so it can run again after that value
     * changes.
     */
    public void changeType(){
        if (activity.showType == FlagshipGoodsListAdapter.GRID_STYLE){
            rvGoods.setLayoutManager(new GridLayoutManager(getContext(), 2));
            decoration.setStyle(activity.showType);
            adapter.setShowStyle(activity.showType);
        }else {
            rvGoods.setLayoutManager(new LinearLayoutManager(getContext()));
            decoration.setStyle(activity.showType);
            adapter.setShowStyle(activity.showType);
        }
    }

    /**
     * Ends both indicators because getData does not record which gesture started the request.
     */
    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }

    /**
     * flag is true only for load-more. Then a success appends instead of replacing, and an error
     * restores lastcondition instead of showing the empty view. key_word and condition are read at
     * the moment of the call.
     */
    private void getData(final boolean flag) {
        String uuid = DeviceUuidFactory.getDeviceUuid(mContext).toString();
        // A TreeMap keeps the parameters ordered by key, so the sign is computed over the same key
        // order on every call. sign is added only after it is computed, so it does not cover
        // itself.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("device_id", uuid);
        map.put("key_word", key_word);
        map.put("condition", condition);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.SEARCHRESULT)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // The progress dialog covers every request, paging included; onAfter and
                        // onError both dismiss it.
                        dialogShow(false, null);
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialogDismiss();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        finishRefresh();
                        dialogDismiss();
                        AppUtils.showToast(mContext, R.string.error);
                        // On a network error the list is replaced by the empty view. A failed
                        // load-more keeps the list, and the same page can be asked for again.
                        if (flag) {
                            condition = lastcondition;
                        } else {
                            rvGoods.setVisibility(View.GONE);
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The indicators stop before parsing, so a malformed body, which only
                        // reaches the empty catch block, still ends the gesture.
                        finishRefresh();
                        try {
                            // The list is shown again before parsing, which undoes an earlier
                            // error's empty view. If parsing then fails, the old list stays
                            // visible.
                            rvGoods.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.GONE);
                            LogUtils.info(SearchResultFragment.class, response);
                            SearchResult result = new Gson().fromJson(response, SearchResult.class);
                            // A non-200 code only shows the message and leaves the current list and
                            // its result as they are.
                            if (result != null && result.code.equals(Constant.CODE200)) {
                                searchResult = result;
                                // With no goods, the sort header is hidden and the empty view is
                                // shown, except on load-more, where the pages already loaded stay.
                                if (searchResult.data.goods.size() > 0){
                                    ll_type_root.setVisibility(View.VISIBLE);
                                    showData(flag);
                                }else if (!flag) {
                                    ll_type_root.setVisibility(View.GONE);
                                    rvGoods.setVisibility(View.GONE);
                                    empty.setVisibility(View.VISIBLE);
                                }
                            }else {
                                AppUtils.showToast(mContext, result.msg);
                            }
                        } catch (Exception e) {

                        }

                    }
                });
    }

    /**
     * Rebuilds the sort data from this page first, then appends the goods when flag is true (a
     * next page) or replaces them when it is false.
     */
    private void showData(boolean flag){
        getSortslist();
        if (flag){
            adapter.addGoodsList(searchResult.data.goods);
        }else {
            adapter.setGoodsList(searchResult.data.goods);
        }
    }

    /**
     * Copies the server's sorts, skipping the one whose field_text equals the literal below.
     * Positions 0, 1 and 2 of sortslist then map to the sales, new and price buttons in that
     * order. Example: sorts [A, skipped, B, C] become [A, B, C], so B appears on the middle
     * button. The header views change only while setflag is true.
     */
    private void getSortslist() {
        sortslist.clear();
        for (int i = 0; i < searchResult.data.sorts.size(); i++) {
            if (!searchResult.data.sorts.get(i).field_text.equals("好评")){
                SortsType sortsType = new SortsType();
                sortsType.name = searchResult.data.sorts.get(i).field_text;
                sortsType.conditions = searchResult.data.sorts.get(i).conditions;
                sortsType.selected = searchResult.data.sorts.get(i).selected;
                sortslist.add(sortsType);
            }
        }
        if (setflag){
            tv_searchsales.setText(sortslist.get(0).name);
            tv_searchsales.setTextColor(Color.parseColor("#999999"));
            iv_searchsales.setImageResource(R.mipmap.search_arrow_down_gray);
            tv_searchnew.setText(sortslist.get(1).name);
            tv_searchnew.setTextColor(Color.parseColor("#999999"));
            iv_searchnew.setImageResource(R.mipmap.search_arrow_down_gray);
            tv_searchprice.setText(sortslist.get(2).name);
            tv_searchprice.setTextColor(Color.parseColor("#999999"));
            iv_searchprice.setImageResource(R.mipmap.search_arrow_down_gray);
            // The filter button's label and icon are reset together with the sort buttons.
            tv_filter.setText("筛选");
            iv_filter.setVisibility(View.VISIBLE);

            // Only positions 0 to 2 have a button to highlight. mycondition takes the conditions
            // of every selected entry in turn, so the last selected one wins.
            for (int i = 0; i < sortslist.size(); i++){
                if (sortslist.get(i).selected){
                    mycondition = sortslist.get(i).conditions;
                    if (i == 0){
                        tv_searchsales.setTextColor(Color.parseColor("#000000"));
                        iv_searchsales.setImageResource(R.mipmap.search_arrow_down_red);
                    }else if (i == 1){
                        tv_searchnew.setTextColor(Color.parseColor("#000000"));
                        iv_searchnew.setImageResource(R.mipmap.search_arrow_down_red);
                    }else if (i == 2){
                        tv_searchprice.setTextColor(Color.parseColor("#000000"));
                        iv_searchprice.setImageResource(R.mipmap.search_arrow_down_red);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_searchsales:
                salesClick();
                break;

            case R.id.ll_searchnew:
                newClick();
                break;

            case R.id.ll_searchprice:
                priceClick();
                break;

            case R.id.ll_filter:
                filterClick();
                break;

            default:
                break;
        }
    }

    /**
     * A sort click clears key_word, so this request and later ones send an empty key_word with the
     * sort's conditions alone. It keeps setflag false so the response leaves the highlight set
     * here. The highlight changes as soon as the request starts, before any success.
     */
    private void salesClick(){
        setflag = false;
        key_word = "";
        mycondition = sortslist.get(0).conditions;
        condition = mycondition;
        getData(false);
        tv_searchsales.setTextColor(Color.parseColor("#000000"));
        iv_searchsales.setImageResource(R.mipmap.search_arrow_down_red);
        tv_searchnew.setTextColor(Color.parseColor("#999999"));
        iv_searchnew.setImageResource(R.mipmap.search_arrow_down_gray);
        tv_searchprice.setTextColor(Color.parseColor("#999999"));
        iv_searchprice.setImageResource(R.mipmap.search_arrow_down_gray);
    }

    /**
     * Same steps as salesClick, using the second entry of sortslist.
     */
    private void newClick(){
        setflag = false;
        key_word = "";
        mycondition = sortslist.get(1).conditions;
        condition = mycondition;
        getData(false);
        tv_searchsales.setTextColor(Color.parseColor("#999999"));
        iv_searchsales.setImageResource(R.mipmap.search_arrow_down_gray);
        tv_searchnew.setTextColor(Color.parseColor("#000000"));
        iv_searchnew.setImageResource(R.mipmap.search_arrow_down_red);
        tv_searchprice.setTextColor(Color.parseColor("#999999"));
        iv_searchprice.setImageResource(R.mipmap.search_arrow_down_gray);
    }

    /**
     * Same steps as salesClick, using the third entry of sortslist, which is shown on the price
     * button.
     */
    private void priceClick(){
        setflag = false;
        key_word = "";
        mycondition = sortslist.get(2).conditions;
        condition = mycondition;
        getData(false);
        tv_searchsales.setTextColor(Color.parseColor("#999999"));
        iv_searchsales.setImageResource(R.mipmap.search_arrow_down_gray);
        tv_searchnew.setTextColor(Color.parseColor("#999999"));
        iv_searchnew.setImageResource(R.mipmap.search_arrow_down_gray);
        tv_searchprice.setTextColor(Color.parseColor("#000000"));
        iv_searchprice.setImageResource(R.mipmap.search_arrow_down_red);
    }

    /**
     * Hands the current key word, condition and last successful result to the activity.
     * searchResult is still null if no response has succeeded yet.
     */
    private void filterClick(){
        activity.showFilter(key_word, condition, searchResult);
    }


    /**
     * Builds the category tabs: a leading entry with an empty ele_href, then one entry per
     * shopping item in order. Example: three shopping items give four tabs, and tab 2 carries the
     * second item's ele_href.
     */
    private void selectData() {
        if (shoppinglist != null){
            shoppingSearchList.clear();
            hsv.setVisibility(View.VISIBLE);
            ShoppingSearch shoppingSearch = new ShoppingSearch();
            shoppingSearch.name = "全部";
            shoppingSearch.ele_href = "";
            shoppingSearchList.add(shoppingSearch);
            for (int i = 0; i < shoppinglist.size(); i++) {
                ShoppingSearch shoppingSearch1 = new ShoppingSearch();
                shoppingSearch1.name = shoppinglist.get(i).ele_name;
                shoppingSearch1.ele_href = shoppinglist.get(i).ele_href;
                shoppingSearchList.add(shoppingSearch1);
            }
            showItem();
        }else {
            hsv.setVisibility(View.GONE);
        }
    }

    private void showItem() {
        // Old tabs are removed first so showing the fragment again does not add a second set.
        ll_text_root.removeAllViews();
        for (int i = 0; i < shoppingSearchList.size(); i++) {
            ll_text_root.setGravity(Gravity.CENTER_VERTICAL);
            final TextView tv = new TextView(mContext);
            tv.setText(shoppingSearchList.get(i).name);
            tv.setTextColor(Color.parseColor("#999999"));
            tv.setPadding(35,0,35,0);
            // finalI keeps the tab's index. It matches shoppingSearchList because the tabs are
            // added in the same order as the list.
            final int finalI = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each child is cast to TextView, which holds because this method is the only
                    // one shown that adds to ll_text_root, and it adds only TextViews.
                    for (int y = 0; y < ll_text_root.getChildCount(); y++) {
                        TextView tv = (TextView) ll_text_root.getChildAt(y);
                        tv.setTextColor(Color.parseColor("#999999"));
                    }
                    tv.setTextColor(Color.parseColor("#000000"));
                    // A tab click sends the tab's ele_href as the condition, keeps key_word and
                    // replaces the list. Setting setflag lets the response reset the sort header
                    // to the server's selection.
                    condition = shoppingSearchList.get(finalI).ele_href;
                    getData(false);
                    setflag = true;
                }
            });
            ll_text_root.addView(tv);
        }
    }


    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // An empty mycondition (no sort chosen yet, or just after a hide) leaves condition
        // unchanged. Refresh then repeats the last request's condition, which may be a next_page
        // value.
        if (!TextUtils.isEmpty(mycondition)) {
            condition = mycondition;
        }
        getData(false);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Loading more sends the server's next_page value as the condition. It is skipped when
        // next_page is empty or equals the current condition, so the same page is never appended
        // twice, and before the first result has arrived. The method returns false in every case.
        if (searchResult != null && !TextUtils.isEmpty(searchResult.data.next_page) && !searchResult.data.next_page.equals(condition)) {
            lastcondition = condition;
            condition = searchResult.data.next_page;
            getData(true);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
