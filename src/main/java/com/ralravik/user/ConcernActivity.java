/*
 * Shows the user's paged list of followed goods, fetched by a signed POST and refreshed or
 * extended through a pull-to-refresh layout. getConcernList builds a sorted parameter map, signs
 * it, and either replaces or appends the adapter's rows depending on its flag. next_page holds the
 * page being requested and is reset to 1 by pull-down refresh and by a successful cancel.
 * Cancelling a follow from a row posts a separate request and, on success, reloads page one;
 * cancelflag makes that reload's reply show a confirmation toast. An empty or failed first-page
 * load swaps the list for a no-data panel whose button opens the main screen.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Captcha;
import com.ralravik.model.Concern;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.ConcernAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

public class ConcernActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{

    private ListView listview;
    private ConcernAdapter adapter;
    /**
     * Page number sent as page_no. It starts at 1, moves to the server's data.next_page on
     * load-more, and drops back by one if an appended load fails.
     */
    private int next_page = 1;
    /**
     * Last parsed list reply; load-more reads its data.next_page to decide whether another page
     * should be requested.
     */
    private Concern concern;
    private RelativeLayout rl_no_data;
    private Button bt_no_data;
    private BGARefreshLayout mRefreshLayout;
    /**
     * Set after a successful cancel so that the next successful list reply shows one confirmation
     * toast; that reply clears it again.
     */
    private boolean cancelflag = false;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_concern);
        findViewById(R.id.back).setOnClickListener(this);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (ListView) findViewById(R.id.listview);
        rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
        mRefreshLayout.setDelegate(this);
        bt_no_data = (Button) findViewById(R.id.bt_no_data);

        // Header for the refresh layout: a static image while pulling, one animation once
        // releasing will refresh, and another while the refresh runs.
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    @Override
    protected void initData() {
        adapter = new ConcernAdapter(this);
        listview.setAdapter(adapter);
        // The adapter reports a row position; the activity looks up that row's favorite_id and
        // asks the server to cancel it.
        adapter.cancelConcern(new ConcernAdapter.CancelConcern() {
            @Override
            public void cancel(int position) {
                cancelCon(adapter.getItem(position).favorite_id);
            }
        });
        // First load replaces the rows (flag false) and uses next_page's initial value of 1.
        getConcernList(false);
    }

    /**
     * flag true means load-more, so the new rows are appended; false replaces whatever the adapter
     * holds.
     */
    private void getConcernList(final boolean flag) {
        // TreeMap keeps its keys in sorted order, so stringToMD5 receives the parameters in key
        // order.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(ConcernActivity.this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_no", next_page + "");

        // The signature is computed over all the other parameters and only then added, so sign is
        // never part of its own input.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.FAVORITELIST).params(map).tag(this)
                .build()
                .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Shows the loading dialog before the request goes out; onAfter dismisses
                        // it once the request ends.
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
                        // A failed load-more keeps the rows shown and goes back a page, so the
                        // same page is asked for again.
                        if (flag) {
                            next_page--;
                        } else {
                            listview.setVisibility(View.GONE);
                            rl_no_data.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        finishRefresh();
                        try {
                            // This reply belongs to the reload that follows a cancel, so it
                            // confirms the cancel once and resets the flag.
                            if (cancelflag) {
                                AppUtils.showToast(ConcernActivity.this,"取消关注成功");
                                cancelflag = false;
                            }
                            // The list is made visible before parsing, so a reply that cannot be
                            // parsed leaves the list shown.
                            listview.setVisibility(View.VISIBLE);
                            rl_no_data.setVisibility(View.GONE);
                            concern = new Gson().fromJson(response, Concern.class);
                            // Any reply that is not 200 with at least one goods item counts as
                            // empty and hides the list, but an appended page leaves the rows
                            // already shown. 401 only shows the server message and leaves the
                            // current list visible.
                            if (concern != null && concern.code.equals(Constant.CODE200) && concern.data != null
                                    && concern.data.goods != null && concern.data.goods.size() > 0) {
                                showData(flag);
                            } else {
                                if (concern.code.equals(Constant.CODE401)) {
                                    AppUtils.showToast(ConcernActivity.this, concern.msg);
                                } else if (!flag) {
                                    listview.setVisibility(View.GONE);
                                    rl_no_data.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * Ends both the pull-down state and the load-more state, because either gesture may have
     * started this request.
     */
    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }

    /**
     * For load-more (flag true), concern.data.goods is added after the existing rows; otherwise it
     * replaces them.
     */
    private void showData(boolean flag) {
        if (flag) {
            adapter.appendGoodsList(concern.data.goods);
        } else {
            adapter.setGoodsList(concern.data.goods);
        }
    }

    @Override
    protected void setListenr() {
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ConcernActivity.this, GoodsDetailActivity.class);
                // Opens the detail screen with this row's goods_id under the extra key goodsid.
                i.putExtra("goodsid", adapter.getItem(position).goods_id);
                startActivity(i);
            }
        });
        bt_no_data.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // The empty-state button opens MainActivity with where set to btnshopping and closes
            // this screen.
            case R.id.bt_no_data:
                Intent intent = new Intent(ConcernActivity.this, MainActivity.class);
                intent.putExtra("where", "btnshopping");
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Posts a signed cancel request for one favorite. onError does nothing, and a reply that is
     * not 200 only shows the server message.
     */
    private void cancelCon(String favorite_id) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(ConcernActivity.this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("favorite_id", favorite_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.CANCELFAVORITE).params(map).tag(this)
                .build()
                .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                // On success the whole list is reloaded from page one instead of
                                // removing the row locally. cancelflag is set after the reload
                                // starts, but the reload's reply is handled later, so it still
                                // sees the flag.
                                next_page = 1;
                                getConcernList(false);
                                cancelflag = true;
                            } else {
                                AppUtils.showToast(ConcernActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * Pull-down refresh restarts at page 1 and replaces the rows.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        next_page = 1;
        getConcernList(false);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Loads more only when the last reply gave a next_page that differs from the one already
        // requested. For example, after page 1 returns data.next_page 2, next_page becomes 2 and
        // page 2 is appended. If a later reply repeats 2, nothing is requested.
        if (concern != null && concern.data != null && next_page != concern.data.next_page) {
            next_page = concern.data.next_page;
            getConcernList(true);
        }
        return false;
    }
}
