/*
 * Shows the result of a WeChat payment. initView sets the layout, finds the views through findId,
 * creates an API instance and passes it the launching intent, and onNewIntent does the same for
 * later intents. onResp only reacts to type 5 (payment) responses. It copies a price from the
 * static orderPrice fields of three other activities and sets the title and icon from errCode. The
 * back key is ignored, so the two buttons, which reopen MainActivity with a "where" extra, are the
 * way out.
 */
package com.ralravik.wxapi;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.goods.activity.CheckstandActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.user.MyOrderActivity;
import com.ralravik.user.OrderDetailActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pay_result);
        // The views must be found before handleIntent, because the response handler writes to
        // them.
        findId();

        // This instance is created without a signature-check argument, and registerApp is never
        // called on it here.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    private TextView pay_title;
    private ImageView iv_pay_state;
    private TextView tv_paytype;
    private TextView tv_price;
    private Button gome;
    private Button gohome;

    private void findId() {
        pay_title = (TextView) findViewById(R.id.pay_title);
        iv_pay_state = (ImageView) findViewById(R.id.iv_pay_state);
        tv_paytype = (TextView) findViewById(R.id.tv_paytype);
        tv_price = (TextView) findViewById(R.id.tv_price);
        gome = (Button) findViewById(R.id.gome);
        gohome = (Button) findViewById(R.id.gohome);
    }

    @Override
    protected void initData() {
        tv_paytype.setText("支付方式:微信");
    }

    @Override
    protected void setListenr() {
        // Both buttons share this activity as their listener, and their ids are told apart in
        // processClick.
        gome.setOnClickListener(this);
        gohome.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        // Each branch calls popTopActivity first and then starts MainActivity, with "where" set to
        // "btnUser" for gome and "btnHome" for gohome. Clicks on any other id do nothing.
        switch (v.getId()) {
            case R.id.gome:
                popTopActivity();
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("where", "btnUser");
                startActivity(intent2);
                break;
            case R.id.gohome:
                popTopActivity();
                Intent intent1 = new Intent(this, MainActivity.class);
                intent1.putExtra("where", "btnHome");
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: 微信支付的响应
        if (resp.getType() == 5) {
            // Uses the first non-empty orderPrice, checked in order Checkstand, MyOrder,
            // OrderDetail. Each of them clears the other two when it sets its own, so only the
            // order being paid has one; if all are empty the price text is left unchanged.
            if (!TextUtils.isEmpty(CheckstandActivity.orderPrice)) {
                tv_price.setText(CheckstandActivity.orderPrice);
            } else if (!TextUtils.isEmpty(MyOrderActivity.orderPrice)) {
                tv_price.setText(MyOrderActivity.orderPrice);
            } else if (!TextUtils.isEmpty(OrderDetailActivity.orderPrice)) {
                tv_price.setText(OrderDetailActivity.orderPrice);
            }
            // Only errCode 0 (ERR_OK) counts as success. Any other code, including a user cancel,
            // shows the failure title and icon.
            if (resp.errCode == 0) {
                pay_title.setText("订单支付成功");
                iv_pay_state.setImageResource(R.mipmap.pay_success);
            } else {
                pay_title.setText("订单支付失败");
                iv_pay_state.setImageResource(R.mipmap.pay_failure);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The method is left empty and does not call super, so pressing back does nothing on this
     * screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
