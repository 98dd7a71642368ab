/*
 * Binds a pillow found over Bluetooth. On start, a device already saved as JSON under "Device" is
 * shown as a card; otherwise Bluetooth is checked, enabled through the system request if needed,
 * and a scan is started. The scan listener keeps the last device reported and, when the scan
 * finishes, shows either the device card or the empty view. Tapping the card saves the device as
 * JSON under "Device" and opens BindSucceedActivity. A declined Bluetooth request also ends on the
 * empty view.
 */
package com.ralravik.pillow.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.BleScanListener;

/**
 * 绑定枕头
 */
public class AddDeviceActivity extends BaseActivity {

    private ImageView anim_img;
    private LinearLayout mydevice_ll;
    private LinearLayout mydevice_rl;
    private TextView mydevice_name;
    private TextView mydevice_id;
    private LinearLayout nodata;
    private FrameLayout search_fl;
    private ImageView search;
    /**
     * Loaded from storage by havaDevice or set by the scan; during a scan each new device replaces
     * the previous one.
     */
    private BleDevice selectedBleDevice;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_adddevice);
        // The back listener is set here rather than in setListenr, which covers the two other
        // clickable views.
        findViewById(R.id.back).setOnClickListener(this);
        anim_img = (ImageView) findViewById(R.id.anim_img);

        mydevice_ll = (LinearLayout) findViewById(R.id.mydevice_ll);
        mydevice_rl = (LinearLayout) findViewById(R.id.mydevice_rl);
        mydevice_name = (TextView) findViewById(R.id.mydevice_name);
        mydevice_id = (TextView) findViewById(R.id.mydevice_id);
        nodata = (LinearLayout) findViewById(R.id.nodata);

        search_fl = (FrameLayout) findViewById(R.id.search_fl);
        search = (ImageView) findViewById(R.id.search);
    }

    @Override
    protected void initData() {
        // havaDevice also fills selectedBleDevice, so showDeviceInfo has a device to display in
        // this branch.
        if(havaDevice()){
            mydevice_ll.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
            search_fl.setVisibility(View.GONE);
            showDeviceInfo();
        }else{
            mydevice_ll.setVisibility(View.GONE);
            nodata.setVisibility(View.GONE);
            search_fl.setVisibility(View.VISIBLE);
            checkBlue();
        }
    }

    @Override
    protected void setListenr() {
        mydevice_rl.setOnClickListener(this);
        search.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search:
                // The scan animation image is hidden when a scan finishes, so a repeat search
                // shows it again first.
                anim_img.setVisibility(View.VISIBLE);
                mydevice_ll.setVisibility(View.GONE);
                nodata.setVisibility(View.GONE);
                search_fl.setVisibility(View.VISIBLE);
                checkBlue();
                break;
            case R.id.mydevice_rl:
                bindDevice();
                break;
        }
    }

    private void showDeviceInfo() {
        // Needs a non-null selectedBleDevice; both callers only reach it after checking that.
        mydevice_name.setText(selectedBleDevice.deviceName);
        mydevice_id.setText(selectedBleDevice.deviceId);
    }

    private void bindDevice() {
        Gson gson = new Gson();
        // The stored JSON is what havaDevice parses back on the next start.
        String device = gson.toJson(selectedBleDevice);
        if (TextUtils.isEmpty(device)) {
            SpUtils.put("Device", "");
        } else {
            SpUtils.put("Device", device);
        }
        Intent intent = new Intent(this, BindSucceedActivity.class);
        // The device object itself is also passed on to the success screen.
        intent.putExtra("selectedBleDevice", selectedBleDevice);
        startActivity(intent);
    }

    private static final int REQCODE_OPEN_BT = 1;

    /**
     * 判断蓝牙是否开启
     */
    private void checkBlue() {
        boolean isOpen = MyApplication.pillowHelper.isBluetoothOpen();
        // 打开蓝牙，如未打开
        if (!isOpen) {
            // Opens the system request to enable Bluetooth; the answer arrives in onActivityResult
            // under REQCODE_OPEN_BT.
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, REQCODE_OPEN_BT);
        } else {
            searchDevice();
        }
    }

    /**
     * 查询设备
     */
    private void searchDevice() {
        MyApplication.pillowHelper.scanBleDevice(bleScanListener);
    }

    /**
     * 判断是否绑定设备
     */
    private Boolean havaDevice() {
        String device = SpUtils.getString(this, "Device", "");
        // Malformed JSON is caught and leaves selectedBleDevice unchanged, which is null on a
        // first start.
        if (!TextUtils.isEmpty(device)) {
            try {
                Gson gson = new Gson();
                selectedBleDevice = gson.fromJson(device, BleDevice.class);
            } catch (Exception e) {
            }
        }
        // The result depends on the field, not only on storage, so a device already found by a
        // scan also counts.
        if (selectedBleDevice != null) {
            return true;
        } else {
            return false;
        }
    }

    private BleScanListener bleScanListener = new BleScanListener() {

        @Override
        public void onBleScanStart() {
            startAnimation();

        }

        @Override
        public void onBleScan(final BleDevice device) {
            // Writes the field on the UI thread, where the finish handler and the views read it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectedBleDevice = device;
                }
            });
        }

        @Override
        public void onBleScanFinish() {
            stopAnimation();
            anim_img.setVisibility(View.GONE);
            // Whether any device was reported during the scan decides between the device card and
            // the empty view.
            if (selectedBleDevice != null) {
                mydevice_ll.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
                search_fl.setVisibility(View.GONE);
                showDeviceInfo();
            } else {
                mydevice_ll.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                search_fl.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 开始扫描动画
     */
    private void startAnimation() {
        // The image's background must be an AnimationDrawable; the running check avoids restarting
        // an animation already playing.
        AnimationDrawable anim = (AnimationDrawable) anim_img.getBackground();
        if (!anim.isRunning())
            anim.start();
    }

    /**
     * 停止扫描动画
     */
    private void stopAnimation() {
        AnimationDrawable anim = (AnimationDrawable) anim_img.getBackground();
        if (anim.isRunning())
            anim.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info(AddDeviceActivity.class, "requestCode" + requestCode + "===resultCode" + resultCode);
        // RESULT_OK for the Bluetooth request calls checkBlue again, which now finds Bluetooth on
        // and scans. Any other result, such as the user declining, shows the empty view whatever
        // the request code.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQCODE_OPEN_BT) {
                    checkBlue();
                }
                break;
            default:
                mydevice_ll.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
                search_fl.setVisibility(View.GONE);
                break;
        }
    }
}
