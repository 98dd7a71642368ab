/*
 * Password reset by phone: the user enters a number, requests a verification code, types the code
 * and a new password, then submits. Three flags, one per field, are set by text watchers and
 * together decide whether the finish button is enabled. Both the verification button and finish
 * re-check the number with UserUtils.isMobile before calling getCaptcha or doFinish. Each of those
 * posts a signed, key-sorted parameter map and shows a progress dialog until the request ends. A
 * successful code request starts a one-minute TimeCount that blocks the verification button, and a
 * successful reset closes the screen.
 */
package com.ralravik.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.Captcha;
import com.ralravik.model.FindPassword;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SimpleTextWatcher;
import com.ralravik.utils.SpUtils;
import com.ralravik.utils.UserUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 找回密码
 */

public class FindPasswordActivity extends BaseActivity {

    private EditText findpw_username;
    private ImageView findpw_clear;
    private EditText findpw_captcha;
    private TextView findpw_verification;
    private EditText findpw_newpw;
    private ImageView findpw_select;
    private Button finish;
    /**
     * Countdown for the verification button; it is created once in initView and started only after
     * a successful code request.
     */
    private TimeCount time;
    /**
     * The three flags record whether the username, code and new password fields pass their checks;
     * finish is enabled only when all three are true, and each starts false.
     */
    private boolean canEnabled1;
    private boolean canEnabled2;
    private boolean canEnabled3;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_findpassword);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.emailfind).setOnClickListener(this);
        findpw_username = (EditText) findViewById(R.id.findpw_username);
        findpw_clear = (ImageView) findViewById(R.id.findpw_clear);
        findpw_captcha = (EditText) findViewById(R.id.findpw_captcha);
        findpw_verification = (TextView) findViewById(R.id.findpw_verification);
        findpw_newpw = (EditText) findViewById(R.id.findpw_newpw);
        findpw_select = (ImageView) findViewById(R.id.findpw_select);
        finish = (Button) findViewById(R.id.finish);
        // All flags are still false here, so finish starts out disabled.
        finish.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
        // 60000 ms in total with a 1000 ms interval gives about one onTick per second for one
        // minute.
        time = new TimeCount(60000, 1000);//构造CountDownTimer对象
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        findpw_clear.setOnClickListener(this);
        findpw_verification.setOnClickListener(this);
        findpw_select.setOnClickListener(this);
        finish.setOnClickListener(this);
        findpw_username.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    findpw_clear.setVisibility(View.VISIBLE);
                    // Only length is checked here: any 11 or more characters, such as
                    // "12345678901" or "abcdefghijk", set the flag, and the format check is left
                    // to isMobile on click.
                    if (s.length() >= 11) {
                        canEnabled1 = true;
                    } else {
                        canEnabled1 = false;
                    }
                } else {
                    findpw_clear.setVisibility(View.GONE);
                    canEnabled1 = false;
                }
                finish.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                finish.setSelected(canEnabled1 && canEnabled2 && canEnabled3);
            }
        });
        findpw_captcha.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty code counts; no length rule applies.
                if (s != null && s.length() > 0) {
                    canEnabled2 = true;
                } else {
                    canEnabled2 = false;
                }
                finish.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                finish.setSelected(canEnabled1 && canEnabled2 && canEnabled3);
            }
        });
        findpw_newpw.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // At least 6 characters are required, counted on the untrimmed text.
                if (s != null && s.length() >= 6) {
                    canEnabled3 = true;
                } else {
                    canEnabled3 = false;
                }
                finish.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                finish.setSelected(canEnabled1 && canEnabled2 && canEnabled3);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.findpw_clear:
                findpw_username.setText("");
                break;
            case R.id.findpw_verification:
                // A code is requested only for a number that passes UserUtils.isMobile; otherwise
                // the rightphone message is shown and no request is sent.
                if (UserUtils.isMobile(findpw_username.getText().toString().trim())) {
                    getCaptcha();
                } else {
                    AppUtils.showToast(this, R.string.rightphone);
                }
                break;
            case R.id.findpw_select:
                // 改变用户选择的状态
                boolean selected = findpw_select.isSelected();
                // The icon's selected state is the only record of whether the password is visible,
                // so it is flipped first and the transformation follows it.
                selected = !selected;
                findpw_select.setSelected(selected);
                if (selected) {
                    findpw_newpw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示密码
                } else {
                    findpw_newpw.setTransformationMethod(PasswordTransformationMethod.getInstance());// 隐藏密码
                }
                CharSequence text = findpw_newpw.getText();
                // Selection.setSelection needs a Spannable, so the type is checked before casting.
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());// 改变光标，使得光标移动到最后
                }
                break;
            case R.id.finish:
                // Finish can be enabled by field lengths alone, so the number is validated again
                // before submitting.
                if (UserUtils.isMobile(findpw_username.getText().toString().trim())) {
                    doFinish();
                } else {
                    AppUtils.showToast(this, R.string.rightphone);
                }
                break;
            case R.id.emailfind:
                // Opens the email screen on top of this one; its phonefind button finishes it to
                // come back here, and its success path closes both screens.
                startActivity(new Intent(this, EmailFindPSActivity.class));
                break;
        }
    }

    /**
     * 点击完成
     */
    private void doFinish() {
        // Values are trimmed before sending while the watchers measured untrimmed text, so a
        // password typed as "  abcd" enables finish but is sent as "abcd".
        String username = findpw_username.getText().toString().trim();
        String captcha = findpw_captcha.getText().toString().trim();
        String newpw = findpw_newpw.getText().toString().trim();
        //请求参数
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("validate_code", captcha);
        map.put("phone", username);
        map.put("password", newpw);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.FINDPASSWORD).params(map).tag(this).build()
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
                        // Network failures show the generic error string before the dialog is
                        // dismissed.
                        AppUtils.showToast(FindPasswordActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            FindPassword findPassword = new Gson().fromJson(response, FindPassword.class);
                            // A CODE200 response shows the findpwok message and closes this
                            // screen; any other code shows the server's msg text.
                            if (findPassword != null && findPassword.code.equals(Constant.CODE200)) {
                                AppUtils.showToast(FindPasswordActivity.this, R.string.findpwok);
                                FindPasswordActivity.this.finish();
                            } else {
                                AppUtils.showToast(FindPasswordActivity.this, findPassword.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * 获取验证码
     */
    private void getCaptcha() {
        String username = findpw_username.getText().toString().trim();
        //请求参数
        Map<String, String> map = new TreeMap<String, String>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("phone", username);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.FINDCODE).params(map).tag(this).build()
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
                        AppUtils.showToast(FindPasswordActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            // The countdown starts only after the server accepts the request, so a
                            // failed request leaves the verification button clickable for another
                            // try.
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                time.start();//启动计时器
                            } else {
                                AppUtils.showToast(FindPasswordActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * An inner class, so it can reach findpw_verification and getResources of the enclosing
     * activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the original label and re-enables taps once the full minute has elapsed.
            findpw_verification.setText(getResources().getString(R.string.verification));
            findpw_verification.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // CountDownTimer fires its first tick as soon as start() is called, so the button
            // stops taking taps right away.
            findpw_verification.setClickable(false);
            // Integer division truncates the remaining time: with 45500 ms left the button reads
            // "45秒".
            findpw_verification.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
