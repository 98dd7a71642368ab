/*
 * Settings screen that shows the app version name and leads to password change, the about page and
 * logout. Logout sends a signed POST with only the common parameters and shows a progress dialog
 * for the length of the request. When a response arrives it clears the stored token and member
 * profile, opens MainActivity with "btnHome", and closes this screen and UserActivity.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

/**
 * @ClassName: SettingActivity
 * @Description: 设置
 */
public class SettingActivity extends BaseActivity {

    private RelativeLayout modifypw;// 修改密码所在布局
    private TextView version;// 版本号
    private RelativeLayout aboutus;
    private Button logout;

    @Override
    protected void initView() {

        setContentView(R.layout.activity_setting);
        // Back is wired here rather than in setListenr, but both routes end in processClick.
        findViewById(R.id.back).setOnClickListener(this);
        modifypw = (RelativeLayout) findViewById(R.id.modifypw);
        version = (TextView) findViewById(R.id.version);
        aboutus = (RelativeLayout) findViewById(R.id.aboutus);
        logout = (Button) findViewById(R.id.logout);
    }

    @Override
    protected void initData() {
        // Shows the same version name that each request sends as cv.
        version.setText(AppUtils.getVersionName());
    }

    @Override
    protected void setListenr() {
        modifypw.setOnClickListener(this);
        aboutus.setOnClickListener(this);
        logout.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {

        Intent intent = null;
        switch (view.getId()) {
            case R.id.back:

                finish();
                break;
            case R.id.modifypw:// 修改密码
                intent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.aboutus:// 关于我们
                intent = new Intent(this, AboutusActivity.class);
                startActivity(intent);
                break;
            case R.id.logout:// 安全退出
                logout();
                break;
        }
    }

    /**
     * @return void
     * @throws
     * @Description: 安全退出
     */
    private void logout() {

        // TreeMap keeps the keys sorted; sign is computed over app_key, user_token, cv and
        // timestamp and added last.
        Map<String, String> map = new TreeMap<String, String>();
        // 公共参数
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());

        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.LOGOUT).params(map).
                tag(this).build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // The loading dialog opens before the request, and onAfter closes it when
                        // the request finishes.
                        dialogShow(false, null);
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialogDismiss();
                    }

                    @Override
                    public void onError(Call call, java.lang.Exception e, int id) {
                        // On error the stored token is left in place, so the user stays logged in
                        // locally.
                        AppUtils.showToast(SettingActivity.this, R.string.error);
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // 移除本地token
                            SpUtils.put("token", "");
                            // The response body is not read: any response clears token and
                            // memberInfo, so local logout happens even when the server reports a
                            // failure.
                            SpUtils.put("memberInfo", "");
                            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                            // Passes "btnHome" under "where" for MainActivity to read.
                            intent.putExtra("where", "btnHome");
                            startActivity(intent);
                            SettingActivity.this.finish();
                            // BaseActivity's finishActivity is given UserActivity.class, so that
                            // screen closes along with this one.
                            finishActivity(UserActivity.class);
                        } catch (Exception e) {
                            AppUtils.showToast(SettingActivity.this, R.string.logouterror);
                        }
                    }
                });
    }
}
