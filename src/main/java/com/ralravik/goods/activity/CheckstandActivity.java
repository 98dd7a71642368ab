/*
 * Runs a checkout screen. It asks the server for the order summary of the checked goods, then
 * shows the address, the goods rows and the price breakdown. It asks again whenever an address,
 * coupon or 乐币 choice changes. The last parsed response is kept in checkstand, and coupon_code,
 * use_integral and payType hold the user's current choices; the totals query and the order submit
 * both read this shared state. On submit it creates the order, fetches payment parameters for the
 * chosen channel and hands them to the Alipay or WeChat SDK. An Alipay result comes back through
 * UiHandler, which opens the result screen.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.ActionSheetDialog;
import com.ralravik.imageload.ImageManager;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Address;
import com.ralravik.model.AliPay;
import com.ralravik.model.AliPayResult;
import com.ralravik.model.Checkstand;
import com.ralravik.model.CouponSelect;
import com.ralravik.model.InvoiceSelect;
import com.ralravik.model.SubmitOrder;
import com.ralravik.model.WeixinPay;
import com.ralravik.user.MyOrderActivity;
import com.ralravik.user.OrderDetailActivity;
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

import okhttp3.Call;
import okhttp3.Request;

public class CheckstandActivity extends BaseActivity {
    private ImageView back;
    private TextView user_address;
    private TextView user_phone;
    private TextView user_name;
    private TextView pay_price;
    private Button bt_confirm;
    private LinearLayout ll_goods_list;
    private RelativeLayout rl_favorable;
    private TextView tv_favorablename;
    /**
     * Sent with every totals query and with the order itself; it is replaced only when a
     * CouponSelect event arrives.
     */
    private String coupon_code="";
    private TextView tv_lebi_rmb;
    private TextView tv_lebi;
    private CheckBox userlebi;
    private RelativeLayout rl_have_add;
    private RelativeLayout rl_no_add;
    private RelativeLayout rl_invoice;
    private RelativeLayout rl_paytype;
    private TextView tv_invoicename;
    /**
     * Last parsed CONFIRM response, null until the first reply arrives; the event handlers, the
     * checkbox listener and submitOrder read the current delivery address from it.
     */
    private Checkstand checkstand;
    private TextView tv_paytype;
    private TextView price1;
    private TextView price2;
    private TextView price3;
    /**
     * Pay-way code sent with the order, 105 or 106 as noted in submitOrder; the payment sheet
     * changes it together with the visible label, and submitOrder branches on it after the order
     * is created.
     */
    private String payType="105";
    /**
     * Set only by the 乐币 checkbox listener; showData also reads it to pick which 乐币 text to show.
     */
    private String use_integral="0";//是否用乐币（0不使用，1使用）

    /**
     * Message codes for UiHandler; the Alipay worker thread posts SDK_PAY_FLAG with the raw SDK
     * result string as msg.obj.
     */
    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;
    /**
     * Created when the activity instance is constructed; used both to check that the WeChat client
     * is usable and to send the PayReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

    /**
     * Assigned in initView; it must exist before aliPay's worker thread posts its result, or
     * sendMessage fails.
     */
    private UiHandler mHandler=null;
    /**
     * Static, so every instance shares one value. It is set from the shown total when an order
     * succeeds and read by UiHandler to pass to the result screen.
     */
    public static String orderPrice;
    @Override
    protected void initView() {
        setContentView(R.layout.activity_checkstand);
        // Registration lets the onEventMainThread methods below receive selections on the main
        // thread; onDestroy undoes it.
        EventBus.getDefault().register(this);
        findId();
        mHandler = new UiHandler(this);
    }


    /**
     * Re-queries totals for the picked address while keeping the current coupon and 乐币 flag. The
     * int delivery_id becomes a string by concatenation, so 12 is sent as "12". showData then
     * displays the address the server returns.
     */
    public void onEventMainThread(Address.DataEntity.DeliverysEntity entity) {
        if (entity!=null){
            getData(coupon_code,use_integral,entity.province,entity.city,entity.county,entity.address,entity.phone,entity.consignee,entity.delivery_id+"");
        }
    }
    /**
     * Stores the picked code, then re-queries with the address taken from the last response. It
     * therefore needs checkstand to have been loaded first.
     */
    public void onEventMainThread(CouponSelect couponSelect){
        if (couponSelect!=null){
            coupon_code=couponSelect.code;
            getData(coupon_code,use_integral,checkstand.data.delivery_address.province,checkstand.data.delivery_address.city,checkstand.data.delivery_address.county,checkstand.data.delivery_address.address,checkstand.data.delivery_address.phone,checkstand.data.delivery_address.consignee,checkstand.data.delivery_address.id);
        }
    }
    /**
     * Only the label changes; no re-query is made. Type 1 with a non-empty name shows that name,
     * and anything else shows the noinvoice string. submitOrder sends this label text as
     * fapiao_title, so the order carries exactly what is displayed.
     */
    public void onEventMainThread (InvoiceSelect invoiceSelect){
        if (invoiceSelect!=null){
            if (invoiceSelect.type==1&&!TextUtils.isEmpty(invoiceSelect.name)){
                tv_invoicename.setText(invoiceSelect.name);
            }else {
                tv_invoicename.setText(getResources().getString(R.string.noinvoice));
            }
        }
    }
    /**
     * Binds every view field; it has to run after setContentView, and before setListenr and
     * showData touch these fields.
     */
    private void findId() {
        back = (ImageView) findViewById(R.id.back);
        pay_price = (TextView) findViewById(R.id.pay_price);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        rl_have_add = (RelativeLayout) findViewById(R.id.rl_have_add);
        user_name = (TextView) findViewById(R.id.user_name);
        user_phone = (TextView) findViewById(R.id.user_phone);
        user_address = (TextView) findViewById(R.id.user_address);
        rl_no_add = (RelativeLayout) findViewById(R.id.rl_no_add);
        ll_goods_list = (LinearLayout) findViewById(R.id.ll_goods_list);
        rl_favorable = (RelativeLayout) findViewById(R.id.rl_favorable);
        tv_favorablename = (TextView) findViewById(R.id.tv_favorablename);
        tv_lebi = (TextView) findViewById(R.id.tv_lebi);
        tv_lebi_rmb = (TextView) findViewById(R.id.tv_lebi_rmb);
        userlebi = (CheckBox) findViewById(R.id.userlebi);
        rl_invoice = (RelativeLayout) findViewById(R.id.rl_invoice);
        tv_invoicename = (TextView) findViewById(R.id.tv_invoicename);
        rl_paytype = (RelativeLayout) findViewById(R.id.rl_paytype);
        tv_paytype = (TextView) findViewById(R.id.tv_paytype);
        price1 = (TextView) findViewById(R.id.price1);
        price2 = (TextView) findViewById(R.id.price2);
        price3 = (TextView) findViewById(R.id.price3);
    }

    @Override
    protected void initData() {
        // The first query carries empty address fields, so the server's reply decides which
        // address, if any, is shown.
        getData(coupon_code, use_integral,"","","","","","","");
    }



    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
        rl_have_add.setOnClickListener(this);
        rl_no_add.setOnClickListener(this);
        rl_favorable.setOnClickListener(this);
        rl_invoice.setOnClickListener(this);
        rl_paytype.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        // Each toggle re-queries totals with the new use_integral flag so the server recomputes
        // the 乐币 deduction. With no 乐币 available the box is forced back to unchecked. Before the
        // first response has loaded a toggle does nothing.
        userlebi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (checkstand == null) return;
                if (checkstand.data.user_integral<=0){
                    AppUtils.showToast(CheckstandActivity.this,"无可用乐币");
                    // Unchecking from here fires this listener again with b false, which reaches
                    // this branch again; that second setChecked(false) changes nothing, so the
                    // calls stop there.
                    userlebi.setChecked(false);
                }else {
                    userlebi.setChecked(b);
                    // The two branches differ only in the flag. Each re-query keeps the current
                    // coupon and the address from the last response.
                    if (b){
                        use_integral="1";
                        getData(coupon_code, use_integral,checkstand.data.delivery_address.province,checkstand.data.delivery_address.city,checkstand.data.delivery_address.county,checkstand.data.delivery_address.address,checkstand.data.delivery_address.phone,checkstand.data.delivery_address.consignee,checkstand.data.delivery_address.id);
                    }else {
                        use_integral="0";
                        getData(coupon_code, use_integral,checkstand.data.delivery_address.province,checkstand.data.delivery_address.city,checkstand.data.delivery_address.county,checkstand.data.delivery_address.address,checkstand.data.delivery_address.phone,checkstand.data.delivery_address.consignee,checkstand.data.delivery_address.id);
                    }

                }
            }
        });
    }

    @Override
    protected void processClick(View view) {
        // Dispatches on the id of the clicked view; only the views registered in setListenr reach
        // here.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bt_confirm:
                // Does nothing before a response has loaded; submits only when the last response
                // carried data, otherwise it repeats the server message.
                if (checkstand == null) return;
                if (checkstand.data!=null) {
                    submitOrder();
                }else {
                    AppUtils.showToast(this,checkstand.msg);
                }
                break;
            // Both address rows open the same selection screen, whether an address is currently
            // shown or not.
            case R.id.rl_have_add:
                startActivity(new Intent(this,SelectAddActivity.class));
                break;
            case R.id.rl_no_add:
                startActivity(new Intent(this,SelectAddActivity.class));
                break;
            case R.id.rl_favorable:
                startActivity(new Intent(this,CouponActivity.class));
                break;
            case R.id.rl_invoice:
                startActivity(new Intent(this,InvoiceActivity.class));
                break;
            case R.id.rl_paytype:
                payTpye();
                break;
        }
    }
    //支付方式
    private void payTpye() {
        new ActionSheetDialog(this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(true).addSheetItem("支付宝", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                payType="105";
                tv_paytype.setText("支付宝");
            }
        }).addSheetItem("微信", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                payType="106";
                tv_paytype.setText("微信");

            }
        }).show();
    }
    //获取数据
    private void getData (String coupon_code,String is_use_integra,String province,String city,String county,String address,String phone,String consignee,String delivery_id){
        Map<String,String> map=new HashMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());//登录标示
        map.put("cv", AppUtils.getVersionName());//版本标示 参数 对应APP版本号
        map.put("timestamp", DateUtils.getDateStr());//系统当前时间字符串
        map.put("coupon_code",coupon_code);
        map.put("is_use_integral",is_use_integra);
        map.put("delivery_address.province", province);
        map.put("delivery_address.city", city);
        map.put("delivery_address.county", county);
        map.put("delivery_address.address", address);
        map.put("delivery_address.phone", phone);
        map.put("delivery_address.consignee", consignee);
        map.put("delivery_address.id", delivery_id);
        // The signature covers only the entries put so far, so sign itself is left out. Any
        // parameter added after this line would not be covered.
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign",sign);

        OkHttpUtils.post().url(Constant.CONFIRM).params(map).tag(this)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                // Network errors are only logged, so the screen keeps whatever it showed before.
                LogUtils.info(GoodsDetailActivity.class,e+"=="+i);
            }

            @Override
            public void onResponse(String s, int j) {
                try {
                    LogUtils.info(GoodsDetailActivity.class,s);
                    // Assigned before any check, so even an error reply replaces the previous
                    // response.
                    checkstand=new Gson().fromJson(s,Checkstand.class);
                    // A 200 whose goods list is null falls through to the toast-and-finish branch.
                    // A null parse result makes the next check throw, and the empty catch swallows
                    // it, leaving the UI unchanged.
                    if (checkstand!=null&&checkstand.code.equals(Constant.CODE200)&&checkstand.data.checked_pros!=null){
                        showData();
                    }else if (checkstand.code.equals(Constant.CODE401)) {
                        tokenFailure();
                        finish();
                    } else {
                        AppUtils.showToast(CheckstandActivity.this, checkstand.msg);
                        finish();
                    }
                }catch (Exception e){

                }
            }
        });
    }
    //显示数据
    private void showData(){
        // The address line joins province, city, county and street with no separators; for
        // example, "A","B","C","D" shows as "ABCD".
        if (checkstand.data.delivery_address!=null){
            rl_have_add.setVisibility(View.VISIBLE);
            rl_no_add.setVisibility(View.GONE);
            user_name.setText(checkstand.data.delivery_address.consignee);
            user_phone.setText(checkstand.data.delivery_address.phone);
            String address=checkstand.data.delivery_address.province+checkstand.data.delivery_address.city+checkstand.data.delivery_address.county+checkstand.data.delivery_address.address;
            user_address.setText(address);
        }else {
            rl_have_add.setVisibility(View.GONE);
            rl_no_add.setVisibility(View.VISIBLE);
            // 没有地址：之后的查询和提交都带空地址，和首次加载一样
            Checkstand.DataEntity.DeliveryAddressEntity none=new Checkstand.DataEntity.DeliveryAddressEntity();
            // Filling every field lets the listeners and submitOrder read the address fields
            // without null checks.
            none.province=none.city=none.county=none.address=none.phone=none.consignee=none.id="";
            checkstand.data.delivery_address=none;
        }
        showGoods();
        // With 乐币 in use it shows the usable amount and its money value. Otherwise it shows the
        // balance and clears the money label.
        if (use_integral.equals("1")){
            tv_lebi.setText("本次可用"+checkstand.data.canuse_integral+"乐币抵");
            tv_lebi_rmb.setText(getResources().getString(R.string.RMB)+checkstand.data.canuse_integral_money);
        }else {
            tv_lebi.setText("您有"+checkstand.data.user_integral+"乐币");
            tv_lebi_rmb.setText("");
        }

        // The label is overwritten only when the server returns a code; otherwise it keeps its
        // earlier text.
        if (checkstand.data.coupon_code!=null){
            tv_favorablename.setText(checkstand.data.coupon_code);
        }
        // All four figures come straight from the server and are only formatted here. The discount
        // line gets a leading minus sign, and the amount due is later captured as orderPrice.
        price1.setText(getResources().getString(R.string.RMB)+AppUtils.numberFormat(checkstand.data.sum_item_price));
        price2.setText(getResources().getString(R.string.RMB)+AppUtils.numberFormat(checkstand.data.sum_express_charges));
        price3.setText(getResources().getString(R.string.RMB)+"-"+AppUtils.numberFormat(checkstand.data.sum_discount_price));
        pay_price.setText(getResources().getString(R.string.RMB)+AppUtils.numberFormat(checkstand.data.sum_needpay_price));
    }
    //显示商品
    private void showGoods(){
        // Clearing first makes each re-query replace the rows instead of appending a second copy.
        ll_goods_list.removeAllViews();
        for (int i=0;i<checkstand.data.checked_pros.size();i++){
            // Inflated without a parent, so the item root's layout_* attributes are not applied;
            // addView gives the row default LinearLayout parameters.
            final View view= LayoutInflater.from(this).inflate(R.layout.goods_item,null);
            ImageView good_image = (ImageView)view.findViewById(R.id.good_image);
            TextView goods_name = (TextView)view.findViewById(R.id.goods_name);
            TextView goods_size = (TextView)view.findViewById(R.id.goods_size);
            TextView goods_color= (TextView)view.findViewById(R.id.goods_color);
            TextView goods_price1 = (TextView)view.findViewById(R.id.goods_price1);
            TextView goods_price2 = (TextView)view.findViewById(R.id.goods_price2);
            TextView goods_number= (TextView)view.findViewById(R.id.goods_number);
            String url=checkstand.data.checked_pros.get(i).item_img_url;
            ImageManager.getImageManager().loadUrlImage(url,good_image);
            goods_name.setText(checkstand.data.checked_pros.get(i).item_name);
            // Entry 0 of sku_props_nv is shown as size and entry 1 as colour. A list with fewer
            // than two entries throws here, and the exception ends in the catch of getData's
            // onResponse, so the later rows and the prices are not drawn.
            goods_size.setText(checkstand.data.checked_pros.get(i).sku_props_nv.get(0));
            goods_color.setText(checkstand.data.checked_pros.get(i).sku_props_nv.get(1));
            goods_price1.setText(getResources().getString(R.string.RMB)+AppUtils.numberFormat(checkstand.data.checked_pros.get(i).buy_price));
            // setFlags replaces the paint's flags with exactly these two, giving the market price
            // a strike-through next to the buy price.
            goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            goods_price2.setText(getResources().getString(R.string.RMB)+AppUtils.numberFormat(checkstand.data.checked_pros.get(i).market_price));
            goods_number.setText("x"+checkstand.data.checked_pros.get(i).sku_num);
            ll_goods_list.addView(view);
        }
    }
    //提交订单
    private void submitOrder (){
        final Map<String,String> map=new HashMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());//登录标示
        map.put("cv", AppUtils.getVersionName());//版本标示 参数 对应APP版本号
        map.put("timestamp", DateUtils.getDateStr());//系统当前时间字符串
        map.put("coupon_code",coupon_code);//优惠券
        map.put("pay_way", payType);//支付方式( 微信支付:106， 支付宝支付:105 )
        map.put("use_integral",use_integral);//是否用乐币（0不使用，1使用）
        map.put("fapiao_title", tv_invoicename.getText().toString());//发票
        map.put("delivery_address.province", checkstand.data.delivery_address.province);
        map.put("delivery_address.city", checkstand.data.delivery_address.city);
        map.put("delivery_address.county", checkstand.data.delivery_address.county);
        map.put("delivery_address.address", checkstand.data.delivery_address.address);
        map.put("delivery_address.phone", checkstand.data.delivery_address.phone);
        map.put("delivery_address.consignee", checkstand.data.delivery_address.consignee);
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign",sign);
        OkHttpUtils.post().url(Constant.SUBMITORDER).params(map).tag(this)
                .build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // Shows a progress dialog before the request goes out. onAfter and onError both
                // dismiss it.
                dialogShow(false,null);
            }
            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                dialogDismiss();
            }
            @Override
            public void onError(Call call, Exception e, int i) {
dialogDismiss();
            }
            @Override
            public void onResponse(String s, int j) {
                try {
                    LogUtils.info(GoodsDetailActivity.class,s);
                    SubmitOrder submitOrder=new Gson().fromJson(s,SubmitOrder.class);
                    if (submitOrder!=null&&submitOrder.code.equals(Constant.CODE200)){
                        // Keeps the displayed total, including its RMB prefix, and clears the
                        // same-named static price fields on the two order screens.
                        orderPrice=pay_price.getText().toString();
                        MyOrderActivity.orderPrice = OrderDetailActivity.orderPrice = null;
                        if (payType.equals("105")){
                            ailipay(submitOrder);
                        }else {
                            // When the WeChat client is missing or too old, the check shows a
                            // toast and nothing further happens here.
                            if(isWXAppInstalledAndSupported(msgApi)){
                                weixinPay(submitOrder);
                            }
                        }
                    } else {
                        AppUtils.showToast(CheckstandActivity.this, submitOrder.msg);
                    }
                }catch (Exception e){

                }
            }
        });
    }

    //微信支付
    private void weixinPay(SubmitOrder submitOrder){
        Map<String,String> map=new HashMap<>();
        map.put("app_key",Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());//登录标示
        map.put("cv", AppUtils.getVersionName());//版本标示 参数 对应APP版本号
        map.put("timestamp", DateUtils.getDateStr());//系统当前时间字符串
        map.put("order_id",submitOrder.data.order_id);
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign",sign);
        OkHttpUtils.post().url(Constant.WEIXINPAY).params(map).tag(this)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.info(GoodsDetailActivity.class,e+"=="+i);
            }

            @Override
            public void onResponse(String s, int j) {
                try {
                    LogUtils.info(GoodsDetailActivity.class,s);
                    WeixinPay weixinPay=new Gson().fromJson(s,WeixinPay.class);
                    if (weixinPay!=null&&weixinPay.code.equals(Constant.CODE200)){
                        wechatPay(weixinPay);
                    }else {
                        AppUtils.showToast(CheckstandActivity.this,weixinPay.msg);
                    }
                }catch (Exception e){

                }
            }
        });
    }
    //支付宝支付
    private void ailipay(SubmitOrder submitOrder){
        Map<String,String> map=new HashMap<>();
        map.put("app_key",Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());//登录标示
        map.put("cv", AppUtils.getVersionName());//版本标示 参数 对应APP版本号
        map.put("timestamp", DateUtils.getDateStr());//系统当前时间字符串
        map.put("order_id",submitOrder.data.order_id);
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign",sign);
        OkHttpUtils.post().url(Constant.ALIPAY).params(map).tag(this)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.info(GoodsDetailActivity.class,e+"=="+i);
            }

            @Override
            public void onResponse(String s, int j) {
                try {
                    LogUtils.info(GoodsDetailActivity.class,s);
                    AliPay aliPay=new Gson().fromJson(s,AliPay.class);
                    if (aliPay!=null&&aliPay.code.equals(Constant.CODE200)){
                        aliPay(aliPay);
                    }else {
                        AppUtils.showToast(CheckstandActivity.this,aliPay.msg);
                    }
                }catch (Exception e){

                }
            }
        });
    }
    //支付宝
    private void aliPay(final AliPay aliPay){
        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread. The result
        // string is sent through mHandler, which handles it on the thread the handler was created
        // on.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CheckstandActivity.this);
                String result = alipay.pay(aliPay.data.order_string,true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    //微信
    private void wechatPay(WeixinPay weixinPay){
        // Every signed field comes from the server's reply, so the client computes no signature.
        // packageValue is the fixed value the WeChat SDK expects for app payments.
        PayReq request = new PayReq();
        request.appId = weixinPay.data.appid;
        request.partnerId = weixinPay.data.partnerid;
        request.prepayId= weixinPay.data.prepayid;
        request.packageValue = "Sign=WXPay";
        request.nonceStr= weixinPay.data.noncestr;
        request.timeStamp= weixinPay.data.timestamp;
        request.sign= weixinPay.data.sign;
        msgApi.sendReq(request);
    }
    private boolean isWXAppInstalledAndSupported(IWXAPI api) {
        // Both conditions must hold: the client has to be installed and has to support the payment
        // API.
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled()&& api.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            AppUtils.showToast(this,"您没有安装微信客户端，请选择其他支付方式");
        }
        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Clears the stored token and opens the login screen; the caller finishes this activity
     * afterwards.
     */
    private void tokenFailure() {
        SpUtils.put("token", "");
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown so that no more selection events reach the
        // destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Holds the activity only through a WeakReference; if the activity is already gone, the
     * message is dropped.
     */
    private class UiHandler extends Handler {
        private WeakReference<CheckstandActivity> reference;
        public UiHandler(CheckstandActivity activity) {
            reference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final CheckstandActivity activity = reference.get();
            if (activity != null) {
                switch (msg.what){
                    case SDK_PAY_FLAG:
                        // Whatever the outcome, the same result screen opens: type 1 on "9000",
                        // type 0 otherwise. It carries the saved orderPrice, and the checkout
                        // screen closes in both cases.
                        AliPayResult payResult = new AliPayResult((String) msg.obj);
                        String resultStatus = payResult.getResultStatus();
                        // resultStatus 为"9000"则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Intent i=new Intent(activity, AliPayResultActivity.class);
                            i.putExtra("type",1);
                            i.putExtra("orderPrice",orderPrice);
                            activity.startActivity(i);
                            activity.finish();
                        } else {
                            Intent i2=new Intent(activity, AliPayResultActivity.class);
                            i2.putExtra("type",0);
                            i2.putExtra("orderPrice",orderPrice);
                            activity.startActivity(i2);
                            activity.finish();
                        }
                        break;
                    case SDK_CHECK_FLAG:
                        // Only shows a toast; the screen stays open so another pay way can be
                        // chosen.
                        AppUtils.showToast(activity, "您没有安装支付宝客户端，请选择其他支付方式");
                        break;
                }
            }
        }
    }
}
