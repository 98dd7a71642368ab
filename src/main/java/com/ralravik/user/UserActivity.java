/*
 * Hosts the user-center fragment, checks for a newer app version on start and handles the update.
 * getVersion posts a signed request, and a differing version name leads to upgrade, which builds
 * the update dialog. showDialog wires the dialog's buttons, and the sure button starts updateApk.
 * updateApk downloads the APK to external Download/ralravik.apk, reports progress into the dialog,
 * and starts the system installer only after isSignedLikeThisApp has matched the package name and
 * signing certificates to this installed app. Back must be pressed twice within 1.5 seconds to
 * close every activity.
 */
package com.ralravik.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.UpdateDialog;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.UpgradeInfo;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * @ClassName: UserActivity
 * @Description: 个人中心Activity
 */
public class UserActivity extends BaseActivity {

    /**
     * Either the fragment restored by the manager after recreation or a new UserFragment.
     */
    private Fragment userFragment;// 个人中心首页Fragment
    private FragmentManager mFragmentManager;// Fragment管理器
    /**
     * Last parsed version response. upgrade, showDialog and updateApk all read its data, so they
     * must run only after getVersion has set it.
     */
    private UpgradeInfo upgradeInfo;// 检查更新
    /**
     * Created in upgrade and null until then, which is why onDestroy checks it before dismissing.
     */
    private UpdateDialog updateDialog;// 版本更新对话框
    @Override
    protected void initView() {

        setContentView(R.layout.activity_user);
        mFragmentManager = getSupportFragmentManager();// 获取管理器
        // After a recreation the fragment manager has already restored the fragment into the
        // activity_user container; only a new instance creates and adds one.
        userFragment = mFragmentManager.findFragmentById(R.id.activity_user);
        if (userFragment == null) {
            // Fragment对象为空，new
            userFragment = Fragment.instantiate(this, UserFragment.class.getName());
            // A new instance adds the fragment to activity_user; a restored one is only shown.
            addFragment(userFragment);
        } else {
            showFragment(userFragment);
        }
    }

    /**
     * 添加一个fragment
     *
     * @param fragment
     */
    public void addFragment(Fragment fragment) {

        FragmentTransaction transaction = mFragmentManager.beginTransaction();// 开启事务
        transaction.add(R.id.activity_user, fragment);// 根据布局整体,添加对应Fragment
        // commit schedules the transaction rather than running it immediately.
        transaction.commit();// 提交事务
    }

    /**
     * 显示一个fragment
     *
     * @param fragment
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    protected void initData() {
        // The version check starts here, and its result arrives asynchronously.
        getVersion();
    }

    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View view) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For back, super is not called, so the default back handling does not finish the activity
        // and exit decides instead. Other keys keep their default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * True during the 1.5-second window after the first back press.
     */
    private boolean isExit;

