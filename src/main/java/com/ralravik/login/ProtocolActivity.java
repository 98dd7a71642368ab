/*
 * Screen that displays the user agreement layout and closes when the back view is tapped; it loads
 * no data.
 */
package com.ralravik.login;

import android.view.View;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;

/**
 * 用户注册协议
 */
public class ProtocolActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_protocol);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        // Clicks go to BaseActivity.onClick, which forwards them to processClick.
        findViewById(R.id.back).setOnClickListener(this);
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
