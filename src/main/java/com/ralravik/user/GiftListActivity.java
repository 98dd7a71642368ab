/*
 * Shows a paged list of gifts from the GIFTLIST endpoint, requested with type 1, and lets the user
 * open a gift's goods page or claim the gift through ADDGIFT. initData wires the adapter's click
 * callback and loads page 1. Pull-down refresh resets next_page to 1 and replaces the rows, while
 * pull-up load-more takes the server's next_page and appends. The gift field holds the most
 * recently parsed response, which showData reads and the load-more check compares against. Each
 * request is a signed TreeMap of parameters, with a progress dialog shown in onBefore and
 * dismissed in onAfter.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.AlertDialog;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Gift;
import com.ralravik.model.GiftRecord;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.GiftAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

public class GiftListActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private BGARefreshLayout mRefreshLayout;
    /**
     * Latest parsed list response, null until the first one parses. showData reads its gifts and
     * load-more reads its data.next_page.
     */
    private Gift gift;
    private GiftAdapter adapter;
    private ListView listview;
    private RelativeLayout rl_no_data;
    /**
     * Sent as page_no. It starts at 1, refresh resets it to 1, load-more sets it from the server's
     * next_page, and a failed load-more decrements it.
     */
    private int next_page = 1;
    private TextView giftrecord;

    /**
     * Inflates the layout, finds the views used later and sets up the refresh layout. The back
     * button uses this activity as its click listener.
     */
    @Override
    protected void initView() {
        setContentView(R.layout.activity_gift_list);
        findViewById(R.id.back).setOnClickListener(this);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (ListView) findViewById(R.id.listview);
        rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
        giftrecord = (TextView) findViewById(R.id.giftrecord);
        // Makes this activity receive the begin-refreshing and begin-loading-more callbacks at the
        // end of the class.
        mRefreshLayout.setDelegate(this);
        // Pull-down header with a static image plus separate animations for release-to-refresh and
        // for refreshing.
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    /**
     * Needs listview from initView. Sets the adapter, handles its row actions and requests page 1
     * as a replacing load (flag false).
     */
    @Override
    protected void initData() {
        adapter = new GiftAdapter(this);
        listview.setAdapter(adapter);
        adapter.setMyOnClick(new GiftAdapter.MyOnClick() {
            @Override
            public void doing(final int type, final int position) {
                // Type 1 opens the goods detail for the row's goods_id and type 2 claims the row's
                // gift through getGift. Any other type does nothing.
                if (type == 1) {
                    Intent intent = new Intent(GiftListActivity.this, GoodsDetailActivity.class);
                    intent.putExtra("goodsid", adapter.getItem(position).goods_id);
                    startActivity(intent);
                } else if (type == 2) {
                    getGift(adapter.getItem(position).gift_id);
                }
            }
        });
        getGiftlist(false);
    }

    @Override
    protected void setListenr() {
        giftrecord.setOnClickListener(this);
    }

    /**
     * Routes clicks by view id: back finishes the activity and the record view opens
     * GiftRecordActivity.
     */
    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.giftrecord:
                startActivity(new Intent(GiftListActivity.this, GiftRecordActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Loads one page of gifts. With flag false it replaces the rows (first load or refresh), and
     * with flag true it appends them (load-more).
     */
    private void getGiftlist(final boolean flag) {
        // The TreeMap keeps the parameters in key order. sign is computed from all the other
        // entries and added last, so it is not part of its own input.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("type", "1");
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
                // Stops both the refresh and the load-more indicators, whichever one started this
                // request.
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
                    // The list is shown first and hidden again only for an empty first page (or
                    // refresh) that is not a 401.
                    listview.setVisibility(View.VISIBLE);
                    rl_no_data.setVisibility(View.GONE);
                    // Every parsed response replaces gift, including an empty or 401 one, so the
                    // next load-more compares against that response's next_page.
                    gift = new Gson().fromJson(s, Gift.class);
                    // Only code 200 with at least one gift reaches showData. Everything else falls
                    // through to the 401 or empty handling.
                    if (gift != null && gift.code.equals(Constant.CODE200) && gift.data != null && gift.data.gifts != null
                            && gift.data.gifts.size() > 0) {
                        showData(flag);
                    } else {
                        // A 401 shows the server's msg as a toast and leaves the current rows and
                        // visibility as they are, as an empty later page does.
                        if (gift.code.equals(Constant.CODE401)) {
                            AppUtils.showToast(GiftListActivity.this, gift.msg);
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
     * Load-more appends so that earlier pages stay on screen. A first load or refresh replaces the
     * rows.
     */
    private void showData(boolean flag) {
        if (flag) {
            adapter.appendGoodsList(gift.data.gifts);
        } else {
            adapter.setGoodsList(gift.data.gifts);
        }
    }

    /**
     * Called at the start of both result callbacks so neither indicator keeps spinning after a
     * request ends.
     */
    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }


    /**
     * Claims one gift by posting its gift_id to ADDGIFT, with the same signed parameter set as the
     * list request.
     */
    private void getGift(String gift_id) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("gift_id", gift_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.ADDGIFT).params(map).tag(this).build().execute(new StringCallback() {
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

            // A failed claim only dismisses the progress dialog and shows nothing to the user.
            @Override
            public void onError(Call call, Exception e, int i) {
                dialogDismiss();
            }

            @Override
            public void onResponse(String s, int j) {
                try {
                    LogUtils.info(GiftListActivity.class, s);
                    GiftRecord giftRecord = new Gson().fromJson(s, GiftRecord.class);
                    // Code 200 with data shows the confirmation dialog, and any other parsed
                    // result shows the server's msg as a toast. The gift list is not reloaded
                    // afterwards.
                    if (giftRecord != null && giftRecord.code.equals(Constant.CODE200) && giftRecord.data != null) {
                        showDialog();
                    } else {
                        AppUtils.showToast(GiftListActivity.this, giftRecord.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * One-button dialog with a fixed message. Its button listener has an empty body.
     */
    private void showDialog() {
        new AlertDialog(this).builder().setMsg("礼品已加入您的购物车,请在截止日期前完成结算,订单提交后如取消订单,礼品将会消失.").setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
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
     * Requests more only when the last response's next_page differs from the page already asked
     * for. For example, after page 1 the server says next_page 2, so page 2 is requested and
     * appended. If that fails, next_page drops back to 1, so the next pull asks for page 2 again.
     * If the values are equal, nothing is requested. Returns false in every case.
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
