/*
 * Collects a new shipping address and posts it to the server. Tapping the city field fetches the
 * region list, shows a picker, and stores the chosen province, city and area names in fields. Save
 * runs check, which validates the inputs in a fixed order. It then calls saveAdd, which sends them
 * along with the default flag kept by the checkbox listener. On success the parsed result is
 * posted on the EventBus default bus and the screen closes.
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

public class AddAddressActivity extends BaseActivity {
    private ImageView back;
    private EditText user_name; //收货人姓名
    private EditText add_phone; //联系电话
    private EditText add_tel; // 固定电话
    private TextView add_city;// 城市省市区
    private EditText add_add;//详细地址
    private EditText add_codenum;//邮政编码
    private CheckBox add_setdiff;//默认
    private Button add_save;//保存
    /**
     * Starts at 1, so a save without touching the checkbox sends isDefault 1; after that the
     * checkbox listener sets 1 or 0.
     */
    private int isDefault = 1;
    /**
     * The three region names stay null until the picker's finish callback sets them.
     */
    private String province_name;
    private String area_name;
    private String city_name;
    @Override
    protected void initView() {
        setContentView(R.layout.activity_add_address);
        findId();

    }

    private void findId(){
        back = (ImageView)findViewById(R.id.back);
        user_name = (EditText)findViewById(R.id.user_name);
        add_phone = (EditText)findViewById(R.id.add_phone);
        add_tel = (EditText)findViewById(R.id.add_tel);
        add_city = (TextView)findViewById(R.id.add_city);
        add_add = (EditText)findViewById(R.id.add_add);
        add_codenum = (EditText)findViewById(R.id.add_codenum);
        add_setdiff = (CheckBox)findViewById(R.id.add_setdiff);
        add_save = (Button) findViewById(R.id.add_save);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        // Registers this activity as the click listener for back, the city field and save;
        // processClick tells them apart by view id.
        back.setOnClickListener(this);
        add_city.setOnClickListener(this);
        add_save.setOnClickListener(this);
        // Keeps isDefault in step with the box: checked gives 1, unchecked gives 0.
        add_setdiff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                add_setdiff.setChecked(isChecked);
                if(isChecked){
                    isDefault = 1;
                }else{
                    isDefault = 0;
                }
            }
        });
    }

    @Override
    protected void processClick(View view) {
        // Back closes without saving; the city field loads the region list before any picker
        // appears; save validates before sending.
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.add_city:
                getcityList();
                break;
            case R.id.add_save:
                check();
                break;
        }
    }

    //城市列表
    private void getcityList() {
        // Carries only the key, token, version and timestamp, then the signature over them.
        Map<String, String> params = new HashMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());

        //签名
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        //获取数据
        OkHttpUtils.post().url(Constant.CITYLIST).params(params).tag(this).build().execute(new StringCallback() {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The progress dialog is shown for the length of the request and dismissed in
                // onAfter.
                dialogShow(false, null);
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                dialogDismiss();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Dismisses the dialog here as well; no message is shown for a failed request.
                dialogDismiss();
            }

            @Override
            public void onResponse(String response, int id) {
                // Any parse failure is swallowed, so the picker simply does not open.
                try {
                    LogUtils.info(GoodsDetailActivity.class, response);
                    CityList cityList = new Gson().fromJson(response, CityList.class);
                    // The picker opens only for CODE200 with a non-empty list; any other code
                    // shows the server's msg and leaves the current selection unchanged.
                    if (cityList.code.equals(Constant.CODE200) && cityList.data != null && cityList.data.size() > 0) {
                        showaddDialog(cityList);
                    } else {
                        AppUtils.showToast(AddAddressActivity.this, cityList.msg);
                    }

                } catch (Exception e) {
                }
            }

        });
    }

    //选择地址
    private void showaddDialog(CityList cityList) {
        // The callback reads the keys province_name, city_name and area_name, and the field shows
        // them joined by single spaces, for example A B C.
        AddressPickerView addressPickerView = new AddressPickerView(this, new AddressPickerView.AddressPickerListener() {
            @Override
            public void finish(Map<String, String> data) {
                province_name = data.get("province_name");//省
                city_name = data.get("city_name");//市
                area_name = data.get("area_name");//区
                add_city.setText(province_name + " " + city_name + " " + area_name);
            }
        },"请选择城市地址", cityList);
        addressPickerView.show();
    }

    /**
     * Validates consignee, phone, region and detailed address, in that order, after trimming. It
     * stops at the first empty one with a toast naming it.
     */
    private void check() {
        String consignee = user_name.getText().toString().trim();
        if(TextUtils.isEmpty(consignee)){
            AppUtils.showToast(AddAddressActivity.this,"请输入收货人姓名");
            return;
        }
        String phone = add_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)){
            AppUtils.showToast(AddAddressActivity.this,"请输入手机号码");
            return;
        }
        // Only province_name is tested, because the picker callback sets all three region names
        // together.
        if (TextUtils.isEmpty(province_name)){
            AppUtils.showToast(AddAddressActivity.this,"请选择省市区");
            return;
        }
        String address = add_add.getText().toString().trim();
        if (TextUtils.isEmpty(address)){
            AppUtils.showToast(AddAddressActivity.this,"请输入详细地址");
            return;
        }
        // Landline and postcode are optional and may be sent as empty strings.
        String tel = add_tel.getText().toString().trim();
        String zip = add_codenum.getText().toString().trim();
        saveAdd(consignee,address,tel,phone,zip);
    }

    //保存地址
    private void saveAdd(String consignee,String address,String tel,String phone,String zip) {
        // Region names come from the picker fields, and isDefault is sent as the text 1 or 0.
        Map<String, String> params = new HashMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("consignee", consignee);//收货人
        params.put("province",province_name);//省
        params.put("city",city_name);//市
        params.put("county",area_name);//区
        params.put("address",address);//详细地址
        params.put("tel",tel);//固话
        params.put("phone",phone);//电话
        params.put("zip",zip);//邮政编码
        params.put("isDefault", isDefault+"");//默认

        //签名
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        OkHttpUtils.post().url(Constant.ADDADDRESS).params(params).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try{
                    Captcha captcha = new Gson().fromJson(response, Captcha.class);
                    // On CODE200 the Captcha result is posted on the default bus and the screen
                    // finishes; any other code keeps the form open and shows the server's msg.
                    if(captcha.code.equals(Constant.CODE200)){
                        EventBus.getDefault().post(captcha);
                        finish();
                    }else{
                        AppUtils.showToast(AddAddressActivity.this,captcha.msg);
                    }
                }catch (Exception e){

                }
            }
        });
    }
}