    private void exit() {

        // The first press sets the flag and queues a message that clears it after 1500 ms; a
        // second press before then closes all activities. Pressing once, waiting 2 seconds and
        // pressing again only shows the toast again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.quit_app, Toast.LENGTH_SHORT).show();
            mhandler.sendEmptyMessageDelayed(0, 1500);
        } else {
            popAllActivity();
            finish();
        }
    }

    /**
     * Any message this handler receives clears isExit; exit is the only sender, with what set to
     * 0.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            isExit = false;
        }

    };

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Drops a pending reset message so it cannot run after the activity is gone, and closes
        // the update dialog if one was built.
        mhandler.removeCallbacksAndMessages(null);
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    /**
     * @return void
     * @throws
     * @Description: 获取新版本信息
     */
    private void getVersion() {

        Map<String, String> map = new TreeMap<String, String>();
        // 公共参数
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(this, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());

        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        // Errors are ignored, so a failed check shows no dialog.
        OkHttpUtils.post().url(Constant.VERSION).params(map).tag(this).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(UserActivity.class, "version====>>" + response);
                            upgradeInfo = new Gson().fromJson(response, UpgradeInfo.class);
                            // A null parse or a code other than CODE200 ends the check quietly.
                            // Exceptions inside, including a missing data field, are swallowed.
                            if (upgradeInfo == null || !upgradeInfo.code.equals(Constant.CODE200)) {
                                return;
                            }
                            // 版本不同，说明需要更新
                            if (!upgradeInfo.data.version_no.equals(AppUtils.getVersionName())) {
                                // Any difference in the version name string leads to the update
                                // prompt, whether the server's version is older or newer. For
                                // example, server 1.2 against installed 1.3 still prompts.
                                upgrade();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * @return void
     * @throws
     * @Description: 检查更新
     */
    private void upgrade() {

        // The APK is saved to external storage, so when storage is not mounted only a toast
        // appears and no dialog is built.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.check_sd, Toast.LENGTH_SHORT).show();
        } else {
            updateDialog = new UpdateDialog(this, R.layout.widget_dialog_update, upgradeInfo.data.update_info);
            updateDialog.setPositive(getString(R.string.confirm_update));
            updateDialog.setNegative(getString(R.string.cancel_update));
            // Not cancelable, so the dialog closes only through its own buttons or from code.
            updateDialog.setCancelable(false);
            showDialog();
        }
    }

    private void showDialog() {

        if (updateDialog != null) {
            // hidePro hides the progress display until a download starts.
            updateDialog.hidePro();
            // 是否强制更新升级
            if (upgradeInfo.data.must_update == 1) {// 强制更新
                updateDialog.setNegative("");
                updateDialog.showCenterDialog(new View.OnClickListener() {// 确定
                    @Override
                    public void onClick(View arg0) {

                        // The sure action runs only while the button still reads confirm_update.
                        // It then disables the button and changes the message, so a second tap
                        // cannot start a second download.
                        if (updateDialog.getSureText().equals(getString(R.string.confirm_update))) {
                            updateDialog.setSureClickable(false);
                            updateDialog.setMessage(getString(R.string.being_update));
                            updateApk();// 后台下载
                        }
                    }
                }, new View.OnClickListener() {// 稍后提示

                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {// 更新可选
                updateDialog.showCenterDialog(new View.OnClickListener() {// 确定
                    @Override
                    public void onClick(View arg0) {
                        if (updateDialog.getSureText().equals(getString(R.string.confirm_update))) {
                            updateDialog.setSureClickable(false);
                            updateDialog.setMessage(getString(R.string.being_update));
                            updateApk();// 后台下载
                        }
                    }
                }, new View.OnClickListener() {// 稍后提示

                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * @return void
     * @throws
     * @Description: 后台下载更新
     */
    public void updateApk() {
        // Downloads from the app_store_id URL into the fixed file ralravik.apk in the Download
        // folder under external storage.
        OkHttpUtils.get()
                .url(upgradeInfo.data.app_store_id)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "Download", "ralravik.apk") {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The sure button is given back, so a failed download can be tried again.
                        updateDialog.setMessage(getString(R.string.error));
                        updateDialog.setSureClickable(true);
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // A file that fails the package and signature check is deleted and nothing
                        // else happens. The dialog stays open with its sure button still disabled.
                        if (!isSignedLikeThisApp(response)) {
                            response.delete();
                            return;
                        }
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + response.getAbsolutePath()),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                        // After the installer is launched, all activities are closed along with
                        // this one.
                        popAllActivity();
                        finish();
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        // progress is a fraction from 0 to 1, and the int cast drops the
                        // remainder, so 0.425 becomes 42.
                        updateDialog.setPro((int) (progress * 100));
                    }
                });
    }

    /**
     * Accepts the APK only when it declares this app's package name and its signature array equals
     * the installed app's element by element, in the same order. An unreadable archive, missing
     * signatures or a lookup failure all return false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
