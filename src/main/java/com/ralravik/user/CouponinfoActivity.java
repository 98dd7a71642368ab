/*
 * Displays the string passed in the url intent extra as plain text in a TextView. If the extra is
 * missing or empty, the view keeps its layout text. url is read in initView before initData uses
 * it, and the only action is the back button, which closes the screen.
 */
package com.ralravik.user;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;

public class CouponinfoActivity extends BaseActivity {
    private TextView tv_info;
    private String url;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_coupon_info);
        url = getIntent().getStringExtra("url");
        findViewById(R.id.back).setOnClickListener(this);
        tv_info = (TextView) findViewById(R.id.tv_info);
    }

    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(url)) tv_info.setText(url);
    }

    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

}
