/*
 * Drives the connect-then-login sequence for the BLE pillow device handed over in the intent, then
 * reports the login outcome on EventBus as a DeviceBIndState. initData starts the connection, and
 * SDK results arrive in resultCallback. That callback records the step in type and forwards the
 * boolean outcome to mhandler. The handler requests login after a connection report and posts the
 * bind state after a login report. The iknow button calls finishActivity for the bind and
 * add-device screens, opens AutoActivity and closes this one.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralravik.R;
import com.ralravik.event.DeviceBIndState;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.LogUtils;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

import de.greenrobot.event.EventBus;

public class BindSucceedActivity extends BaseActivity {
    private BleDevice selectedBleDevice;
    private int type = 0;
    /**
     * Created as a field while the activity is constructed, so it runs on the main thread's
     * Looper. The message carries only the boolean result; the branch taken depends on the type
     * value that resultCallback set.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (type == 0) {
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(BindSucceedActivity.class, "连接设备==>>" + result);
                // Login is requested after any connection report, whether result is true or false.
                // Its outcome comes back through resultCallback as Method.LOGIN.
                MyApplication.pillowHelper.loginDevice(selectedBleDevice,1, resultCallback);
            } else if (type == 4) {
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(BindSucceedActivity.class, "登录设备==>>" + result);
                if (result) {
                    // Login success is published as state 3 and failure as state 1.
                    EventBus.getDefault().post(new DeviceBIndState(3));
                } else {
                    EventBus.getDefault().post(new DeviceBIndState(1));
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.activity_bindsucceed);
        selectedBleDevice = (BleDevice) getIntent().getSerializableExtra("selectedBleDevice");
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.iknow).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        MyApplication.pillowHelper.connDevice(selectedBleDevice, resultCallback);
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
            case R.id.iknow:
                finishActivity(BindDeviceActivity.class);
                finishActivity(AddDeviceActivity.class);
                Intent intent = new Intent(this, AutoActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Hands SDK results to mhandler instead of acting on them here, so the login call and the
     * EventBus posts run on the handler's thread. value must be a Boolean, because a null would
     * throw when unboxed. Other Method values are ignored.
     */
    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(Method method, Object value) {
            if (method == Method.CONNECT_DEVICE) {
                type = 0;
                Message msg = mhandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("result", (Boolean)value);
                msg.setData(b);
                msg.sendToTarget();
            }else if(method == Method.LOGIN){
                type = 4;
                Message msg = mhandler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("result", (Boolean)value);
                msg.setData(b);
                msg.sendToTarget();
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A null token removes every pending message, so a late connect or login result cannot
        // start a login or post a state after the screen is gone.
        mhandler.removeCallbacksAndMessages(null);
    }
}
