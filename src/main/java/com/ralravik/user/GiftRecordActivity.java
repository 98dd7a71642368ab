/*
 * Shows the user's gift history, requested from the same GIFTLIST endpoint as GiftListActivity but
 * with type 2. Each response carries an expired list and a received list. showData merges them
 * into one list, marking each entry with giftType 2 or 1, and hands it to GiftRecordAdapter.
 * Paging works as in the gift list: refresh resets next_page to 1 and replaces the rows, load-more
 * takes the server's next_page and appends, and a failed load-more steps next_page back. The gift
 * field keeps the latest parsed response for showData and for the load-more check.
 */
package com.ralravik.user;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Gift;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.GiftRecordAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

public class GiftRecordActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private BGARefreshLayout mRefreshLayout;
    /**
     * Latest parsed response, null until the first one parses. showData reads its two lists and
     * load-more reads its data.next_page.
     */
    private Gift gift;
    private GiftRecordAdapter adapter;
    private ListView listview;
    private RelativeLayout rl_no_data;
    private int next_page = 1;
    /**
     * Rebuilt by every showData call from the latest response only, so it holds just that page's
     * entries.
     */
    private List<Gift.DataEntity.GiftsEntity> giftsEntityList;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_gift_record);
        findViewById(R.id.back).setOnClickListener(this);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (ListView) findViewById(R.id.listview);
        rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
        mRefreshLayout.setDelegate(this);
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    @Override
    protected void initData() {
        // Sets the adapter and loads page 1 as a replacing load.
        adapter = new GiftRecordAdapter(this);
        listview.setAdapter(adapter);
        getGiftlist(false);
    }

    /**
     * No extra listeners here, because back is registered in initView.
     */
    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Same signed request as the gift list but with type 2. With flag true the page is appended,
     * and with flag false the rows are replaced.
     */
    private void getGiftlist(final boolean flag) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("type", "2");
        map.put("page_no", next_page + "");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.GIFTLIST).params(map).tag(this).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                dialogShow(false, null);
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                dialogDismiss();
            }

            @Override
            public void onError(Call call, Exception e, int i) {
                // Stops both indicators, whichever one started this request.
                finishRefresh();
                dialogDismiss();
                // A failed load-more keeps the rows shown and goes back a page, so the same page
                // is asked for again.
                if (flag) {
                    next_page--;
                } else {
                    listview.setVisibility(View.GONE);
                    rl_no_data.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String s, int j) {
                finishRefresh();
                try {
                    listview.setVisibility(View.VISIBLE);
                    rl_no_data.setVisibility(View.GONE);
                    gift = new Gson().fromJson(s, Gift.class);
                    // A page counts as non-empty if either list has an entry. For example, 0
                    // expired and 3 received still reaches showData.
                    if (gift != null && gift.code.equals(Constant.CODE200) && gift.data != null && (gift.data.gifts_expired_list.size() > 0 || gift.data.gifts_recieved_list.size() > 0)) {
                        showData(flag);
                    } else {
                        // A 401 shows the server's msg as a toast and leaves the list untouched, as
                        // an empty later page does.
                        if (gift.code.equals(Constant.CODE401)) {
                            AppUtils.showToast(GiftRecordActivity.this, gift.msg);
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
     * Expired entries come first, then received ones. A page with 2 expired and 3 received gives 5
     * rows with giftType 2, 2, 1, 1, 1.
     */
    private void showData(boolean flag) {
        giftsEntityList = new ArrayList<>();
        if (flag) {
            giftsEntityList.clear();
        }
        //先添加失效的礼品
        for (int i = 0; i < gift.data.gifts_expired_list.size(); i++) {
            Gift.DataEntity.GiftsEntity giftsEntity = gift.data.gifts_expired_list.get(i);
            // giftType is written onto the response's own entity objects before they reach the
            // adapter.
            giftsEntity.giftType = 2;
            giftsEntityList.add(giftsEntity);
        }
        //再添加正常的礼品
        for (int i = 0; i < gift.data.gifts_recieved_list.size(); i++) {
            Gift.DataEntity.GiftsEntity giftsEntity = gift.data.gifts_recieved_list.get(i);
            giftsEntity.giftType = 1;
            giftsEntityList.add(giftsEntity);
        }
        // Load-more appends this page's merged list, and otherwise the adapter's rows are
        // replaced.
        if (flag) {
            adapter.appendGoodsList(giftsEntityList);
        } else {
            adapter.setGoodsList(giftsEntityList);
        }
    }

    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }


    /**
     * Pull-down refresh restarts from page 1 and replaces the rows.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        next_page = 1;
        getGiftlist(false);
    }

    /**
     * Load-more runs only when the server's next_page differs from the current one. It then takes
     * that value and appends the page. Returns false in every case.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        if (gift != null && gift.data != null) {
            if (next_page != gift.data.next_page) {
                next_page = gift.data.next_page;
                getGiftlist(true);
            }
        }
        return false;
    }
}
