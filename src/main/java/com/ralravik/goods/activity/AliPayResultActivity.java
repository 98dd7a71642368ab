/*
 * Shows the outcome of an Alipay payment from intent extras and leads back into MainActivity. A
 * type extra of 1 picks the success title and image. Any other value, including a missing one that
 * defaults to 0, shows failure. The price text is shown either way, and the back key is blocked so
 * the user leaves through one of the two buttons.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.main.BaseActivity;

public class AliPayResultActivity extends BaseActivity {

    private ImageView iv_pay_state;//支付状态图
    private TextView tv_paytype;//支付方式
    private TextView tv_price;//支付金额
    private Button gome;//我的订单
    private Button gohome;//回商城首页
    private TextView pay_title;
    private String price;
    private int type;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pay_result);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        // orderPrice is shown as given, without formatting; a missing extra leaves the text empty.
        price = intent.getStringExtra("orderPrice");
        findId();
    }

    //findViewById
    private void findId() {
        pay_title = (TextView) findViewById(R.id.pay_title);
        iv_pay_state = (ImageView) findViewById(R.id.iv_pay_state);
        tv_paytype = (TextView) findViewById(R.id.tv_paytype);
        tv_price = (TextView) findViewById(R.id.tv_price);
        gome = (Button) findViewById(R.id.gome);
        gohome = (Button) findViewById(R.id.gohome);
        if (type == 1) {
            pay_title.setText("订单支付成功");
            tv_price.setText(price);
            iv_pay_state.setImageResource(R.mipmap.pay_success);

        } else {
            pay_title.setText("订单支付失败");

            tv_price.setText(price);
            iv_pay_state.setImageResource(R.mipmap.pay_failure);
        }
    }

    @Override
    protected void initData() {
        // A fixed label; no extra changes it.
        tv_paytype.setText("支付方式:支付宝");
    }

    @Override
    protected void setListenr() {
        gome.setOnClickListener(this);
        gohome.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.gome:
                // Both buttons pop the top activity first and then open MainActivity, passing
                // btnUser or btnHome as the where extra.
                popTopActivity();
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("where","btnUser");
                startActivity(intent);
                break;
            case R.id.gohome:
                popTopActivity();
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("where","btnHome");
                startActivity(intent2);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //禁用返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super skips the default back handling, leaving the
            // two buttons as the way out; other keys go through the normal handling.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
