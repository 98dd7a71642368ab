/*
 * Runs the app's main screen: a row of radio-button tabs switches between five fragments that
 * share one container, and the fragments are shown or hidden instead of being replaced. Each tab's
 * fragment is created the first time the tab is opened, or adopted when the fragment manager
 * attaches it, and from then on that same instance is reused. At startup, extras from a push
 * notification can open a goods page or a web page. The app version is also checked against the
 * server, and an update dialog can download the APK and hand it to the installer. A double back
 * press within 1.5 seconds exits the app.
 */
package com.ralravik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.UpdateDialog;
import com.ralravik.find.FindFragment;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.home.NewHomeFragment;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.UpgradeInfo;
import com.ralravik.nearbyshop.NearbyShopFragment;
import com.ralravik.shopping.ShoppingFragment;
import com.ralravik.user.UserFragment;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class MainActivity extends BaseActivity {

    private RadioButton btnHome, nearbyShop, btnfind, btnshopping, btnuser;
    private FragmentManager mFragmentManager;

    // 用来判断点击按钮时候 能够记住选中的是哪一个按钮
    private int index = 0;
    /**
     * Each field stays null until its tab is first opened or onAttachFragment adopts an attached
     * instance. After that, the same instance is only hidden and shown.
     */
    private Fragment homeFragment, nearbyShopFragment, findFragment,
            shoppingFragment, userFragment;

    private UpdateDialog updateDialog;
    /**
     * Set by the version response and read by upgrade, showDialog and updateApk, so those run only
     * after a successful check.
     */
    private UpgradeInfo upgradeInfo;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);

        btnHome = (RadioButton) findViewById(R.id.radio_home);
        nearbyShop = (RadioButton) findViewById(R.id.nearby_shop);
        btnfind = (RadioButton) findViewById(R.id.radio_find);
        btnshopping = (RadioButton) findViewById(R.id.radio_shopping);
        btnuser = (RadioButton) findViewById(R.id.radio_user);


        mFragmentManager = getSupportFragmentManager();
        // On a first start every field is null and this does nothing. If fragments were already
        // attached and adopted, they are hidden and the existing home is shown, so no second home
        // fragment is added.
        hideAllFragments();
        if (homeFragment == null) {
            homeFragment = Fragment.instantiate(this, NewHomeFragment.class.getName());
            addFragment(homeFragment);
        } else {
            showFragment(homeFragment);
        }
        //获取从推送传过来数据
        Bundle bundle = getIntent().getBundleExtra(Constant.NOTIFICATIONGOODS);
        // Both notification bundles may be present; in that case two activities are started, and
        // the web page is started last.
        if (bundle != null) {
            String goodsid = bundle.getString("goodsid");
            Intent intent = new Intent(getApplicationContext(), GoodsDetailActivity.class);
            intent.putExtra("goodsid", goodsid);
            startActivity(intent);
        }
        //获取从推送传过来数据
        Bundle bundle2 = getIntent().getBundleExtra(Constant.NOTIFICATIONURL);
        if (bundle2 != null) {
            String url = bundle2.getString("url");
            Intent intent = new Intent(getApplicationContext(), MyWebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        getVersion();
    }

    @Override
    protected void setListenr() {
        btnHome.setOnClickListener(this);
        nearbyShop.setOnClickListener(this);
        btnfind.setOnClickListener(this);
        btnshopping.setOnClickListener(this);
        btnuser.setOnClickListener(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Keeps the first attached fragment of each type. When addFragment attaches a fragment
        // whose field is already set, the null check leaves the field alone.
        super.onAttachFragment(fragment);
        if (homeFragment == null && fragment instanceof NewHomeFragment) {
            homeFragment = fragment;
        } else if (nearbyShopFragment == null && fragment instanceof NearbyShopFragment) {
            nearbyShopFragment = fragment;
        }
        else if (findFragment == null && fragment instanceof FindFragment) {
            findFragment = fragment;
        } else if (shoppingFragment == null && fragment instanceof ShoppingFragment) {
            shoppingFragment = fragment;
        } else if (userFragment == null && fragment instanceof UserFragment) {
            userFragment = fragment;
        }
    }

    /**
     * Each hide is a separate committed transaction; fragments that were never created are
     * skipped.
     */
    private void hideAllFragments() {
        if (homeFragment != null) {
            hideFragment(homeFragment);
        }
        if(nearbyShopFragment != null) {
            hideFragment(nearbyShopFragment);
        }
        if (findFragment != null) {
            hideFragment(findFragment);
        }

        if (shoppingFragment != null) {
            hideFragment(shoppingFragment);
        }

        if (userFragment != null) {
            hideFragment(userFragment);
        }
    }

    /**
     * Like the other transaction helpers, this uses commit(), so it must be called before the
     * activity's state is saved.
     */
    private void hideFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commit();
    }

    /**
     * The added fragment goes into fragment_content and is visible, so callers hide the others
     * first.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.fragment_content, fragment);
        transaction.commit();
    }

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.radio_home:
                index = 0;
                hideAllFragments();
                showFragment(homeFragment);
                break;
            /*附近店铺*/
            case R.id.nearby_shop:
                index = 4;
                hideAllFragments();
                if (nearbyShopFragment == null) {
                    nearbyShopFragment = Fragment.instantiate(this, NearbyShopFragment.class.getName());
                    addFragment(nearbyShopFragment);
                } else {
                    showFragment(nearbyShopFragment);
                }
                break;
            case R.id.radio_find:
                index = 1;
                hideAllFragments();
                if (findFragment == null) {
                    findFragment = Fragment.instantiate(this, FindFragment.class.getName());
                    addFragment(findFragment);
                } else {
                    showFragment(findFragment);
                }
                break;
            case R.id.radio_shopping:
                index =2;
                hideAllFragments();
                if (shoppingFragment == null) {
                    shoppingFragment = Fragment.instantiate(this, ShoppingFragment.class.getName());
                    addFragment(shoppingFragment);
                } else {
                    showFragment(shoppingFragment);
                }
                break;
            case R.id.radio_user:
                // Without a token, the user tab is unchecked and login opens instead. Index and
                // the visible fragment stay as they were, so onResume re-checks the previous tab.
                if(TextUtils.isEmpty(MyApplication.getInstance().getToken())){
                    btnuser.setChecked(false);
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }else{
                    index = 3;
                    hideAllFragments();
                    if (userFragment == null) {
                        userFragment = Fragment.instantiate(this, UserFragment.class.getName());
                        addFragment(userFragment);
                    } else {
                        showFragment(userFragment);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                b = false;
                break;
            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    /**
     * True for 1.5 seconds after a first back press.
     */
    private boolean isExit;


    private void exit() {
        // The first press sets the flag, shows a toast and schedules a message that clears the
        // flag after 1500 ms. For example, presses at 0 ms and 1000 ms exit the app. Presses at 0
        // ms and 2000 ms just show the toast again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.quit_app, Toast.LENGTH_SHORT).show();
            mhandler.sendEmptyMessageDelayed(0, 1500);
        } else {
            popAllActivity();
            finish();
            System.exit(0);
        }
    }

    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }

    };

    /**
     * 检测版本
     */
    private void getVersion() {
        // The TreeMap iterates keys in sorted order (app_key, channel, cv, timestamp, user_token),
        // so stringToMD5 sees the same order each time. The sign is added after it is computed, so
        // it is not part of its own input.
        final Map<String, String> treeMap = new TreeMap<String, String>();
        treeMap.put("app_key", Constant.APPKEY);
        treeMap.put("user_token", SpUtils.getString(this, "token", ""));
        treeMap.put("cv", AppUtils.getVersionName());
        treeMap.put("timestamp", DateUtils.getDateStr());
        treeMap.put("channel", Constant.CHANNEL);
        String sign = ParamsUtils.stringToMD5(treeMap);
        treeMap.put("sign", sign);
        // The request is tagged with this activity.
        OkHttpUtils.post().url(Constant.VERSION).params(treeMap).tag(this).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        try {
                            LogUtils.info(MainActivity.class,"version====>>" + response);
                            // The update prompt appears only when code equals CODE200 and
                            // version_no differs from the local version name. Any difference
                            // counts, not only a newer version: a server value of "1.2.0" against
                            // a local "1.3.0" still prompts. Parse errors or null fields are
                            // caught, so a bad response just skips the prompt.
                            upgradeInfo = new Gson().fromJson(response, UpgradeInfo.class);
                            if (upgradeInfo != null && upgradeInfo.code.equals(Constant.CODE200)) {
                                if (!upgradeInfo.data.version_no.equals(AppUtils.getVersionName())) {
                                    upgrade();
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                });
    }

    /**
     * 升级版本
     */
    private void upgrade() {
        // External storage must be mounted because the APK is downloaded into its Download folder.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {// 检查SD卡
            Toast.makeText(this, R.string.check_sd, Toast.LENGTH_SHORT).show();
        } else {
            updateDialog = new UpdateDialog(this, R.layout.widget_dialog_update,
                    upgradeInfo.data.update_info);
            updateDialog.setPositive(getString(R.string.confirm_update));
            updateDialog.setNegative(getString(R.string.cancel_update));
            // The dialog cannot be dismissed by back or an outside touch; only its buttons close
            // it.
            updateDialog.setCancelable(false);
            showDialog();
        }

    }

    /**
     * 展示对话框
     */
    private void showDialog() {
        if (updateDialog != null) {
            updateDialog.hidePro();
            // When must_update is 1, the cancel text is blanked and its listener does nothing, so
            // the only way forward is to update. Otherwise, cancel dismisses the dialog.
            if (upgradeInfo.data.must_update == 1) {
                updateDialog.setNegative("");
                updateDialog.showCenterDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starting a download disables the sure button and changes the message
                        // first, so repeated taps cannot start a second download.
                        if (updateDialog.getSureText()
                                .equals(getString(R.string.confirm_update))) {
                            updateDialog.setSureClickable(false);
                            updateDialog.setMessage(getString(R.string.being_update));
                            updateApk();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                updateDialog.showCenterDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (updateDialog.getSureText()
                                .equals(getString(R.string.confirm_update))) {
                            updateDialog.setSureClickable(false);
                            updateDialog.setMessage(getString(R.string.being_update));
                            updateApk();
                        }
                    }

                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                    }
                });
            }
        }
    }

    public void updateApk() {
        // Fetches the APK from the app_store_id URL and saves it as ralravik.apk under Download on
        // external storage.
        OkHttpUtils.get().url(upgradeInfo.data.app_store_id).build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + "Download", "ralravik.apk") {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // The sure button is given back, so a failed download can be tried again.
                        updateDialog.setMessage(getString(R.string.error));
                        updateDialog.setSureClickable(true);
                    }

                    @Override
                    public void onResponse(File file, int i) {
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                        popAllActivity();
                        MainActivity.this.finish();
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        // progress is a fraction from 0 to 1, scaled to a percentage; for example,
                        // 0.375 becomes 37.
                        updateDialog.setPro((int) (100 * progress));
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending flag-reset message so the handler does not run after the activity is
        // gone.
        mhandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent lets onResume read the "where" extra from the latest launch
        // instead of the first one.
        super.setIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A matching "where" value clicks that tab once. The extra is removed so later resumes do
        // not repeat the switch. For "btnUser" without a token, the click opens login instead.
        if ("btnshopping".equals(getIntent().getStringExtra("where"))) {
            btnshopping.performClick();
            getIntent().removeExtra("where");
        }
        if ("btnUser".equals(getIntent().getStringExtra("where"))) {
            btnuser.performClick();
            getIntent().removeExtra("where");
        }
        if ("btnHome".equals(getIntent().getStringExtra("where"))) {
            btnHome.performClick();
            getIntent().removeExtra("where");
        }

        // Re-checks the button for the current index, which restores the selection after the user
        // tab was unchecked for the login redirect.
        if (index == 0) {
            btnHome.setChecked(true);
        } else if (index == 1) {
            btnfind.setChecked(true);
        } else if (index == 2) {
            btnshopping.setChecked(true);
        } else if (index == 3) {
            btnuser.setChecked(true);
        }else if (index == 4) {
            nearbyShop.setChecked(true);
        }
        popTopActivity();
    }
}
