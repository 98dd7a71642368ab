/*
 * Runs the login screen and its three ways of signing in: account and password, QQ through the
 * Tencent SDK, and WeChat OAuth. Text watchers enable the login button. Each path builds a TreeMap
 * of parameters, signs it with ParamsUtils.stringToMD5 and posts it to the server. A 200 code
 * stores the returned user token in MyApplication and calls loginSuccess, which posts a WebLogin
 * event and closes the screen. QQ runs requestQQAuth, then uiListener (fed by onActivityResult),
 * then getQQInfo, then doQQlogin. WeChat runs requestWechatAuth, then waits for a
 * WechatAuthSuccessEvent on EventBus, then onEventMainThread, getwxUser and doWxlogin; the
 * EventBus registration made in initView is released in onDestroy.
 */
package com.ralravik.login;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.event.WechatAuthSuccessEvent;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Login;
import com.ralravik.model.QQlogininfo;
import com.ralravik.model.WXlogininfo;
import com.ralravik.model.WebLogin;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.DeviceUuidFactory;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SimpleTextWatcher;
import com.ralravik.utils.SpUtils;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText login_username, login_password;

    private ImageView login_clear, login_selector;

    private Button login_in;

    private TextView login_register, login_forgetpw;

    /**
     * canEnabled1 is true once the username has at least 11 characters, and canEnabled2 once the
     * password has at least 6; the login button is enabled only while both are true.
     */
    private boolean canEnabled1, canEnabled2;

    /**
     * Created on the first QQ tap and reused after that; onDestroy logs it out if it was ever
     * created.
     */
    private Tencent tencent = null;

    private UserInfo qquser;

    /**
     * Receives the QQ authorization result; onActivityResult also hands it to
     * Tencent.onActivityResultData, so it must exist before the QQ result comes back.
     */
    private IUiListener uiListener = null;

    /**
     * Replaced with a new listener on every getQQInfo call.
     */
    private IUiListener userListener = null;

    /**
     * Created on the first WeChat tap and reused for later taps.
     */
    private IWXAPI iwxapi = null;

    private ImageButton login_qq, login_wx;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_login);
        findViewById(R.id.login_back).setOnClickListener(this);
        login_username = (EditText) findViewById(R.id.login_username);
        login_password = (EditText) findViewById(R.id.login_password);
        login_clear = (ImageView) findViewById(R.id.login_clear);
        login_selector = (ImageView) findViewById(R.id.login_selector);
        login_in = (Button) findViewById(R.id.login_in);
        // Both flags start false, so the button starts disabled until the watchers set in
        // setListenr report valid input.
        login_in.setEnabled(canEnabled1 && canEnabled2);
        login_register = (TextView) findViewById(R.id.login_register);
        login_forgetpw = (TextView) findViewById(R.id.login_forgetpw);
        login_qq = (ImageButton) findViewById(R.id.login_qq);
        login_wx = (ImageButton) findViewById(R.id.login_wx);

        // Registration lets onEventMainThread receive the WeChat authorization code; onDestroy
        // must unregister so a finished activity no longer receives events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        // The back arrow's click listener was set in initView, so every clickable view here and
        // there ends up in processClick.
        login_clear.setOnClickListener(this);
        login_selector.setOnClickListener(this);
        login_in.setOnClickListener(this);
        login_register.setOnClickListener(this);
        login_forgetpw.setOnClickListener(this);
        login_qq.setOnClickListener(this);
        login_wx.setOnClickListener(this);

        login_username.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows for any non-empty username, but the flag needs 11
                // characters: 10 characters gives a visible icon and a disabled button, 11 enables
                // it if the password also qualifies.
                if (s != null && s.length() > 0) {
                    login_clear.setVisibility(View.VISIBLE);
                    if (s.length() >= 11) {
                        canEnabled1 = true;
                    } else {
                        canEnabled1 = false;
                    }
                } else {
                    login_clear.setVisibility(View.GONE);
                    canEnabled1 = false;
                }
                // Enabled and selected are set together so the button's selected styling matches
                // whether it can be pressed.
                login_in.setEnabled(canEnabled1 && canEnabled2);
                login_in.setSelected(canEnabled1 && canEnabled2 ? true : false);
            }
        });
        login_password.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Example: "12345" keeps the button disabled and "123456" passes; the password is
                // not trimmed here, though doLogin trims it before sending.
                if (s != null && s.length() >= 6) {
                    canEnabled2 = true;
                } else {
                    canEnabled2 = false;
                }
                login_in.setEnabled(canEnabled1 && canEnabled2);
                login_in.setSelected(canEnabled1 && canEnabled2 ? true : false);
            }
        });
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.login_clear:
                login_username.setText("");
                break;
            case R.id.login_selector:
                // Flips the eye icon's selected state and uses the new value: selected shows the
                // password as plain text, unselected masks it again.
                boolean isSelected = login_selector.isSelected();
                login_selector.setSelected(isSelected = !isSelected);
                if (isSelected) {
                    login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // After the transformation changes, the selection is moved to the end of the text
                // so typing continues after the last character.
                CharSequence text = login_password.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
                break;
            case R.id.login_in:
                doLogin();
                break;
            // Opens registration on top of this screen without finishing it.
            case R.id.login_register://注册
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.login_forgetpw://找回密码
                Intent intent_forgetpw = new Intent(this, FindPasswordActivity.class);
                startActivity(intent_forgetpw);
                break;
            case R.id.login_qq:
                requestQQAuth();
                break;
            case R.id.login_wx:
                requestWechatAuth();
                break;
        }
    }

    private void doLogin() {
        // Both values are trimmed, so surrounding spaces are never sent to the server.
        String loginName = login_username.getText().toString().trim();
        String password = login_password.getText().toString().trim();
        String device_id = DeviceUuidFactory.getDeviceUuid(this).toString();
        // TreeMap keeps the keys in sorted order, so the signing routine always sees the
        // parameters in the same order; the sign is computed before its own key is added, so it is
        // not part of its own input.
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        // The stored token, or an empty string when none is saved, is sent with every login
        // request.
        params.put("user_token", SpUtils.getString(this, "token", ""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("user_name", loginName);
        params.put("password", password);
        params.put("device_id", device_id);
        params.put("youmeng_token", SpUtils.getString(this, "youmeng_token", ""));
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        // Posts to the account login endpoint; onBefore shows the progress dialog and onAfter
        // hides it, and tag(this) marks the request with this activity.
        OkHttpUtils
                .post()
                .url(Constant.DOLOGIN)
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
                        // A network failure shows the generic error toast rather than the login
                        // error.
                        AppUtils.showToast(LoginActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Any exception while parsing or reading fields, such as malformed
                            // JSON or a missing code or data object, is caught below and shown as
                            // the login error toast.
                            Login login = new Gson().fromJson(response, Login.class);
                            if (login != null && login.code.equals(Constant.CODE200)) {
                                // The token is saved before loginSuccess finishes the activity, so
                                // subscribers to the WebLogin event can already read it.
                                MyApplication.getInstance().setToken(login.data.user_token);
                                loginSuccess();
                            } else {
                                // A non-200 response shows the server's own message.
                                AppUtils.showToast(LoginActivity.this, login.msg);
                            }
                        } catch (Exception e) {
                            AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                        }
                    }
                });
    }

    /**
     * 使用QQ进行认证
     */
    private void requestQQAuth() {
        // The SDK instance and its listener are built once, on the first QQ tap; later taps reuse
        // both.
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    MyApplication.getInstance());
            uiListener = new IUiListener() {

                @Override
                public void onComplete(Object o) {
                    // A null result or an empty JSON object both count as a failed authorization.
                    if (o == null) {
                        AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                    } else {
                        JSONObject jsonObject = (JSONObject) o;
                        if (jsonObject.length() == 0) {
                            AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                        } else {
                            try {
                                // getString throws JSONException when a key is missing, which the
                                // catch below turns into the login error toast.
                                String token = jsonObject.getString("access_token");
                                String expires = jsonObject.getString("expires_in");
                                String openId = jsonObject.getString("openid");
                                // All three values must be non-empty to continue; otherwise the
                                // method returns without a toast.
                                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                                        && !TextUtils.isEmpty(openId)) {
                                    // The open id and token must be stored in the SDK first,
                                    // because getQQInfo builds its UserInfo from
                                    // tencent.getQQToken().
                                    tencent.setOpenId(openId);
                                    tencent.setAccessToken(token, expires);
                                    getQQInfo(openId);
                                }
                            } catch (Exception e) {
                                AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                            }
                        }
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                }

                @Override
                public void onCancel() {
                    AppUtils.showToast(LoginActivity.this, getString(R.string.cancellogin));
                }
            };
        }
        // Login starts only when the SDK has no valid session; with a valid session the tap does
        // nothing more.
        if (!tencent.isSessionValid()) {
            tencent.login(this, "all", uiListener);
        }
    }

    /**
     * 获取QQ用户信息
     *
     * @param openId
     */
    private void getQQInfo(final String openId) {
        // Must run after setAccessToken in uiListener, since the UserInfo takes the token the SDK
        // holds at this moment.
        qquser = new UserInfo(this, tencent.getQQToken());
        userListener = new IUiListener() {
            @Override
            public void onComplete(Object object) {
                if (object == null) {
                    AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                } else {
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.length() == 0) {
                        AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                    } else {
                        try {
                            // Only the nickname is read from the profile; the open id comes from
                            // the captured parameter, not from this response.
                            String nickName = jsonObject.getString("nickname");
                            doQQlogin(openId, nickName);
                        } catch (Exception e) {
                            AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
                        }
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                AppUtils.showToast(LoginActivity.this, getString(R.string.loginerror));
            }

            @Override
            public void onCancel() {
                AppUtils.showToast(LoginActivity.this, getString(R.string.cancellogin));
            }
        };
        qquser.getUserInfo(userListener);
    }

    /**
     * 使用已认证的QQ信息登录
     */
    private void doQQlogin(String openId, String userName) {
        // Same signing scheme as doLogin, but the QQ open id and nickname replace the username and
        // password.
        String device_id = DeviceUuidFactory.getDeviceUuid(this).toString();
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", SpUtils.getString(this, "token", ""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("union_user_key", openId);
        params.put("device_id", device_id);
        params.put("nick_name", userName);
        params.put("youmeng_token", SpUtils.getString(this, "youmeng_token", ""));
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        OkHttpUtils
                .post()
                .url(Constant.QQLOGIN)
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
                        AppUtils.showToast(LoginActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // A null result or a non-200 code falls to the server message; reading
                            // msg on a null result throws and ends in the catch's login error
                            // toast.
                            QQlogininfo qqlogin = new Gson().fromJson(response, QQlogininfo.class);
                            if (qqlogin != null && qqlogin.code.equals(Constant.CODE200)) {
                                MyApplication.getInstance().setToken(qqlogin.data.user_token);
                                loginSuccess();
                            } else {
                                AppUtils.showToast(LoginActivity.this, qqlogin.msg);
                            }
                        } catch (Exception e) {
                            AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                        }
                    }
                });
    }

    /**
     * 使用微信进行登录
     */
    private void requestWechatAuth() {
        if (iwxapi == null) {
            iwxapi = getWXApi(MyApplication.getInstance());
        }
        // Without the WeChat app installed a toast is shown and no request is sent.
        if (!iwxapi.isWXAppInstalled()) {
            AppUtils.showToast(this, R.string.wechat_not_install);
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope is the one that allows the later sns/userinfo call in
            // getwxUser; state is a fixed value.
            req.scope = "snsapi_userinfo";
            req.state = "none";
            // The result does not come back to this method; this screen only continues when a
            // WechatAuthSuccessEvent reaches onEventMainThread.
            iwxapi.sendReq(req);
        }
    }

    /**
     * Creates the WeChat API object and registers the app id on it before returning, so the caller
     * can send requests at once.
     */
    public IWXAPI getWXApi(Context context) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        return wxapi;
    }

    /**
     * EventBus calls this on the main thread for each posted WechatAuthSuccessEvent; it exchanges
     * the event's code for an access token and open id with an untagged GET and shows no progress
     * dialog.
     */
    public void onEventMainThread(WechatAuthSuccessEvent event) {
        String requestUrl = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", event.getCode());
        OkHttpUtils
                .get()
                .url(requestUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // the response carries the access token, so it is not logged
                        LogUtils.info(LoginActivity.class, "aaaaaaaaa==>>");
                        try {
                            // A missing openid or access_token key throws JSONException, which is
                            // only printed, so the flow stops with no message to the user.
                            JSONObject object = new JSONObject(response);
                            String openid = object.getString("openid");
                            String access_token = object.getString("access_token");
                            // The open id and token go straight into the profile request instead
                            // of being stored.
                            getwxUser(openid, access_token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches the WeChat profile for the given token and open id and passes the parsed result to
     * doWxlogin.
     */
    private void getwxUser(String openId, String access_token) {
        String wxUserurl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                access_token, openId);
        OkHttpUtils
                .get()
                .url(wxUserurl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        LogUtils.info(LoginActivity.class, "bbbbbbbb==>>" + response);
                        try {
                            // Gson returns null for an empty response body, which the null check
                            // sends to the login error toast.
                            WXlogininfo wxlogininfo = new Gson().fromJson(response, WXlogininfo.class);
                            if (wxlogininfo != null) {
                                doWxlogin(wxlogininfo);
                            } else {
                                AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                            }
                        } catch (Exception e) {
                            AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                        }
                    }
                });
    }

    /**
     * Every optional profile field falls back to an empty string, so each key is always present in
     * the signed map.
     */
    private void doWxlogin(WXlogininfo wxlogininfo) {
        String device_id = DeviceUuidFactory.getDeviceUuid(this).toString();
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", SpUtils.getString(this, "token", ""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("union_user_key", wxlogininfo.openid);
        params.put("device_id", device_id);
        params.put("nick_name", TextUtils.isEmpty(wxlogininfo.nickname) ? "" : wxlogininfo.nickname);
        // Sex code 1 maps to the first value; any other code, including 0 or 2, maps to the
        // second.
        if (wxlogininfo.sex == 1) {
            params.put("sex", "男");
        } else {
            params.put("sex", "女");
        }
        params.put("province", TextUtils.isEmpty(wxlogininfo.province) ? "" : wxlogininfo.province);
        params.put("city", TextUtils.isEmpty(wxlogininfo.city) ? "" : wxlogininfo.city);
        params.put("country", TextUtils.isEmpty(wxlogininfo.country) ? "" : wxlogininfo.country);
        params.put("headimgurl", TextUtils.isEmpty(wxlogininfo.headimgurl) ? "" : wxlogininfo.headimgurl);
        // The signature covers every profile field put above, so any field added after this point
        // would not be signed.
        params.put("youmeng_token", SpUtils.getString(this, "youmeng_token", ""));
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);
        OkHttpUtils
                .post()
                .url(Constant.WXLOGIN)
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
                        AppUtils.showToast(LoginActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // The WeChat login response is parsed into the same QQlogininfo model
                            // and handled the same way as the QQ login.
                            QQlogininfo qqlogin = new Gson().fromJson(response, QQlogininfo.class);
                            if (qqlogin != null && qqlogin.code.equals(Constant.CODE200)) {
                                MyApplication.getInstance().setToken(qqlogin.data.user_token);
                                loginSuccess();
                            } else {
                                AppUtils.showToast(LoginActivity.this, qqlogin.msg);
                            }
                        } catch (Exception e) {
                            AppUtils.showToast(LoginActivity.this, R.string.loginerror);
                        }
                    }
                });
    }

    /**
     * Used by all three login paths after the token is saved: it posts a WebLogin event for
     * subscribers and then closes this screen.
     */
    private void loginSuccess() {
        WebLogin login = new WebLogin();
        EventBus.getDefault().post(login);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Tencent SDK so uiListener receives the QQ authorization
        // when control returns from QQ.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus before the activity is torn down, so no further WeChat events
        // reach it; the QQ session is then logged out if one was started.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (tencent != null) {
            tencent.logout(this);
        }
    }
}
