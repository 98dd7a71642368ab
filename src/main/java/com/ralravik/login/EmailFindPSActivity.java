/*
 * Screen where the user enters an email address to request a password reset. A text watcher shows
 * the clear icon and enables the next button whenever the field holds any text. Tapping next
 * re-checks the trimmed text, then findPassWord posts a signed parameter map to
 * Constant.EMAILFINDPASSWORD while a progress dialog is shown. A response whose code equals
 * Constant.CODE200 closes this screen together with FindPasswordActivity, and any other code shows
 * the server's message.
 */
package com.ralravik.login;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Captcha;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SimpleTextWatcher;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 邮箱找回密码
 */

public class EmailFindPSActivity extends BaseActivity {

    private EditText email_add;
    private ImageView email_clear;
    private Button next;
    /**
     * Tracks whether the email field holds any text; it starts false, so the next button is
     * disabled until something is typed.
     */
    private boolean canEnabled;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_emailfindps);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.phonefind).setOnClickListener(this);
        email_add = (EditText) findViewById(R.id.email_add);
        email_clear = (ImageView) findViewById(R.id.email_clear);
        next = (Button) findViewById(R.id.next);
        next.setEnabled(canEnabled);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        email_clear.setOnClickListener(this);
        next.setOnClickListener(this);
        // Runs after every edit, including the setText("") from the clear icon, so clearing the
        // field also hides the icon and disables next.
        email_add.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    email_clear.setVisibility(View.VISIBLE);
                    canEnabled = true;
                } else {
                    email_clear.setVisibility(View.GONE);
                    canEnabled = false;
                }
                next.setEnabled(canEnabled);
                next.setSelected(canEnabled);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.email_clear:
                email_add.setText("");
                break;
            case R.id.next:
                // The watcher enables next even for whitespace-only text, so this trimmed check is
                // what catches a value such as "   " and shows the prompt instead of sending a
                // request.
                if (!TextUtils.isEmpty(email_add.getText().toString().trim())) {
                    findPassWord();
                } else {
                    AppUtils.showToast(this, R.string.inputemailadd);
                }
                break;
            // FindPasswordActivity opens this screen from its emailfind button, so finishing here
            // returns the user to that screen.
            case R.id.phonefind:
                finish();
                break;
        }
    }

    private void findPassWord() {
        String email = email_add.getText().toString().trim();
        //请求参数
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("email", email);
        // The sign is computed before it is added to the map, so it is derived from the five
        // fields above only and is then sent alongside them.
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.EMAILFINDPASSWORD).params(map).tag(this).build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialogShow(false, null);
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialogDismiss();
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            // Success requires a parsed body whose code equals Constant.CODE200;
                            // finishing this activity and passing FindPasswordActivity.class to
                            // finishActivity removes both screens of the reset flow.
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                EmailFindPSActivity.this.finish();
                                finishActivity(FindPasswordActivity.class);
                            } else {
                                AppUtils.showToast(EmailFindPSActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }
}
