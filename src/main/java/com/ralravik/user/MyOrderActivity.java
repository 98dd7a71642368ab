/*
 * Shows the signed-in user's orders in a paged, pull-to-refresh list filtered by five tabs, and
 * runs the actions each order row offers: cancel, confirm receipt, review, track shipping, and pay
 * again through Alipay or WeChat. Every server call builds a parameter map with the app key,
 * token, version and timestamp, adds a sign computed over those entries, and POSTs it with
 * OkHttpUtils. orderType and next_page are shared state: tab clicks, pull refresh, load-more, the
 * review event and a successful cancel or receipt all set them and then call getOrder, whose
 * response either replaces or appends adapter rows. Alipay runs on a worker thread and reports
 * back through UiHandler, which opens the result screen and closes this list.
 */
package com.ralravik.user;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CheckstandActivity;
import com.ralravik.goods.activity.AliPayResultActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.AliPay;
import com.ralravik.model.AliPayResult;
import com.ralravik.model.AppraiseInfo;
import com.ralravik.model.Captcha;
import com.ralravik.model.MyOrder;
import com.ralravik.model.WeixinPay;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.OrderAdapter;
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

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

//我的订单
public class MyOrderActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * The number is sent as the type parameter of the list request, so changing it has no effect
     * until getOrder runs again.
     */
    private int orderType = 0; //0 全部， 5待付款， 6 待发货， 7待收货， 8待评价
    private TextView order_all; //全部
    private TextView wait_pay; //待付款
    private TextView wait_send; //待发货
    private TextView wait_receiving; //待收货
    private TextView wait_evaluate; //待评价
    private BGARefreshLayout mRefreshLayout;
    private ListView listview;
    private OrderAdapter adapter;
    /**
     * Holds the last parsed list response; load-more reads its data.next_page to decide whether
     * another page exists, and showData reads its orders.
     */
    private MyOrder myOrder;
    /**
     * Page number for the next getOrder call. Refresh paths reset it to 1, load-more moves it to
     * the server's next page, and a failed load-more steps it back by one.
     */
    private int next_page = 1;
    private ImageView empty;
    /**
     * Created in initView; the Alipay worker thread posts its result here so the result screen is
     * started from the handler's thread.
     */
    private UiHandler mHandler = null;
    /**
     * Message codes read by UiHandler: SDK_PAY_FLAG carries the Alipay result string in msg.obj,
     * and SDK_CHECK_FLAG only shows a toast.
     */
    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;
    /**
     * Static, so the value outlives this instance: it is set when a payment starts from this list
     * and read by UiHandler when it builds the result screen intent.
     */
    public static String orderPrice;
    /**
     * Built at field initialization with this activity as context, and used both for the install
     * check and to send the WeChat pay request.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID");//微信支付注册

    /**
     * 收到评价信息事件后刷新订单
     * @param appraiseInfo
     */
    public void onEventMainThread(AppraiseInfo appraiseInfo) {
        // Reloads from page 1 and replaces the list, as a pull refresh does.
        next_page = 1;
        getOrder(false);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_myorder);
        // Registered here and unregistered in onDestroy, so the review event only reaches this
        // activity while it exists.
        EventBus.getDefault().register(this);
        findViewById(R.id.back).setOnClickListener(this);
        // The no-argument Handler constructor binds to the looper of the thread running initView,
        // so messages posted from the pay thread are handled there.
        mHandler = new UiHandler(this);
        findId();
    }

    private void findId() {
        order_all = (TextView) findViewById(R.id.order_all);
        wait_pay = (TextView) findViewById(R.id.wait_pay);
        wait_send = (TextView) findViewById(R.id.wait_send);
        wait_receiving = (TextView) findViewById(R.id.wait_receiving);
        wait_evaluate = (TextView) findViewById(R.id.wait_evaluate);
        mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
        listview = (ListView) findViewById(R.id.listview);
        empty = (ImageView) findViewById(R.id.empty_layout);

        // The delegate receives both the pull-down refresh and the load-more callbacks, which are
        // implemented near the end of this class.
        mRefreshLayout.setDelegate(this);
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    @Override
    protected void initData() {
        adapter = new OrderAdapter(this);
        listview.setAdapter(adapter);
        // Each row button reports a numeric action code together with its order; a code other than
        // the five handled below does nothing.
        adapter.buttonOnclick(new OrderAdapter.OnclickDoing() {
            @Override
            public void doing(int type, MyOrder.DataEntity.OrdersEntity ordersEntity) {

                if (type == 10) { //取消订单
                    cancelOrder(ordersEntity.order_id);
                } else if (type == 20) { //支付
                    // The price is formatted and stored in the static field before the payment
                    // request, so the Alipay result screen can show it later.
                    orderPrice = AppUtils.numberFormat(ordersEntity.pay_amount);
                    // The other two screens' static prices are cleared, leaving only this list's
                    // value set for the payment just started.
                    CheckstandActivity.orderPrice = OrderDetailActivity.orderPrice = null;
                    // A pay_way value other than 105 or 106 starts no payment at all.
                    if (ordersEntity.pay_way == 105) { //105 支付宝 106微信
                        ailipay(ordersEntity.order_id);
                    } else if (ordersEntity.pay_way == 106) {

                        // When WeChat is missing or cannot handle the API, the check shows a toast
                        // and no request is sent.
                        if (isWXAppInstalledAndSupported(msgApi)) { //支持微信支付
                            weixinPay(ordersEntity.order_id);
                        }
                    }
                } else if (type == 30) { //评价
                    Intent intent = new Intent(MyOrderActivity.this, EvaluateActivity.class);
                    intent.putExtra("orderinfo", ordersEntity);
                    startActivity(intent);
                } else if (type == 40) {  //确认收货
                    orderReceiving(ordersEntity.order_id);
                } else if (type == 50) {//查看物流

                    Intent intent = new Intent(MyOrderActivity.this, OrderTraceActivity.class);
                    intent.putExtra("order_id", ordersEntity.order_id);
                    startActivity(intent);

                }
            }
        });
        // The first load uses the initial tab 0 and page 1 and replaces the empty list.
        getOrder(false);
    }

    @Override
    protected void setListenr() {
        order_all.setOnClickListener(this);
        wait_pay.setOnClickListener(this);
        wait_send.setOnClickListener(this);
        wait_receiving.setOnClickListener(this);
        wait_evaluate.setOnClickListener(this);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the all-orders tab each row carries its own status in order_type; a filtered
                // tab uses its own code for every row, so any row tapped under the wait_pay tab is
                // opened with 5.
                int myType;
                if (orderType == 0) { //全部列表
                    myType = adapter.getItem(position).order_type;
                } else {
                    myType = orderType;
                }
                String orderId = adapter.getItem(position).order_id;
                Intent intent = new Intent(MyOrderActivity.this, OrderDetailActivity.class);
                intent.putExtra("orderType", myType);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        // Each tab click follows the same steps: store its type, restart at page 1, replace the
        // list, then paint its own label black and the other four grey.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.order_all: //全部
                orderType = 0;
                next_page = 1;
                getOrder(false);
                order_all.setTextColor(getResources().getColor(R.color.black));
                wait_pay.setTextColor(getResources().getColor(R.color.c_999999));
                wait_send.setTextColor(getResources().getColor(R.color.c_999999));
                wait_receiving.setTextColor(getResources().getColor(R.color.c_999999));
                wait_evaluate.setTextColor(getResources().getColor(R.color.c_999999));
                break;
            case R.id.wait_pay: //未付款
                orderType = 5;
                next_page = 1;
                getOrder(false);
                order_all.setTextColor(getResources().getColor(R.color.c_999999));
                wait_pay.setTextColor(getResources().getColor(R.color.black));
                wait_send.setTextColor(getResources().getColor(R.color.c_999999));
                wait_receiving.setTextColor(getResources().getColor(R.color.c_999999));
                wait_evaluate.setTextColor(getResources().getColor(R.color.c_999999));
                break;
            case R.id.wait_send: //待发货
                orderType = 6;
                next_page = 1;
                getOrder(false);
                order_all.setTextColor(getResources().getColor(R.color.c_999999));
                wait_pay.setTextColor(getResources().getColor(R.color.c_999999));
                wait_send.setTextColor(getResources().getColor(R.color.black));
                wait_receiving.setTextColor(getResources().getColor(R.color.c_999999));
                wait_evaluate.setTextColor(getResources().getColor(R.color.c_999999));
                break;
            case R.id.wait_receiving: //待收货
                orderType = 7;
                next_page = 1;
                getOrder(false);
                order_all.setTextColor(getResources().getColor(R.color.c_999999));
                wait_pay.setTextColor(getResources().getColor(R.color.c_999999));
                wait_send.setTextColor(getResources().getColor(R.color.c_999999));
                wait_receiving.setTextColor(getResources().getColor(R.color.black));
                wait_evaluate.setTextColor(getResources().getColor(R.color.c_999999));
                break;
            case R.id.wait_evaluate: //待评价
                orderType = 8;
                next_page = 1;
                getOrder(false);
                order_all.setTextColor(getResources().getColor(R.color.c_999999));
                wait_pay.setTextColor(getResources().getColor(R.color.c_999999));
                wait_send.setTextColor(getResources().getColor(R.color.c_999999));
                wait_receiving.setTextColor(getResources().getColor(R.color.c_999999));
                wait_evaluate.setTextColor(getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * 结束刷新
     */
    private void finishRefresh() {
        // Both are ended because one response handler serves refresh and load-more alike, and only
        // one of them is running at a time.
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
    }

    /**
     * 获取订单
     */
    private void getOrder(final boolean flag) {
        // flag true appends the next page for load-more; false replaces the list and shows the
        // empty image when nothing comes back. The request sends the current orderType and
        // next_page, so callers set those first. A TreeMap keeps the keys in alphabetical order.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("type", orderType + "");
        map.put("page_no", next_page + "");
        // The sign is computed before it is put into the map, so it covers the other six entries
        // but not itself.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.ORDERLIST)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // A loading dialog is shown before the request and dismissed in onAfter;
                        // onError dismisses it as well.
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
                        // A failed load-more keeps the orders shown and goes back a page, so the
                        // same page is asked for again.
                        if (flag) {
                            next_page--;
                        } else {
                            listview.setVisibility(View.GONE);
                            empty.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        finishRefresh();
                        try {
                            // The list is shown first on every response; the no-data branch below
                            // hides it again for a replace load.
                            listview.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.GONE);
                            LogUtils.info(MyOrderActivity.class, response);
                            myOrder = new Gson().fromJson(response, MyOrder.class);
                            // A 200 response with no orders falls to the last branch and shows the
                            // empty image, the same as on a network error; an appended page leaves
                            // the orders already shown.
                            if (myOrder != null && myOrder.code.equals(Constant.CODE200) &&
                                    myOrder.data != null && myOrder.data.orders != null &&
                                    myOrder.data.orders.size() > 0) {
                                showData(flag);
                            } else if (myOrder.code.equals(Constant.CODE401)) {
                                AppUtils.showToast(MyOrderActivity.this, myOrder.msg);
                            } else if (!flag) {
                                listview.setVisibility(View.GONE);
                                empty.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }


    /**
     * 取消订单
     */
    private void cancelOrder(final String order_id) {
        // Same signing pattern as getOrder, with the order id and a fixed reason text in place of
        // type and page.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        // The same reason string is sent for every cancel; the user is not asked for one.
        map.put("reason", "不想买了");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.CANCELORDER)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // The response is parsed into Captcha only to read its code and msg.
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                // On success the list is reloaded from page 1 so the changed order
                                // status shows. On failure the server message is shown.
                                next_page = 1;
                                getOrder(false);
                            } else {
                                AppUtils.showToast(MyOrderActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }


    /**
     * 确认收货
     */
    private void orderReceiving(final String order_id) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.CONFIRMORDER)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                // Confirming receipt changes the order status, so the list is
                                // fetched again from page 1.
                                next_page = 1;
                                getOrder(false);
                            } else {
                                AppUtils.showToast(MyOrderActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * 请求支付宝
     */
    private void ailipay(final String order_id) {
        Map<String, String> map = new HashMap<>();
        map.put("app_key", Constant.APPKEY);
        // Here the token is read from MyApplication, while the list, cancel and receipt calls read
        // it from SpUtils.
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        // As in the other calls, the sign is computed before the sign key is added.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.ALIPAY)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.info(MyOrderActivity.class, e + "==" + id);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(MyOrderActivity.class, response);
                            AliPay aliPay = new Gson().fromJson(response, AliPay.class);
                            // On success the server's order data goes to aliPay, which runs the
                            // Alipay SDK; otherwise the server message is shown and nothing else
                            // happens.
                            if (aliPay != null && aliPay.code.equals(Constant.CODE200)) {
                                aliPay(aliPay);
                            } else {
                                AppUtils.showToast(MyOrderActivity.this, aliPay.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }


    /**
     * 支付宝支付
     */
    private void aliPay(final AliPay aliPay) {
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and hands its
        // result string to mHandler, whose handleMessage runs on the handler's thread rather than
        // the worker.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MyOrderActivity.this);
                // order_string is the payment string prepared by the server; true asks the SDK to
                // show its loading indicator.
                String result = alipay.pay(aliPay.data.order_string, true);

                // SDK_PAY_FLAG routes the message to the Alipay branch of UiHandler.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // A new thread is started for each payment and is not kept after it ends.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 判断是否安装微信
     */
    private boolean isWXAppInstalledAndSupported(IWXAPI msgApi) {
        // Both checks must pass; an installed client that reports no API support still returns
        // false and shows the toast.
        boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();

        if (!sIsWXAppInstalledAndSupported) {
            AppUtils.showToast(this, "您没有安装微信客户端，请选择其他支付方式");
        }
        return sIsWXAppInstalledAndSupported;
    }


    /**
     * 请求微信支付
     */
    private void weixinPay(final String order_id) {
        // Same request shape as ailipay, sent to the WeChat pay endpoint; the response carries the
        // prepared payment fields.
        Map<String, String> map = new HashMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("order_id", order_id);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.WEIXINPAY)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.info(MyOrderActivity.class, e + "==" + id);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(MyOrderActivity.class, response);
                            WeixinPay weixinPay = new Gson().fromJson(response, WeixinPay.class);
                            // On success the prepared fields are passed to wechatPay; otherwise
                            // the server message is shown.
                            if (weixinPay != null && weixinPay.code.equals(Constant.CODE200)) {
                                wechatPay(weixinPay);
                            } else {
                                AppUtils.showToast(MyOrderActivity.this, weixinPay.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * 微信支付
     */
    private void wechatPay(WeixinPay weixinPay) {
        // Every field except packageValue comes from the server response; packageValue is the
        // fixed value the WeChat SDK uses for app payments.
        PayReq request = new PayReq();
        request.appId = weixinPay.data.appid;
        request.partnerId = weixinPay.data.partnerid;
        request.prepayId = weixinPay.data.prepayid;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = weixinPay.data.noncestr;
        request.timeStamp = weixinPay.data.timestamp;
        request.sign = weixinPay.data.sign;
        // sendReq hands the request to the WeChat client; the payment outcome is not returned to
        // this method.
        msgApi.sendReq(request);
    }

    /**
     * 更新界面
     */
    private void showData(boolean flag) {
        // The adapter is given the current tab on each load, since the tab may have changed since
        // the previous one.
        adapter.setOrderType(orderType);
        // flag true adds the new page below the rows already shown; false replaces them, as after
        // a tab switch or refresh.
        if (flag) {
            adapter.appendGoodsList(myOrder.data.orders);
        } else {
            adapter.setGoodsList(myOrder.data.orders);
        }

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Pull-down restarts at page 1 and replaces the list, whatever page had been reached.
        next_page = 1;
        getOrder(false);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Load-more only asks for a page when the server's next_page differs from the page just
        // requested. Example: page 1 returned next_page 2, so page 2 is fetched and appended; if
        // page 2 fails, onError steps back to 1, and the next load-more compares 1 with the stored
        // 2 and asks for page 2 again. A response whose next_page equals the page requested stops
        // further loading.
        if (myOrder != null && myOrder.data != null && next_page != myOrder.data.next_page) {
            next_page = myOrder.data.next_page;
            getOrder(true);
        }
        // False is returned on every path, whether or not a page request was started.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no review event is delivered to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Holds the activity weakly; a result arriving after the activity has been collected is
     * dropped by the null check below.
     */
    private class UiHandler extends Handler {
        private WeakReference<MyOrderActivity> reference;

        public UiHandler(MyOrderActivity reference) {
            this.reference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyOrderActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // AliPayResult parses the raw SDK string; only its resultStatus decides the
                    // branch.
                    AliPayResult payResult = new AliPayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent intent = new Intent(activity, AliPayResultActivity.class);
                        // Type 1 tells the result screen the payment succeeded; this list is
                        // finished so returning skips it.
                        intent.putExtra("type", 1);
                        intent.putExtra("orderPrice", orderPrice);
                        activity.startActivity(intent);
                        activity.finish();

                    } else {

                        // Any status other than 9000 opens the same result screen with type 0;
                        // both branches pass the static orderPrice and close this list.
                        Intent intent = new Intent(activity, AliPayResultActivity.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("orderPrice", orderPrice);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
                }

                case SDK_CHECK_FLAG: {
                    AppUtils.showToast(activity, "您没有安装支付宝客户端，请选择其他支付方式");
                    break;
                }
                default:
                    break;
            }
        }
    }
}
