/*
 * Shows one order's details and lets the user pay for it with Alipay or WeChat. initView reads the
 * order type and id from the launching Intent, and initData then posts a signed request whose
 * parsed reply is kept in orderDetail. showData renders that reply and saves the formatted pay
 * amount in the static orderPrice. goPay later reads orderDetail to choose a payment path. The
 * Alipay path ends in UiHandler, which opens the result screen and closes this one.
 */
package com.ralravik.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.AliPayResultActivity;
import com.ralravik.goods.activity.CheckstandActivity;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.AliPay;
import com.ralravik.model.AliPayResult;
import com.ralravik.model.OrderDetail;
import com.ralravik.model.WeixinPay;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * Most fields stay null or empty until the order reply is parsed, so goPay only works after
 * getOrder has succeeded.
 */
public class OrderDetailActivity extends BaseActivity {

    private TextView ordernumber, orderstate, ordermon, orderdk, orderyf, orderpaytype,
            orderpaymon, phone, address, fptt;
    private int orderType;
    private String orderId;
    private Button goPay;
    private LinearLayout ll_goods_root;
    private OrderDetail orderDetail;
    /**
     * Static so that UiHandler, whose methods are not tied to one instance, can pass the amount on
     * to AliPayResultActivity; it holds the value from the most recent showData call.
     */
    public static String orderPrice;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_order_detail);
        findViewById(R.id.back).setOnClickListener(this);
        // -1 is the default when the extra is absent, and initData treats any value of zero or
        // below as "nothing to load".
        orderType = getIntent().getIntExtra("orderType", -1);
        orderId = getIntent().getStringExtra("orderId");
        // The handler is created here, on the main thread, so it is bound to the main looper and
        // exists before the Alipay worker thread can post to it.
        mHandler = new UiHandler(this);
        findId();
    }

    private void findId() {
        ordernumber = (TextView) findViewById(R.id.ordernumber);
        orderstate = (TextView) findViewById(R.id.orderstate);
        ordermon = (TextView) findViewById(R.id.ordermon);
        orderdk = (TextView) findViewById(R.id.orderdk);
        orderyf = (TextView) findViewById(R.id.orderyf);
        orderpaytype = (TextView) findViewById(R.id.orderpaytype);
        orderpaymon = (TextView) findViewById(R.id.orderpaymon);
        phone = (TextView) findViewById(R.id.phone);
        address = (TextView) findViewById(R.id.address);
        fptt = (TextView) findViewById(R.id.fptt);
        ll_goods_root = (LinearLayout) findViewById(R.id.ll_goods_root);
        goPay = (Button) findViewById(R.id.goPay);
    }

    @Override
    protected void initData() {
        // When either value is missing, no request is sent and the views keep their layout
        // defaults.
        if (orderType <= 0 || TextUtils.isEmpty(orderId)) {
            return;
        }
        getOrder();
    }

    @Override
    protected void setListenr() {
        goPay.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.goPay:
                goPay();
                break;
        }
    }

    private void getOrder() {
        // A TreeMap iterates its keys in sorted order, so the signature input is built in a fixed
        // key order. The sign itself is added only after it is computed, so it is not part of its
        // own input.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", orderId);
        map.put("order_type", orderType + "");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.ORDERINFO)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            LogUtils.info(MyOrderActivity.class, s);
                            // Any exception thrown while parsing or rendering is caught below and
                            // dropped, leaving the screen as it was.
                            orderDetail = new Gson().fromJson(s, OrderDetail.class);
                            if (orderDetail == null || !orderDetail.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(OrderDetailActivity.this, orderDetail.msg);
                                return;
                            }
                            showData();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void showData() {
        // The pay amount is kept as a formatted string for the result screen, and the static
        // prices held by the checkout and order-list screens are cleared.
        orderPrice = AppUtils.numberFormat(orderDetail.data.pay_amount);
        CheckstandActivity.orderPrice = MyOrderActivity.orderPrice = null;
        ordernumber.setText(orderDetail.data.order_code);
        // Only type 5 (awaiting payment) makes the pay button visible. Types other than 3 and 5
        // through 9 leave the status text as the layout set it.
        if (orderType == 3) {
            orderstate.setText("已取消");
        } else if (orderType == 5) {
            goPay.setVisibility(View.VISIBLE);
            orderstate.setText("待付款");
        } else if (orderType == 6) {
            orderstate.setText("待发货");
        } else if (orderType == 7) {
            orderstate.setText("待收货");
        } else if (orderType == 8) {
            orderstate.setText("待评价");
        } else if (orderType == 9) {
            orderstate.setText("已完成");
        }
        ordermon.setText("¥ " + AppUtils.numberFormat(orderDetail.data.order_amount));
        orderdk.setText("¥ " + AppUtils.numberFormat(orderDetail.data.user_discount));
        orderyf.setText("¥ " + AppUtils.numberFormat(orderDetail.data.order_freight));
        orderpaytype.setText(orderDetail.data.payway_name);
        orderpaymon.setText("¥ " + AppUtils.numberFormat(orderDetail.data.pay_amount));
        phone.setText(orderDetail.data.consignee + "  " + orderDetail.data.phone);
        address.setText(orderDetail.data.delivery_info);
        fptt.setText(orderDetail.data.invoice_type);

        // Clearing first means a second successful load replaces the goods rows instead of adding
        // to them.
        ll_goods_root.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < orderDetail.data.order_goods.size(); i++) {
            // Each iteration captures its own final id, so every row's click listener opens the
            // product for that row.
            final String goodsid = orderDetail.data.order_goods.get(i).goods_id;
            View view = inflater.inflate(R.layout.order_detail_item, null);
            ImageView imageView=(ImageView) view.findViewById(R.id.good_image);
            TextView goods_name = (TextView) view.findViewById(R.id.goods_name);
            TextView goods_size = (TextView) view.findViewById(R.id.goods_size);
            TextView goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
            TextView goods_number = (TextView) view.findViewById(R.id.goods_number);
            ImageManager.getImageManager().loadUrlImage(orderDetail.data.order_goods.get(i).goods_img_url,imageView);
            goods_name.setText(orderDetail.data.order_goods.get(i).goods_name);
            goods_size.setText("尺寸:" + orderDetail.data.order_goods.get(i).pro_attr);
            goods_price1.setText("¥" + AppUtils.numberFormat(orderDetail.data.order_goods.get(i).
                    sale_price));
            goods_number.setText("x" + orderDetail.data.order_goods.get(i).buy_total);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(OrderDetailActivity.this, GoodsDetailActivity.class);
                    intent.putExtra("goodsid", goodsid);
                    startActivity(intent);
                }
            });
            ll_goods_root.addView(view);
        }
    }

    // 去支付
    private void goPay() {
        // 105 selects Alipay and 106 selects WeChat. Any other pay_way does nothing. WeChat also
        // needs the client to be installed and to support the API.
        if (orderDetail.data.pay_way == 105) {// 支付宝
            ailipay(orderDetail.data.order_id);
        } else if (orderDetail.data.pay_way == 106) {// 微信
            if (isWXAppInstalledAndSupported(msgApi)) {
                weixinPay(orderDetail.data.order_id);
            }
        }
    }

    // 支付宝支付
    private void ailipay(String order_id) {
        // Signed the same way as getOrder, but this map is a HashMap and its token comes from the
        // application object rather than from SpUtils.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.ALIPAY)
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
                            AliPay aliPay = new Gson().fromJson(s, AliPay.class);
                            // Only a reply whose code equals CODE200 goes on to start the Alipay
                            // SDK.
                            if (aliPay == null || !aliPay.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(OrderDetailActivity.this, aliPay.msg);
                                return;
                            }
                            aliPay(aliPay);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * PayTask.pay blocks until the user finishes in the Alipay flow, so it runs on a new thread.
     * Its raw result string comes back to the main thread through mHandler as an SDK_PAY_FLAG
     * message.
     */
    private void aliPay(final AliPay aliPay) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderDetailActivity.this);
                String result = alipay.pay(aliPay.data.order_string, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;

    private UiHandler mHandler = null;

    private class UiHandler extends Handler {
        /**
         * The weak reference means a pending payment message does not keep a closed activity
         * alive. handleMessage returns without doing anything once the activity has been
         * collected.
         */
        private WeakReference<OrderDetailActivity> reference;

        public UiHandler(OrderDetailActivity activity) {
            reference = new WeakReference<OrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OrderDetailActivity activity = reference.get();
            if (activity == null)
                return;

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // AliPayResult parses the raw string from PayTask.pay, and only its status
                    // code is used here.
                    AliPayResult payResult = new AliPayResult((String) msg.obj);

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Both outcomes open the same result screen. The type extra is 1 for
                        // success and 0 otherwise, and the static orderPrice is passed along.
                        // Finishing this screen removes it from the back stack.
                        Intent intent = new Intent(activity, AliPayResultActivity.class);
                        intent.putExtra("type", 1);
                        intent.putExtra("orderPrice", orderPrice);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        Intent failedIntent = new Intent(activity, AliPayResultActivity.class);
                        failedIntent.putExtra("type", 0);
                        failedIntent.putExtra("orderPrice", orderPrice);
                        activity.startActivity(failedIntent);
                        activity.finish();
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // Shows a toast asking the user to pick another payment method because the
                    // Alipay client is missing.
                    AppUtils.showToast(activity, "您没有安装支付宝客户端，请选择其他支付方式");
                    break;
                }
            }
        }
    }

    /**
     * Created when the activity object is constructed. The same instance serves both the install
     * check and sendReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

    private boolean isWXAppInstalledAndSupported(IWXAPI api) {
        // Both conditions must hold. If the client is installed but too old, the toast is still
        // shown and false is returned.
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
                && api.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            AppUtils.showToast(OrderDetailActivity.this, "您没有安装微信客户端，请选择其他支付方式");
        }
        return sIsWXAppInstalledAndSupported;
    }

    // 微信支付
    private void weixinPay(String order_id) {
        // Built and signed in the same way as the Alipay order request, but posted to the WeChat
        // payment endpoint.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.WEIXINPAY)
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
                            WeixinPay weixinPay = new Gson().fromJson(s, WeixinPay.class);
                            if (weixinPay == null || !weixinPay.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(OrderDetailActivity.this, weixinPay.msg);
                                return;
                            }
                            wechatPay(weixinPay);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Every field except packageValue is copied from the server reply, including its sign. sendReq
     * passes the request to the WeChat client, and the payment outcome does not come back to this
     * method.
     */
    private void wechatPay(final WeixinPay weixinPay) {
        final PayReq request = new PayReq();
        request.appId = weixinPay.data.appid;
        request.partnerId = weixinPay.data.partnerid;
        request.prepayId = weixinPay.data.prepayid;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = weixinPay.data.noncestr;
        request.timeStamp = weixinPay.data.timestamp;
        request.sign = weixinPay.data.sign;
        msgApi.sendReq(request);
    }

}
