/*
 * Gives fragments one loading dialog that is created lazily and reused. dialogShow builds the
 * dialog on first use from the host activity. It replaces the text only for a non-empty notice,
 * and it shows the dialog only if it is hidden and the activity is still alive. dialogDismiss
 * stops the animation and hides the dialog, but only if it is showing.
 */
package com.ralravik.main;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.ralravik.dialog.MyLoadingNowPageDialog;

public abstract class BaseFragment extends Fragment {

    private MyLoadingNowPageDialog myLoadingNowPageDialog;

    /**
     * @描述 dialog消失
     */
    public void dialogDismiss() {
        if (null != myLoadingNowPageDialog && myLoadingNowPageDialog.isShowing()) {
                myLoadingNowPageDialog.stopAnimation();
                myLoadingNowPageDialog.dismiss();
        }
    }

    /**
     * @描述 dialog显示 带提示文本
     */
    public void dialogShow(boolean isCanCancel, String notice) {
        if (null == myLoadingNowPageDialog) {
            myLoadingNowPageDialog = new MyLoadingNowPageDialog(getActivity());
        }
        if (!TextUtils.isEmpty(notice)){
            myLoadingNowPageDialog.setContent(notice);
        }
        myLoadingNowPageDialog.setCanceledOnTouchOutside(isCanCancel);
        myLoadingNowPageDialog.startAnimation();
        // This guard skips show() when the dialog is already visible or the activity is gone or
        // finishing.
        if (!myLoadingNowPageDialog.isShowing() && getActivity() != null && !getActivity().isFinishing()) {
            myLoadingNowPageDialog.show();
        }
    }

}
