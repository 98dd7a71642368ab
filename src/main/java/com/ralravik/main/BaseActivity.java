/*
 * Base screen that fixes the setup order and tracks every live screen in a shared static list.
 * onCreate adds the screen to the list and then calls initView, initData and setListenr in that
 * order. A subclass must therefore set its content view in initView before the later steps look up
 * views. Clicks on any view that uses the activity as its listener reach processClick. Each screen
 * owns at most one loading dialog, created on first use, and the finishing helpers walk a copy of
 * the list because a screen removes itself in onDestroy.
 */
package com.ralravik.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.ralravik.dialog.MyLoadingNowPageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：onCreate 里依次调用 initView、initData、setListenr，点击交给 processClick
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * 已创建、尚未销毁的界面，按打开顺序排列
     */
    private static final List<Activity> activities = new ArrayList<Activity>();

    private MyLoadingNowPageDialog myLoadingNowPageDialog;

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void setListenr();

    protected abstract void processClick(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the setup hooks, so a screen is already in the list while its own
        // initView runs.
        activities.add(this);
        initView();
        initData();
        setListenr();
    }

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    @Override
    protected void onDestroy() {
        // A screen that has only been finished stays listed until this runs.
        activities.remove(this);
        super.onDestroy();
    }

    /**
     * @描述 dialog显示 带提示文本
     */
    public void dialogShow(boolean isCanCancel, String notice) {
        if (null == myLoadingNowPageDialog) {
            myLoadingNowPageDialog = new MyLoadingNowPageDialog(this);
        }
        // An empty notice keeps whatever text the dialog showed last.
        if (!TextUtils.isEmpty(notice)) {
            myLoadingNowPageDialog.setContent(notice);
        }
        myLoadingNowPageDialog.setCanceledOnTouchOutside(isCanCancel);
        myLoadingNowPageDialog.startAnimation();
        // A dialog that is already showing is not shown again, and neither is one on a finishing
        // screen, whose window may already be gone.
        if (!myLoadingNowPageDialog.isShowing() && !isFinishing()) {
            myLoadingNowPageDialog.show();
        }
    }

    /**
     * @描述 dialog消失
     */
    public void dialogDismiss() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (null != myLoadingNowPageDialog && myLoadingNowPageDialog.isShowing()) {
            myLoadingNowPageDialog.stopAnimation();
            myLoadingNowPageDialog.dismiss();
        }
    }

    /**
     * 关闭该类的所有界面
     */
    public void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            // Exact class match, so subclasses of cls are left open.
            if (activity.getClass().equals(cls)) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭所有界面
     */
    public void popAllActivity() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    /**
     * 关闭当前界面之外的所有界面
     */
    public void popTopActivity() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            // Only this screen stays open, wherever it sits in the stack.
            if (activity != this) {
                activity.finish();
            }
        }
    }

    /**
     * 离开智能枕头：关闭当前界面之外的枕头界面
     */
    public void exitPillow() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            // Matched by the class name's package prefix, so any screen class under the pillow
            // package, such as com.ralravik.pillow.activity.BindDeviceActivity, is closed.
            if (activity != this && activity.getClass().getName().startsWith("com.ralravik.pillow.")) {
                activity.finish();
            }
        }
    }
}
