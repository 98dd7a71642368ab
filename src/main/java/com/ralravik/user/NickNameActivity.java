/*
 * Lets the user change the nickname: it fills an input from the MemberInfo passed in the intent,
 * shows a clear icon while the input has text, and on confirm either closes without a request when
 * the text is empty or unchanged, or sends a signed update to the server. On success the same
 * MemberInfo object gets the new nickname and is posted on EventBus so its subscribers receive it,
 * then the screen closes.
 */
package com.ralravik.user;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.MemberInfo;
import com.ralravik.model.ModifyNickname;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SimpleTextWatcher;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

//设置昵称
public class NickNameActivity extends BaseActivity {
    private TextView confirm;
    private EditText input;
    private ImageView nickname_select;
    private MemberInfo memberInfo;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_nickname);
        // The caller must pass the "memberinfo" extra, because initData and the confirm check both
        // read memberInfo.data.
        memberInfo = (MemberInfo) getIntent().getSerializableExtra("memberinfo");
        findViewById(R.id.back).setOnClickListener(this);
        confirm = (TextView) findViewById(R.id.confirm);
        input = (EditText) findViewById(R.id.input);
        nickname_select = (ImageView) findViewById(R.id.nickname_select);
    }

    @Override
    protected void initData() {
        // A null or empty stored nickname is shown as an empty field.
        input.setText(TextUtils.isEmpty(memberInfo.data.user_nick) ? "" : memberInfo.data.user_nick);
    }

    @Override
    protected void setListenr() {
        confirm.setOnClickListener(this);
        nickname_select.setOnClickListener(this);
        input.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field has text; tapping it empties the
                // field, which hides the icon again through this watcher.
                if (s != null && s.length() > 0) {
                    nickname_select.setVisibility(View.VISIBLE);
                } else {
                    nickname_select.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                // Both checks use the trimmed text: for example " Tom " against a stored "Tom"
                // counts as unchanged, and the screen just closes without a request.
                if (TextUtils.isEmpty(input.getText().toString().trim()) ||
                        input.getText().toString().trim().equals(memberInfo.data.user_nick)) {
                    finish();
                } else {
                    modifyMemberinfo(input.getText().toString().trim());
                }
                break;
            case R.id.nickname_select:
                input.setText("");
                break;
        }
    }

    /**
     * 修改昵称
     */
    private void modifyMemberinfo(String user_nick) {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("user_nick", user_nick);
        // The sign covers the five fields before it is added, as in the other signed requests.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.MODIFYMEMBERINFO)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.showToast(NickNameActivity.this, R.string.error);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            ModifyNickname nickname = new Gson().fromJson(response, ModifyNickname.class);
                            if (nickname != null && nickname.code.equals(Constant.CODE200)) {
                                // The nickname is updated in place on the object that came from
                                // the intent, then that object is posted.
                                memberInfo.data.user_nick = input.getText().toString().trim();
                                EventBus.getDefault().post(memberInfo);
                            } else {
                                AppUtils.showToast(NickNameActivity.this, nickname.msg);
                            }
                            // The screen closes after a success and after a server error message;
                            // only a network error keeps it open, with an error toast.
                            finish();
                        } catch (Exception e) {

                        }
                    }
                });
    }
}
