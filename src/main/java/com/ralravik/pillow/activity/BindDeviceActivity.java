/*
 * First step of binding a pillow: the screen shows an explanation, the back view closes it, and
 * the bind button opens AddDeviceActivity. It does not finish itself when starting the next
 * screen, so it stays in BaseActivity's list and on the back stack.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.view.View;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;

/**
 * 绑定枕头的第一步：说明，点按钮去搜索枕头。绑定成功后由BindSucceedActivity关闭
 */
public class BindDeviceActivity extends BaseActivity {

    @Override
    protected void initView() {
        setContentView(R.layout.activity_binddevice);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.binddevice).setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.binddevice:
                // Started without finishing this screen, so Back from the next screen returns
                // here.
                Intent intent = new Intent(this, AddDeviceActivity.class);
                startActivity(intent);
                break;
        }
    }
}
