/*
 * Lets the user score and review each goods item of one order, received as a serialized extra, and
 * sends all the reviews in one signed POST. The adapter collects one AppraiseInfo per row. On
 * submit, getToString checks that every row has text and a positive score, then joins the texts,
 * scores and goods ids into comma-separated strings held in fields. evaluate then sends those
 * strings as list parameters. A successful reply posts an AppraiseInfo event on the default
 * EventBus and closes the screen.
 */
package com.ralravik.user;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.AppraiseInfo;
import com.ralravik.model.Captcha;
import com.ralravik.model.MyOrder;
import com.ralravik.user.adapter.EvaluateAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class EvaluateActivity extends BaseActivity {

    private MyOrder.DataEntity.OrdersEntity order;
    private ListView mlist;
    private EvaluateAdapter adapter;
    private Button submit;
    /**
     * Comma-joined review texts built by getToString and sent as content_list[].
     */
    private String evaluate;
    /**
     * Taken from the first row by getToString; stays null if the row list is empty.
     */
    private String order_id;
    /**
     * Comma-joined scores, in the same row order as evaluate, sent as point_list[].
     */
    private String point;
    /**
     * Comma-joined goods ids, in the same row order, sent as goods_id_list[].
     */
    private String goodsid;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_evaluate);
        // Order passed in by the caller under orderinfo; the adapter builds one row per item from
        // it.
        order = (MyOrder.DataEntity.OrdersEntity) getIntent().getSerializableExtra("orderinfo");
        findViewById(R.id.back).setOnClickListener(this);
        mlist = (ListView) findViewById(R.id.list);
        submit = (Button) findViewById(R.id.submit);
    }

    @Override
    protected void initData() {
        adapter = new EvaluateAdapter(this);
        adapter.setOrderData(order);
        mlist.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setListenr() {
        submit.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.submit:
                // The request is sent only if every row passes getToString; otherwise a toast asks
                // for review text or a score.
                List<AppraiseInfo> appraiseInfoList = adapter.getAppraiseInfos();
                if (getToString(appraiseInfoList)) {
                    evaluate();
                } else {
                    AppUtils.showToast(this, "请输入评论内容或评分");
                }
                break;
        }
    }

    /**
     * Walks the rows in order and stops at the first row with empty text or a score of 0 or less,
     * returning false. For two valid rows with scores 5 and 4 and goods ids 11 and 12, point
     * becomes "5,4" and goodsid "11,12". The three fields are written even when a row fails, and
     * then hold only the part built before that row. An empty list returns true with all three
     * strings empty.
     */
    public boolean getToString(List<AppraiseInfo> appraiseInfoList) {
        Boolean flag = true;
        StringBuilder stringvalue = new StringBuilder();
        StringBuilder point1 = new StringBuilder();
        StringBuilder goodsid1 = new StringBuilder();
        for (int i = 0; i < appraiseInfoList.size(); i++) {
            // Every row is sent under the first row's order_id.
            order_id = appraiseInfoList.get(0).order_id;
            if (TextUtils.isEmpty(appraiseInfoList.get(i).evaluate) || appraiseInfoList.get(i).point <= 0) {
                flag = false;
                break;
            } else {
                stringvalue.append(appraiseInfoList.get(i).evaluate);
                point1.append(appraiseInfoList.get(i).point);
                goodsid1.append(appraiseInfoList.get(i).goodsId);
                // The separator goes only between items, so there is no trailing comma.
                if (i < appraiseInfoList.size() - 1) {
                    stringvalue.append(",");
                    point1.append(",");
                    goodsid1.append(",");
                }
            }
        }
        evaluate = stringvalue.toString();
        point = point1.toString();
        goodsid = goodsid1.toString();
        return flag;
    }

    private void evaluate() {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        // Each list parameter carries a single comma-joined string. The nth text, score and goods
        // id all come from the same row.
        map.put("goods_id_list[]", goodsid);
        map.put("point_list[]", point);
        map.put("content_list[]", evaluate);

        // Signed the same way as the other requests: the MD5 of the sorted map is added under
        // sign.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.ORDEREVALUATE).params(map).tag(this)
                .build()
                .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network failure shows a generic error and leaves the screen open, so
                        // the user can submit again.
                        AppUtils.showToast(EvaluateActivity.this, R.string.error);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(EvaluateActivity.class, response);
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(EvaluateActivity.this, "评论成功");
                                // Tells EventBus subscribers to AppraiseInfo that a review was
                                // sent; the posted object is freshly constructed and carries no
                                // row data.
                                EventBus.getDefault().post(new AppraiseInfo());
                                finish();
                            } else {
                                AppUtils.showToast(EvaluateActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }
}
