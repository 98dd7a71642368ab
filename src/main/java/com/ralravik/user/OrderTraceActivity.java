/*
 * Shows the shipping trace for one order. The order id comes from the launching Intent, and when
 * it is present a signed request is posted for the tracking data. A successful reply fills in the
 * carrier name and tracking number, then adds one inflated row per logistics entry, in the order
 * the list holds them.
 */
package com.ralravik.user;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.OrderTrace;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class OrderTraceActivity extends BaseActivity {

    private String order_id;
    private TextView tv_name, tv_number;
    private LinearLayout ll_root;
    private OrderTrace orderTrace;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_trace);
        findViewById(R.id.back).setOnClickListener(this);
        // The extra key is "order_id". When it is absent or empty, initData sends no request.
        order_id = getIntent().getStringExtra("order_id");
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
    }

    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(order_id)) {
            getData();
        }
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
        }
    }

    private void getData() {
        // The signature is computed over the request fields before "sign" is added, so the sign is
        // not part of its own input.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.ORDERTRACK)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        LogUtils.info(MyOrderActivity.class, e + "==" + i);
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            LogUtils.info(MyOrderActivity.class, s);
                            // The reply is kept in orderTrace so showData can read it. Any
                            // exception during parsing or rendering is caught and dropped.
                            orderTrace = new Gson().fromJson(s, OrderTrace.class);
                            if (orderTrace == null || !orderTrace.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(OrderTraceActivity.this, orderTrace.msg);
                                return;
                            }
                            showData();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void showData() {
        tv_name.setText(orderTrace.data.express_name);
        tv_number.setText(orderTrace.data.express_num);
        // Existing rows are removed first, so reloading replaces the list instead of adding to it.
        // Each entry's arrive_time and current_remark fill one order_trace_item row.
        ll_root.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < orderTrace.data.logistics.size(); i++) {
            OrderTrace.DataEntity.LogisticsEntity logisticsEntity = orderTrace.data.logistics.get
                    (i);
            View view = inflater.inflate(R.layout.order_trace_item, null);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
            tv_time.setText(logisticsEntity.arrive_time);
            tv_info.setText(logisticsEntity.current_remark);
            ll_root.addView(view);
        }
    }
}
