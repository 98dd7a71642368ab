/*
 * Shows the bound pillow device's model, id, battery level and firmware version, and lets the user
 * unbind it. initData reads the saved device JSON and asks the SDK helper for power and version.
 * Both answers arrive through resultCallback, which updates the matching text views. Unbinding
 * turns Bluetooth off, announces the change on EventBus, clears the saved device and auto time,
 * and closes the screen.
 */
package com.ralravik.pillow.activity;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.event.DeviceBIndState;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

import de.greenrobot.event.EventBus;

public class MyDeviceActivity extends BaseActivity
{
	
	private TextView type,device_id,firmware,electricq;
	private BleDevice bleDevice;
	
	
	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_mydevice);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.unbind).setOnClickListener(this);
		type=(TextView) findViewById(R.id.type);
		device_id=(TextView) findViewById(R.id.device_id);
		firmware=(TextView) findViewById(R.id.firmware);
		electricq=(TextView) findViewById(R.id.electricq);
		
	}

	@Override
	protected void initData()
	{
		getDeviceinfo();
	}
	/**
	 * Both SDK requests share this callback, and the method argument tells which answer arrived. A
	 * power result of 85 shows as "85%", while -1 leaves the battery text as it was.
	 */
	private final ResultCallback resultCallback = new ResultCallback()
	{
		@Override
		public void onResult(Method method, Object result)
		{
			// The views are changed inside runOnUiThread, so the update runs on the UI thread
			// whatever thread delivered the result.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (method == Method.GET_DEVICE_POWER)
					{
						Integer res = (Integer) result;
						if(res!=-1){
							electricq.setText(res+"%");
						}
					}
					else if (method == Method.GET_DEVICE_VERSION)
					{
						if (result != null)
						{
							String ver = result.toString();
							firmware.setText(ver);
						}
					}
				}
			});
		}
	};
	private void getDeviceinfo()
	{
		String device = SpUtils.getString(this, "Device", "");
		// With no saved device, nothing is requested and all four fields keep their layout text.
		if(TextUtils.isEmpty(device)){
			return;
		}
		try
		{
			MyApplication.pillowHelper.getDevicePower(resultCallback);
			MyApplication.pillowHelper.getDeviceVersion(resultCallback);
			Gson gson = new Gson();
			bleDevice = gson.fromJson(device, BleDevice.class);
			type.setText(bleDevice.modelName);
			device_id.setText(bleDevice.deviceId);
		}
		catch (Exception e)
		{
			
		}
	}
	@Override
	protected void setListenr()
	{
		
	}
	@Override
	protected void processClick(View v)
	{
		switch (v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.unbind:
			// Unbinding posts DeviceBIndState(2) for listeners and empties the saved "Device"
			// value, so PillowAssistantActivity shows no device on its next onResume.
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) bluetoothAdapter.disable();
			EventBus.getDefault().post(new DeviceBIndState(2));
			SpUtils.put("Device", "");
			SpUtils.put("autotime", "");
			finish();
			break;
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	};
}
