/*
 * Shows the user's integral balance and a paged log of integral entries from the INTEGRALLIST
 * endpoint, with a button that opens the rules page in MyWebActivity. Requests use the same signed
 * TreeMap parameters as the gift screens, without a type. Refresh resets next_page to 1 and
 * replaces the rows, and load-more takes the server's next_page and appends. The balance text
 * starts at 0 and is updated from my_integral whenever a page with log entries arrives. There is
 * no empty view, so an empty or failed load leaves the current rows in place.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.LeBi;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.LiBiAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

public class LebiActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    private BGARefreshLayout mRefreshLayout;
    /**
     * Latest parsed response. showData reads its balance and logs, and load-more reads its
     * next_page.
     */
    private LeBi leBi;
    private LiBiAdapter adapter;
    private ListView listview;
    private TextView lebi_number;
    /**
     * Sent as page_no. Refresh resets it to 1, load-more sets it from the server, and a failed
     * load-more decrements it.
     */
    private int next_page = 1;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_lebi);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.lebirule).setOnClickListener(this);
        lebi_number = (TextView) findViewById(R.id.lebi_number);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (ListView) findViewById(R.id.listview);
        // Makes this activity receive the refresh and load-more callbacks at the end of the class.
        mRefreshLayout.setDelegate(this);
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    @Override
    protected void initData() {
        adapter = new LiBiAdapter(this);
        listview.setAdapter(adapter);
        // Placeholder balance shown until the first page with log entries arrives.
        lebi_number.setText("0个");
        getLebi(false);
    }

    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            // Opens the rules page in MyWebActivity, passing a title string and a fixed url as
            // extras.
            case R.id.lebirule:
                Intent intent = new Intent(LebiActivity.this, MyWebActivity.class);
                intent.putExtra("title", getString(R.string.lebirule));
                intent.putExtra("url", "https://m.mall.example/activity/1339.htm");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * With flag false the rows are replaced (first load or refresh), and with flag true a later
     * page is appended.
     */
    private void getLebi(final boolean flag) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_no", next_page + "");
        // sign is computed from the other entries in the TreeMap's key order and added afterwards.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.INTEGRALLIST).params(map).tag(this).build().execute(new StringCallback() {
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

            // An error stops the indicators and the dialog but keeps whatever rows are already
            // shown; a failed load-more goes back a page, so the same page is asked for again.
            @Override
            public void onError(Call call, Exception e, int i) {
                finishRefresh();
                dialogDismiss();
                if (flag) {
                    next_page--;
                }
            }

            @Override
            public void onResponse(String s, int j) {
                finishRefresh();
                try {
                    leBi = new Gson().fromJson(s, LeBi.class);
                    // Only code 200 with at least one log entry updates the balance and the rows.
                    // A 401 shows the server's msg, and any other result changes nothing on
                    // screen.
                    if (leBi != null && leBi.code.equals(Constant.CODE200) && leBi.data != null && leBi.data.integral_logs != null
                            && leBi.data.integral_logs.size() > 0) {
                        showData(flag);
                    } else {
                        if (leBi.code.equals(Constant.CODE401)) {
                            AppUtils.showToast(LebiActivity.this, leBi.msg);
                        }

                    }
                } catch (Exception e) {
                }
            }
        });
    }


    private void showData(boolean flag) {
        // The balance is taken from every non-empty page, including appended ones.
        lebi_number.setText(leBi.data.my_integral + "个");
        if (flag) {
            adapter.appendGoodsList(leBi.data.integral_logs);
        } else {
            adapter.setGoodsList(leBi.data.integral_logs);
        }
    }

    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }


    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        next_page = 1;
        getLebi(false);

    }

    /**
     * Example: after page 1 the server reports next_page 2, so page 2 is requested and appended.
     * If the server's value equals next_page, nothing is requested. Returns false in every case.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        if (leBi != null && leBi.data != null) {
            if (next_page != leBi.data.next_page) {
                next_page = leBi.data.next_page;
                getLebi(true);
            }
        }
        return false;
    }
}
