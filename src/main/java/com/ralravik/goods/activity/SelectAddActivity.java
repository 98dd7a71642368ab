/*
 * Lists the user's delivery addresses so one can be chosen. The list is fetched again on every
 * onResume, so returning from ManageAddActivity shows any changes. The reply is kept in the
 * address field, which haveAddress or noAddress hands to the adapter. Tapping a row posts that
 * row's entity on the default EventBus and closes the screen.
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
 * 选择收货人地址
 *
 */
public class SelectAddActivity extends BaseActivity {

    private ImageView back;
    private TextView manage;
    private ListView add_list;
    private Address address;
    private AddressAdapter adapter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_select_add);
        back = (ImageView) findViewById(R.id.back);
        manage = (TextView) findViewById(R.id.manage);
        add_list = (ListView) findViewById(R.id.add_list);
        // Created here, but attached to the list only in haveAddress.
        adapter = new AddressAdapter(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen returns to the foreground, not just on first start.
        getAddress();
    }

    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
        manage.setOnClickListener(this);
        add_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter yields the address entity for the tapped position; posting it lets a
                // subscriber receive the choice before the screen finishes.
                Address.DataEntity.DeliverysEntity entity = adapter.getItem(position);
                EventBus.getDefault().post(entity);
                finish();
            }
        });
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.manage:
                // Opens address management; onResume reloads this list on return.
                startActivity(new Intent(this, ManageAddActivity.class));
                break;
        }
    }

    /**
     * 获取地址信息
     */
    private void getAddress() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        // Signed over the four base fields, then the sign itself is added.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.ADDRESSLIST).params(map).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    address = new Gson().fromJson(response, Address.class);
                    // An empty list calls noAddress, which empties the adapter and shows a toast.
                    if (address != null && address.code.equals(Constant.CODE200)) {
                        if (address.data.deliverys.size() > 0) {
                            haveAddress();
                        } else {
                            noAddress();
                        }
                    } else {
                        // A non-200 code shows the server message and leaves the list as it was.
                        AppUtils.showToast(SelectAddActivity.this, address.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void haveAddress() {
        adapter.setAddressData(address);
        // setAdapter runs on each successful non-empty load, reusing the same adapter instance
        // with the new data.
        add_list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void noAddress() {
        // Does not call setAdapter, so the list shows the emptied data only if haveAddress
        // attached the adapter earlier.
        adapter.setAddressData(address);
        adapter.notifyDataSetChanged();
        AppUtils.showToast(this, "无地址");
    }
}
