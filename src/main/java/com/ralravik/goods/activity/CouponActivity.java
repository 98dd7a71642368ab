/*
 * Lets the user pick a coupon for an order, either by tapping one in a list loaded from the server
 * or by typing a code. initData requests the coupon list and parses the reply into the coupon
 * field. When that reply holds at least one entry, showData builds an adapter and attaches it to
 * the list. Whichever way a code is chosen, it is wrapped in a CouponSelect event, posted on the
 * default EventBus, and the screen closes, so only subscribers of that event receive the code.
 */
package com.ralravik.goods.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.adapter.CouponAdapter;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Coupon;
import com.ralravik.model.CouponSelect;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 优惠券选择界面
 */
public class CouponActivity extends BaseActivity {
    private ImageView back;
    private EditText coupon_num;
    private Button coupon_use;
    private ListView coupon_list;
    /**
     * Parsed reply of the coupon list request; showData reads it, so it must be set before
     * showData runs.
     */
    private Coupon coupon;
    /**
     * Stays null until a non-empty list arrives, so until then the list has no items that can be
     * tapped.
     */
    private CouponAdapter adapter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_coupon);
        back = (ImageView) findViewById(R.id.back);
        coupon_num = (EditText) findViewById(R.id.coupon_num);
        coupon_use = (Button) findViewById(R.id.coupon_use);
        coupon_list = (ListView) findViewById(R.id.coupon_list);

    }

    @Override
    protected void initData() {
        //获取优惠券列表
        getCouponlist();
    }

    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
        coupon_use.setOnClickListener(this);
        coupon_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped entry's coupon_code is passed on; the rest of the entry is
                // dropped.
                Coupon.DataEntity.CouponsEntity c=adapter.getItem(position);
                String code=c.coupon_code;
                //更新优惠券
                CouponSelect couponSelect = new CouponSelect();
                couponSelect.code = code;
                // The code goes back only through this event, posted before finish(); no activity
                // result is set.
                EventBus.getDefault().post(couponSelect);
                finish();
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();

                break;
            case R.id.coupon_use:
                //使用输入的优惠券码
                String code=coupon_num.getText().toString().trim();
                if(!TextUtils.isEmpty(code)){
                    //更新优惠券
                    CouponSelect couponSelect = new CouponSelect();
                    couponSelect.code = code;
                    EventBus.getDefault().post(couponSelect);
                    finish();
                }
                break;
        }
    }
    //获取优惠券列表
    private void getCouponlist() {
        // page_no is fixed to "1" and type to "1"; no other page is ever requested from this
        // screen.
        Map<String, String> params = new HashMap<>();

        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("page_no", "1");
        params.put("type", "1");

        // The sign is computed from every parameter put so far and added last, so a parameter put
        // after this line would not be covered by it.
        String md5 = ParamsUtils.stringToMD5(params);
        params.put("sign", md5);
        // The request is tagged with this activity, so it can be cancelled through OkHttpUtils by
        // that tag.
        OkHttpUtils.post().url(Constant.COUPONLIST)
                .params(params)
                .tag(this)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.info(GoodsDetailActivity.class, e + "==" + id);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(GoodsDetailActivity.class, response);

                            coupon = new Gson().fromJson(response, Coupon.class);
                            // A reply whose code differs from Constant.CODE200 shows the server's
                            // msg as a toast and leaves the list empty.
                            if (coupon == null || !coupon.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(CouponActivity.this, coupon.msg);
                            } else {
                                // An empty coupon list leaves the adapter null and the list blank,
                                // with no message shown.
                                if (coupon.data.coupons.size() > 0) {
                                    showData();
                                }

                            }
                        } catch (Exception e) {
                        }

                    }
                });

    }

    private void showData() {

        // A new adapter is built on each call, and it replaces whatever the list held before.
        adapter = new CouponAdapter(this);
        adapter.setCouponData(coupon);
        coupon_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }
}
