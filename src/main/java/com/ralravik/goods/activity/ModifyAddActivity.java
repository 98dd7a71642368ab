/*
 * Edits or deletes one saved delivery address. initView reads the address passed in the intent
 * extra "addressinfo", binds the views and fills them through showData. The fields province_name,
 * city_name, area_name and isDefault hold what save sends, and the city picker and the default
 * checkbox change them. Save runs check, which stops at the first empty required field, then
 * saveAdd posts a signed request; delete posts the same signed base parameters with the address
 * id. On a success code, either request posts the parsed reply on the default EventBus and closes
 * the screen.
 */
package com.ralravik.goods.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.datepicker.AddressPickerView;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Address;
import com.ralravik.model.Captcha;
import com.ralravik.model.CityList;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 移动端修改收货人信息
 *
 */
public class ModifyAddActivity extends BaseActivity {

    private ImageView back;
    private EditText add_add;
    private TextView add_city;
    private EditText add_codenum;
    private CheckBox add_setdiff;
    private Button add_save;
    private EditText user_name;
    private EditText add_phone;
    private EditText add_tel;
    /**
     * Region parts sent on save. They stay null until showData finds all three on the address or
     * the picker returns, and check refuses to save while province_name is empty.
     */
    private String province_name, city_name, area_name;
    /**
     * Sent as "1" or "0" in saveAdd. showData takes it from the address, then only the checkbox
     * listener changes it.
     */
    private int isDefault = 1;
    /**
     * Address being edited, taken from the intent; its delivery_id identifies it in both the save
     * and the delete request.
     */
    private Address.DataEntity.DeliverysEntity entity;
    private Button add_delete;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_modify_address);
        // showData, reached through findId, reads this entity's fields straight away, so the extra
        // has to be present.
        entity = (Address.DataEntity.DeliverysEntity) getIntent().getSerializableExtra("addressinfo");
        findId();
    }

    private void findId() {
        back = (ImageView) findViewById(R.id.back);
        user_name = (EditText) findViewById(R.id.user_name);
        add_phone = (EditText) findViewById(R.id.add_phone);
        add_tel = (EditText) findViewById(R.id.add_tel);
        add_city = (TextView) findViewById(R.id.add_city);
        add_add = (EditText) findViewById(R.id.add_add);
        add_codenum = (EditText) findViewById(R.id.add_codenum);
        add_setdiff = (CheckBox) findViewById(R.id.add_setdiff);
        add_save = (Button) findViewById(R.id.add_save);
        add_delete = (Button) findViewById(R.id.add_delete);
        // Called only after every view is found, because showData writes into them.
        showData();
    }

    private void showData() {
        user_name.setText(entity.consignee);
        add_phone.setText(entity.phone);
        if (!TextUtils.isEmpty(entity.tel)) {
            add_tel.setText(entity.tel);
        }
        // The region is taken only when all three parts are set. For example, a province and city
        // with an empty county leave the label blank and province_name null, so check asks the
        // user to pick a region first.
        if (!TextUtils.isEmpty(entity.province) && !TextUtils.isEmpty(entity.city) && !TextUtils.isEmpty(entity.county)) {
            province_name = entity.province;
            city_name = entity.city;
            area_name = entity.county;
            add_city.setText(entity.province + " " + entity.city + " " + entity.county);
        }
        add_add.setText(entity.address);
        if (!TextUtils.isEmpty(entity.zip)) {
            add_codenum.setText(entity.zip);
        }
        // Seeds the flag from the stored address, so an untouched checkbox resends the current
        // value.
        isDefault = entity.isDefault;
        add_setdiff.setChecked(isDefault == 1);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        // The activity itself handles these clicks, routed by view id in processClick.
        back.setOnClickListener(this);
        add_city.setOnClickListener(this);
        add_save.setOnClickListener(this);
        add_delete.setOnClickListener(this);
        // Keeps isDefault in step with the box: checked gives 1, unchecked gives 0.
        add_setdiff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                add_setdiff.setChecked(isChecked);
                if (isChecked) {
                    isDefault = 1;
                } else {
                    isDefault = 0;
                }
            }
        });
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_city:
                getcityList();
                break;
            case R.id.add_save:
                check();
                break;
            case R.id.add_delete:
                deleteAdd();
                break;
        }
    }

    /**
     * 城市选择
     */
    private void getcityList() {
        // Every request here starts with the same four fields. The sign is derived from them and
        // added last, so it is not part of its own input.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.CITYLIST).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // A loading dialog covers the request; onAfter and onError both dismiss it.
                dialogShow(false, null);
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                dialogDismiss();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                dialogDismiss();
            }

            @Override
            public void onResponse(String response, int i) {
                try {

                    LogUtils.info(GoodsDetailActivity.class, response);
                    CityList cityList = new Gson().fromJson(response, CityList.class);
                    // The picker opens only for code 200 with a non-empty list; any other reply
                    // shows the server message instead.
                    if (cityList.code.equals(Constant.CODE200) && cityList.data != null && cityList.data.size() > 0) {
                        showaddDialog(cityList);
                    } else {
                        AppUtils.showToast(ModifyAddActivity.this, cityList.msg);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void showaddDialog(CityList cityList) {
        AddressPickerView picker = new AddressPickerView(this, new AddressPickerView.AddressPickerListener() {

            // The picker returns the chosen names under these keys; they replace the stored region
            // and the label together.
            @Override
            public void finish(Map<String, String> map) {
                province_name = map.get("province_name");
                city_name = map.get("city_name");
                area_name = map.get("area_name");
                add_city.setText(province_name + " " + city_name + " " + area_name);
            }
        }, "请选择城市地址", cityList);
        picker.show();
    }

    /**
     * 提交添加地址之前需要验证
     */
    private void check() {
        // Checks run in on-screen order and stop at the first empty one: name, mobile, region,
        // street. Landline and postcode are optional and may be sent as empty strings.
        String consignee = user_name.getText().toString().trim();
        if (TextUtils.isEmpty(consignee)) {
            AppUtils.showToast(this, "请输入收货人姓名");
            return;
        }
        String phone = add_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(this, "请输入手机号码");
            return;
        }
        // Only province_name is tested because showData and the picker set all three region parts
        // at once.
        if (TextUtils.isEmpty(province_name)) {
            AppUtils.showToast(this, "请选择省市区");
            return;
        }
        String address = add_add.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            AppUtils.showToast(this, "请输入详细地址");
            return;
        }
        String tel = add_tel.getText().toString().trim();
        String codenum = add_codenum.getText().toString().trim();
        saveAdd(consignee, address, tel, phone, codenum);
    }

    /**
     * 修改地址
     */
    private void saveAdd(String consignee, String address, String tel, String phone, String zip) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("consignee", consignee);
        map.put("province", province_name);
        map.put("city", city_name);
        map.put("county", area_name);
        map.put("address", address);
        map.put("tel", tel);
        map.put("phone", phone);
        map.put("zip", zip);
        // delivery_id names which stored address the request edits.
        map.put("delivery_id", entity.delivery_id + "");
        map.put("isDefault", isDefault + "");//1为true,0为false
        // The sign is computed after all fields are in, so every sent value is covered by it.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.EDITADDRESS).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.info(GoodsDetailActivity.class, e + "==" + id);
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    LogUtils.info(GoodsDetailActivity.class, response);
                    Captcha captcha = new Gson().fromJson(response, Captcha.class);
                    // On success the parsed reply is posted on the default EventBus for
                    // subscribers, then the screen closes. Otherwise the server message is shown
                    // and the form stays open.
                    if (captcha.code.equals(Constant.CODE200)) {
                        EventBus.getDefault().post(captcha);
                        finish();
                    } else {
                        AppUtils.showToast(ModifyAddActivity.this, captcha.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void deleteAdd() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        // Only the base fields and the address id are sent, and the deletion runs on the first
        // tap, with no prompt.
        map.put("delivery_id", entity.delivery_id + "");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.DELETEADDRESS).params(map).tag(this).build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.info(GoodsDetailActivity.class, e + "==" + id);
            }

            @Override
            public void onResponse(String response, int i) {
                try {
                    LogUtils.info(GoodsDetailActivity.class, response);
                    Captcha captcha = new Gson().fromJson(response, Captcha.class);
                    // Same outcome handling as saveAdd: post and close on code 200, otherwise show
                    // the message.
                    if (captcha.code.equals(Constant.CODE200)) {
                        EventBus.getDefault().post(captcha);
                        finish();
                    } else {
                        AppUtils.showToast(ModifyAddActivity.this, captcha.msg);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
