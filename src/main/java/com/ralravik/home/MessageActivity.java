/*
 * Shows the user's messages in a paged list, with pull-to-refresh, load-more, a swipe-out delete
 * on each row and a button that clears them all. getMessage, deleteMessage and clearMessage each
 * build a TreeMap of request parameters, sign it with ParamsUtils.stringToMD5, post it through
 * OkHttpUtils and parse the reply with Gson. Two fields carry state between calls: next_page, the
 * page to ask for, and message, the last parsed list reply, whose data.next_page drives load-more.
 * A successful delete or clear ends in getMessage(false), which replaces the list instead of
 * appending to it. initData needs listview from initView, because it sets the adapter on it.
 */
package com.ralravik.home;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.home.adapter.MessageAdapter;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Captcha;
import com.ralravik.model.Message;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.sidesliplistview.SwipeMenu;
import com.ralravik.sidesliplistview.SwipeMenuCreator;
import com.ralravik.sidesliplistview.SwipeMenuItem;
import com.ralravik.sidesliplistview.SwipeMenuListView;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.ralravik.utils.UnitUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

public class MessageActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * The last list reply that Gson parsed, whatever its code. onBGARefreshLayoutBeginLoadingMore
     * reads its data.next_page to decide whether another page can be asked for.
     */
    private Message message;
    /**
     * Holds the rows on screen; showData either replaces them or appends to them, and the swipe
     * menu looks up the tapped row here.
     */
    private MessageAdapter adapter;

    private BGARefreshLayout mRefreshLayout;
    private SwipeMenuListView listview;
    /**
     * Pages start at 1. Refresh and a successful delete reset this to 1, and load-more sets it to
     * the next_page the server returned (one back again when that request fails).
     */
    private int next_page = 1;
    /**
     * Empty-state view, shown in place of listview when the first page fails or comes back without
     * messages.
     */
    private RelativeLayout rl_no_data;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_message);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.message_clear).setOnClickListener(this);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (SwipeMenuListView) findViewById(R.id.listView);
        // Routes pull-down and load-more gestures to onBGARefreshLayoutBeginRefreshing and
        // onBGARefreshLayoutBeginLoadingMore at the end of this class.
        mRefreshLayout.setDelegate(this);
        // 为BGARefreshLayout 设置自定义的下拉刷新监听器

        //设置刷新样式
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        // Three resources style the header: the image while pulling, the animation once a release
        // will refresh, and the animation while refreshing.
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        //设置刷新样式
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        adapter = new MessageAdapter(this);
        listview.setAdapter(adapter);
        // The first load passes false, so the adapter's list is replaced with page 1 (next_page
        // starts at 1).
        getMessage(false);
        initItem();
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

            case R.id.message_clear:
                clearMessage();
                break;
        }
    }

    /**
     * Ends both the refreshing and the loading-more states, because getMessage serves both
     * gestures and does not record which one started it.
     */
    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }

    /**
     * flag is true for load-more, which appends the rows, and false for a first load or refresh,
     * which replaces them. The page sent is whatever next_page holds when the call is made. The
     * user token comes from the stored "token" preference.
     */
    private void getMessage(final boolean flag) {
        // A TreeMap keeps keys sorted, so the sign is computed over the parameters in name order.
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_no", "" + next_page);
        String sign = ParamsUtils.stringToMD5(map);
        // The sign is added only after hashing, so it is not part of the values it is computed
        // over.
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.GETMESSAGE).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The progress dialog opens before the request and closes in onAfter; onError
                // closes it as well.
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
                if (flag) {
                    // A failed load-more keeps the loaded list and steps back a page, so that the
                    // same page is asked for again.
                    next_page--;
                } else {
                    listview.setVisibility(View.GONE);
                    rl_no_data.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                // Stops the refresh animations before parsing, so they end even if parsing throws.
                finishRefresh();
                try {
                    // Shows the list first; the empty branch below hides it again when the first
                    // page has nothing to show.
                    listview.setVisibility(View.VISIBLE);
                    rl_no_data.setVisibility(View.GONE);
                    LogUtils.info(MessageActivity.class, response);
                    Gson gson = new Gson();
                    message = gson.fromJson(response, Message.class);
                    // A 200 response with an empty messages list falls through to the empty view,
                    // except on load-more, where the list already loaded stays.
                    if (message != null && message.code.equals(Constant.CODE200) && message.data.messages.size() > 0) {
                        showData(flag);
                    } else if (message.code.equals(Constant.CODE401)) {
                        // A 401 reply only shows the server's msg as a toast; the list and the
                        // empty view stay as set above.
                        AppUtils.showToast(MessageActivity.this, message.msg);
                    } else if (!flag) {
                        listview.setVisibility(View.GONE);
                        rl_no_data.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showData(boolean flag) {

        // true appends the new page below the rows already loaded; false replaces every row.
        if (flag) {
            adapter.appendGoodsList(message.data.messages);
        } else {
            adapter.setGoodsList(message.data.messages);
        }

    }

    /**
     * Gives each row one swipe menu holding a single delete item, which is why the click listener
     * only handles index 0.
     */
    private void initItem() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(UnitUtil.dpToPx(90, MessageActivity.this.getResources()));
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listview.setMenuCreator(creator);

        listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                           int index) {
                switch (index) {
                    case 0:
                        // The adapter row at position supplies the msg_id sent to the server.
                        Message.DataEntity.MessagesEntity messagesEntity = adapter.getItem(position);
                        deleteMessage(messagesEntity);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Marks one message as deleted by posting its msg_id with msg_state "-1", signed like the list
     * request. When the call fails (onError) nothing is shown.
     */
    private void deleteMessage(Message.DataEntity.MessagesEntity messagesEntity) {
        Map<String, String> map = new TreeMap<String, String>();//将其保存到TreeMap后就自动按参数名排好序了
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("msg_id", messagesEntity.msg_id);
        map.put("msg_state", "-1");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.DELETEMESSAGE).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String s, int i) {
                try {
                    LogUtils.info(MessageActivity.class, s);
                    int temppage = next_page;
                    Gson gson = new Gson();
                    Captcha captcha = gson.fromJson(s, Captcha.class);
                    if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                        // Back to page 1, because removing a row shifts the later rows onto
                        // earlier pages; the reload then replaces the whole list.
                        next_page = 1;
                        getMessage(false);
                    } else {
                        next_page = temppage;
                        AppUtils.showToast(MessageActivity.this, captcha.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Sends the same signed parameters as deleteMessage but with no msg_id. On a 200 code the list
     * is reloaded with getMessage(false); any other code shows the server's msg.
     */
    private void clearMessage() {
        Map<String, String> map = new TreeMap<String, String>();//将其保存到TreeMap后就自动按参数名排好序了
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("msg_state", "-1");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.CLEARMESSAGE).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.info(MessageActivity.class, response);
                    Gson gson = new Gson();
                    Captcha captcha = gson.fromJson(response, Captcha.class);
                    if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                        getMessage(false);
                    } else {
                        AppUtils.showToast(MessageActivity.this, captcha.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // 在这里加载最新数据
        next_page = 1;
        // false makes showData replace the rows with page 1.
        getMessage(false);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        // 在这里加载更多数据，或者根据之前的页数进行加载
        if (message != null && message.data != null && next_page != message.data.next_page) {
            next_page = message.data.next_page;
            getMessage(true);
        }
        return false;
    }
}
