/*
 * Runs the sign-up screen, which collects a phone number, an SMS code, a password and an optional
 * invitation code. Three text watchers each set one flag, and the register button is enabled and
 * selected only while all three flags hold. Tapping the code button re-checks the phone number and
 * posts a signed request. On a success code that request starts a 60-second countdown, and during
 * the countdown the code button cannot be clicked. Tapping register posts the signed form. On
 * success it saves the returned token, opens UserActivity and finishes this screen.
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
import com.ralravik.model.Register;
import com.ralravik.user.UserActivity;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.DeviceUuidFactory;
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

public class RegisterActivity extends BaseActivity {
    // 请求验证码按钮的倒计时
    private TimeCount time;
    private EditText register_username, register_captcha_et, register_password, register_invitationcode;
    private TextView register_captcha, register_protocol;
    private Button register;
    private ImageView register_clear, register_select;
    /**
     * canEnabled1 means the phone field has at least 11 characters, canEnabled2 means the code
     * field is non-empty, and canEnabled3 means the password has at least 6 characters. Each
     * starts false.
     */
    private boolean canEnabled1, canEnabled2, canEnabled3;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_register);
        findViewById(R.id.back).setOnClickListener(this);
        register_username = (EditText) findViewById(R.id.register_username);
        register_clear = (ImageView) findViewById(R.id.register_clear);
        register_captcha_et = (EditText) findViewById(R.id.register_captcha_et);
        register_captcha = (TextView) findViewById(R.id.register_captcha);
        register_password = (EditText) findViewById(R.id.register_password);
        register_select = (ImageView) findViewById(R.id.register_select);
        register_invitationcode = (EditText) findViewById(R.id.register_invitationcode);
        register = (Button) findViewById(R.id.register);
        // The flags still hold their default false here, so the button starts disabled until the
        // watchers see valid input.
        register.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
        register_protocol = (TextView) findViewById(R.id.register_protocol);
        time = new TimeCount(60000, 1000);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        register_clear.setOnClickListener(this);
        register_captcha.setOnClickListener(this);
        register_select.setOnClickListener(this);
        register.setOnClickListener(this);
        register_protocol.setOnClickListener(this);
        // The watcher only counts characters, so 11 letters also set canEnabled1. The real
        // phone-format check is UserUtils.isMobile, which runs on each button click.
        register_username.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any text shows the clear icon, but the flag turns true only from 11 characters
                // on. For example, 10 digits leave the icon visible and the button disabled.
                if (null != s && s.length() > 0) {
                    register_clear.setVisibility(View.VISIBLE);
                    if (s.length() >= 11) {
                        canEnabled1 = true;
                    }else {
                        canEnabled1 = false;
                    }
                } else {
                    register_clear.setVisibility(View.GONE);
                    canEnabled1 = false;
                }
                register.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                // The ternary equals the conjunction of the three flags, so the selected look
                // always matches the enabled state.
                register.setSelected(!canEnabled1 || !canEnabled2 || !canEnabled3 ? false : true);
            }
        });
        // Any non-empty code counts, and its length is left for the server to judge.
        register_captcha_et.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (null != s && s.length() > 0) {
                    canEnabled2 = true;
                } else {
                    canEnabled2 = false;
                }
                register.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                register.setSelected(!canEnabled1 || !canEnabled2 || !canEnabled3 ? false : true);
            }
        });
        register_password.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The untrimmed length is counted here, while doRegister sends the trimmed text.
                // For example, "12345 " passes this check but sends only 5 characters.
                if (null != s && s.length() >= 6) {
                    canEnabled3 = true;
                }else {
                    canEnabled3 = false;
                }
                register.setEnabled(canEnabled1 && canEnabled2 && canEnabled3);
                register.setSelected(!canEnabled1 || !canEnabled2 || !canEnabled3 ? false : true);
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.register_clear:
                // Clearing the text fires the username watcher, which hides this icon and resets
                // canEnabled1.
                register_username.setText("");
                break;
            case R.id.register_captcha:
                // The code request is sent only for a number that UserUtils.isMobile accepts. Any
                // other number shows a toast and sends nothing.
                if (UserUtils.isMobile(register_username.getText().toString().trim())) {
                    getCaptcha();
                } else {
                    AppUtils.showToast(RegisterActivity.this, R.string.rightphone);
                }
                break;
            case R.id.register_select:
                // Flips the eye icon's selected state. Selected shows the password as plain text,
                // and unselected masks it again.
                boolean isSelected = register_select.isSelected() ? false : true;
                register_select.setSelected(isSelected);
                if (isSelected) {
                    register_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    register_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // After the transformation switch, the cursor is moved to the end of the current
                // text so typing continues after the last character.
                CharSequence text = register_password.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
                break;
            case R.id.register:
                // The phone number is validated again at submit time, because the enabled button
                // only guarantees a length of 11 or more.
                if (UserUtils.isMobile(register_username.getText().toString().trim())) {
                    doRegister();
                } else {
                    AppUtils.showToast(RegisterActivity.this, R.string.rightphone);
                }
                break;
            case R.id.register_protocol:
                Intent intent1 = new Intent(this, ProtocolActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Reads the four fields and the device UUID and signs them. The response handler stores the
     * token only for a success code.
     */
    private void doRegister() {
        String phone = register_username.getText().toString().trim();
        String captcha = register_captcha_et.getText().toString().trim();
        String password = register_password.getText().toString().trim();
        String invitationcode = register_invitationcode.getText().toString().trim();
        String deviceUuid = DeviceUuidFactory.getDeviceUuid(this).toString();
        //请求参数
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        // Uses the stored token if there is one, and an empty string otherwise.
        params.put("user_token", SpUtils.getString(this, "token", ""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("user_name", phone);
        params.put("password", password);
        params.put("verify_code", captcha);
        params.put("device_id", deviceUuid);
        // The invitation code is sent even when the field is empty.
        params.put("invitation_code", invitationcode);
        //签名
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.REGISTER)
                .params(params)
                .tag(this)
                .build()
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
                    public void onError(Call call, Exception e, int id) {
                        // A network failure only hides the loading dialog and shows no message.
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            Register register = new Gson().fromJson(response, Register.class);
                            // Only the success code stores register.data.user_token, under
                            // "token", before it opens the user screen and closes this one.
                            if (register != null && register.code.equals(Constant.CODE200)) {
                                SpUtils.put("token", register.data.user_token);
                                Intent intent = new Intent(RegisterActivity.this, UserActivity.class);
                                startActivity(intent);
                                finish();
                                finishActivity(LoginActivity.class);
                            } else {
                                // Any other code shows the server's msg text. A parsing exception
                                // is swallowed by the empty catch, and the screen stays as it was.
                                AppUtils.showToast(RegisterActivity.this, register.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Uses the same signing scheme as doRegister, but the only field beyond the common ones is
     * "phone".
     */
    private void getCaptcha() {
        String phone = register_username.getText().toString().trim();
        //请求参数
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", SpUtils.getString(this, "token", ""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("phone", phone);
        //签名
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        OkHttpUtils.post()
                .url(Constant.REGISTCODE)
                .params(params)
                .tag(this)
                .build()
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
                    public void onError(Call call, Exception e, int id) {
                        // Unlike doRegister, a failed code request shows the generic error toast
                        // before hiding the dialog.
                        AppUtils.showToast(RegisterActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                // The countdown starts only after a success code, so a rejected
                                // request leaves the code button clickable for an immediate retry.
                                time.start();
                            } else {
                                AppUtils.showToast(RegisterActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    //--------------------------------倒计时内部类--------------------------------------
    class TimeCount extends CountDownTimer {
        /**
         * Passes the total time and the tick interval straight to CountDownTimer, in milliseconds.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the original label returns and the button accepts clicks
            // again.
            register_captcha.setText(getResources().getString(R.string.verification));
            register_captcha.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button stays unclickable for every tick. The label shows whole seconds by
            // integer division, so 45,999 ms shows 45.
            register_captcha.setClickable(false);
            register_captcha.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
