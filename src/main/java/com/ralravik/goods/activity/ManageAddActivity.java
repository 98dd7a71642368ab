/*
 * Lists the user's delivery addresses from the server and opens screens to add or edit them. The
 * list is loaded in initData and loaded again each time a Captcha event is delivered on the main
 * thread. Tapping an entry passes it to ModifyAddActivity under "addressinfo", and the add button
 * opens AddAddressActivity. The activity registers with EventBus in initView and unregisters in
 * onDestroy, so events reach it only between those two calls.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.adapter.AddressAdapter;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Address;
import com.ralravik.model.Captcha;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * 地址管理界面
 */
public class ManageAddActivity extends BaseActivity {
    private ImageView back;
    private TextView add;
    private ListView add_list;
    private AddressAdapter adapter;
    /**
     * Last parsed reply; both haveAddress and noAddress hand it to the adapter.
     */
    private Address address;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_manage_add);
        // Registering this early, before any view exists, means a Captcha event posted at any
        // point until onDestroy triggers a reload.
        EventBus.getDefault().register(this);
        back = (ImageView) findViewById(R.id.back);
        add = (TextView) findViewById(R.id.add);
        add_list = (ListView) findViewById(R.id.add_list);
        // One adapter lives for the whole screen, and each successful load puts new data
        // into it.
        adapter = new AddressAdapter(this);
    }

    @Override
    protected void initData() {
        getAddress();

    }

    //收到事件后重新加载地址列表
    public void onEventMainThread(Captcha captcha) {
        // Any Captcha posted on the default EventBus triggers a full reload, whatever the event
        // holds.
        getAddress();
    }

    @Override
    protected void setListenr() {
        add.setOnClickListener(this);
        back.setOnClickListener(this);
        add_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address.DataEntity.DeliverysEntity entity = adapter.getItem(position);
                Intent intent = new Intent(ManageAddActivity.this, ModifyAddActivity.class);
                // The entry is stored as an intent extra, so its type must be Serializable or
                // Parcelable for this call to compile.
                intent.putExtra("addressinfo", entity);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();

                break;
            case R.id.add:
                Intent intent = new Intent(this, AddAddressActivity.class);
                startActivity(intent);
                break;
        }
    }

    //获取地址列表
    private void getAddress() {
        // Unlike the coupon request, no page parameter is sent here, only the common fields and
        // the sign.
        Map<String, String> params = new HashMap<>();

        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        String md5 = ParamsUtils.stringToMD5(params);
        params.put("sign", md5);
        OkHttpUtils.post().url(Constant.ADDRESSLIST)
                .params(params)
                .tag(this)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            address = new Gson().fromJson(response, Address.class);
                            // A reply whose code differs from Constant.CODE200 shows the server's
                            // msg as a toast and keeps the current list unchanged.
                            if (address == null || !address.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(ManageAddActivity.this, address.msg);
                            } else {
                                // An empty list empties the adapter and shows a toast.
                                if (address.data.deliverys.size() > 0) {
                                    haveAddress();
                                } else {
                                    noAddress();
                                }

                            }
                        } catch (Exception e) {
                        }

                    }
                });
    }

    //有地址
    private void haveAddress() {


        adapter.setAddressData(address);
        // setAdapter runs again on every non-empty load and binds the same adapter each time.
        add_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();


    }

    //无地址
    private void noAddress() {
        // There is no setAdapter call here, so if no non-empty load came first, the adapter is
        // still not attached to the list.
        adapter.setAddressData(address);
        adapter.notifyDataSetChanged();
        AppUtils.showToast(this, "无地址");
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the register call in initView, so no Captcha event reaches
        // this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
