/*
 * Hub screen for the pillow: shows the bound device name, the auto-sleep setting and a grid of
 * friends, and links to the device, sleep timer, friend and device-search screens. Each time the
 * screen returns, onResume rereads the saved "autotime", "pillownickname" and "Device" values. It
 * then fetches the friend list and hands it to FriendsAdapter together with the parsed nickname.
 * Whether a device is saved decides whether the search and device rows open AddDeviceActivity,
 * MyDeviceActivity or a notice to unbind first.
 */
package com.ralravik.pillow.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.AlertDialog;
import com.ralravik.main.BaseActivity;
import com.ralravik.pillow.adapter.FriendsAdapter;
import com.ralravik.pillow.model.FriendsList;
import com.ralravik.pillow.model.Nickname;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.domain.BleDevice;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 枕头小助手
 *
 */
public class PillowAssistantActivity extends BaseActivity
{
    private FriendsAdapter friendsAdapter;
    private GridView mycridview;
    private TextView my_devices_tv, my_sleep_tv;
    private RelativeLayout my_devices_rl, my_sleep_rl, my_friends_rl;
    private FriendsList friendsList;
    /**
     * The saved device JSON read by the latest onResume. Empty means no device is bound, and
     * processClick branches on it.
     */
    private String device;
    private BleDevice bleDevice;
    /**
     * Parsed in onResume when a nickname is saved. It stays null until one is found and keeps its
     * last value if the saved text later becomes empty.
     */
    private Nickname nickname;

    @Override
    protected void initView()
    {
        setContentView(R.layout.activity_pillow_assis);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        my_devices_rl = (RelativeLayout) findViewById(R.id.my_devices_rl);
        my_devices_tv = (TextView) findViewById(R.id.my_devices_tv);
        my_sleep_rl = (RelativeLayout) findViewById(R.id.my_sleep_rl);
        my_sleep_tv = (TextView) findViewById(R.id.my_sleep_tv);
        my_friends_rl = (RelativeLayout) findViewById(R.id.my_friends_rl);
        mycridview = (GridView) findViewById(R.id.mycridview);
        friendsAdapter = new FriendsAdapter(this);
        mycridview.setAdapter(friendsAdapter);
    }

    /**
     * Settings are reread here rather than in initData, so changes made on MyDeviceActivity or
     * AutoActivity, such as unbinding, show up when the user comes back.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        String string = SpUtils.getString(this, "autotime", "");
        if (TextUtils.isEmpty(string))
        {
            // An empty "autotime" shows the not-enabled label; any other saved text is shown as it
            // is.
            my_sleep_tv.setText("未开启");
        }
        else
        {
            my_sleep_tv.setText(string);
        }
        //设置耳塞名称
        String nick = SpUtils.getString(PillowAssistantActivity.this, "pillownickname", "");
        if (!TextUtils.isEmpty(nick))
        {
            Gson gson = new Gson();
            nickname = gson.fromJson(nick, Nickname.class);
        }
        //设置设备名称
        device = SpUtils.getString(this, "Device", "");
        // A saved device shows its deviceName; a parse failure leaves the previous text in place.
        if (!TextUtils.isEmpty(device))
        {
            try
            {
                Gson gson = new Gson();
                bleDevice = gson.fromJson(device, BleDevice.class);
                my_devices_tv.setText(bleDevice.deviceName);
            }
            catch (Exception e)
            {

            }
        }
        else
        {
            my_devices_tv.setText("设备未连接");
        }
        // This runs after the nickname is parsed, so the adapter receives the current nickname
        // along with the list.
        getFriendList();
    }

    @Override
    protected void initData()
    {

    }

    @Override
    protected void setListenr()
    {
        my_devices_rl.setOnClickListener(this);
        my_sleep_rl.setOnClickListener(this);
        my_friends_rl.setOnClickListener(this);
    }

    @Override
    protected void processClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                finishac();
                break;
            case R.id.search:
                // Searching for a new device is allowed only when no device is saved. Otherwise a
                // dialog asks the user to unbind first, and its button does nothing more.
                if (TextUtils.isEmpty(device))
                {
                    goSearch();
                }
                else
                {
                    new AlertDialog(this).builder().setMsg("请先解绑设备!").setNegativeButton("确定", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {

                        }
                    }).show();
                }
                break;
            case R.id.my_devices_rl:
                // The device row opens the device details when a device is saved and falls back to
                // the device search otherwise.
                if (!TextUtils.isEmpty(device))
                {
                    Intent intent = new Intent(this, MyDeviceActivity.class);
                    startActivity(intent);
                }
                else
                {
                    goSearch();
                }
                break;
            case R.id.my_sleep_rl:
                Intent intent1 = new Intent(this, AutoActivity.class);
                startActivity(intent1);
                break;
            case R.id.my_friends_rl:
                Intent intent2 = new Intent(this, MyFriendsActivity.class);
                startActivity(intent2);
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = false;
        // 点击返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finishac();
        }
        else
        {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;

    }

    /**
     * Back and the back key both ask finishActivity to close BindDeviceActivity, AddDeviceActivity
     * and BindSucceedActivity before finishing this screen.
     */
    private void finishac()
    {
        finishActivity(BindDeviceActivity.class);
        finishActivity(AddDeviceActivity.class);
        finishActivity(BindSucceedActivity.class);
        finish();
    }

    /**
     * 获取好友列表
     */
    private void getFriendList()
    {
        // The friend list request is signed like the others, with keys sorted by the TreeMap and
        // the signature computed before sign is added. Only the token identifies the user; no user
        // id is sent.
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.FRIENDSLIST).params(map).tag(this).build().execute(new StringCallback()
        {
            @Override
            public void onError(Call call, Exception e, int arg1)
            {

            }
            @Override
            public void onResponse(String response, int arg1)
            {
                try
                {
                    Gson gson = new Gson();
                    friendsList = gson.fromJson(response, FriendsList.class);
                    // A reply without data shows its msg as a toast and leaves the grid as it was.
                    if (friendsList != null && friendsList.data != null)
                    {
                        friendsAdapter.setData((ArrayList) friendsList.data.friendsList, nickname);
                    }
                    else
                    {
                        AppUtils.showToast(PillowAssistantActivity.this, friendsList.msg);
                    }
                } catch (Exception e)
                {

                }
            }
        });
    }

    private void goSearch()
    {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivity(intent);
    }
}
