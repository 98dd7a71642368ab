/*
 * Update prompt dialog whose layout the caller chooses. Any layout passed in must contain the
 * message, progress bar, progress text and both button ids. The caller fills it through the
 * setters and switches between a confirm state and a download state with setPro and hidePro. Every
 * click action is the caller's, since showCenterDialog only attaches the given listeners and shows
 * the dialog.
 */
package com.ralravik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralravik.R;

/**
 * 版本更新对话框：更新说明、下载进度、确定和取消两个按钮；取消按钮文字为空时不显示（强制更新）
 */
public class UpdateDialog extends Dialog {

    private TextView tv_message;
    private ProgressBar pb_update;
    private TextView tv_progress;
    private Button btn_sure;
    private Button btn_cancel;

    /**
     * Different callers can pass different layouts as long as they share these view ids.
     * updateInfo becomes the initial message.
     */
    public UpdateDialog(Context context, int layoutResId, String updateInfo) {
        super(context, R.style.AlertDialogStyle);
        setContentView(layoutResId);
        tv_message = (TextView) findViewById(R.id.tv_message);
        pb_update = (ProgressBar) findViewById(R.id.pb_update);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        tv_message.setText(updateInfo);
    }

    public void setPositive(String text) {
        btn_sure.setText(text);
    }

    /**
     * Passing null or "" hides the cancel button; any other text shows it again.
     */
    public void setNegative(String text) {
        btn_cancel.setText(text);
        btn_cancel.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        tv_message.setText(message);
    }

    public String getSureText() {
        return btn_sure.getText().toString();
    }

    /**
     * Disabled rather than hidden, so the button stays in view while its clicks are ignored.
     */
    public void setSureClickable(boolean clickable) {
        btn_sure.setEnabled(clickable);
    }

    public void hidePro() {
        pb_update.setVisibility(View.GONE);
        tv_progress.setVisibility(View.GONE);
    }

    /**
     * 下载进度，0 到 100
     */
    public void setPro(int percent) {
        // Each call makes both progress views visible and writes the value twice, to the bar
        // position and to the label; for example, 42 gives "42%".
        pb_update.setVisibility(View.VISIBLE);
        tv_progress.setVisibility(View.VISIBLE);
        pb_update.setProgress(percent);
        tv_progress.setText(percent + "%");
    }

    /**
     * 居中显示，按钮点击交给调用者（对话框不自己关闭）
     */
    public void showCenterDialog(View.OnClickListener sure, View.OnClickListener cancel) {
        // Listeners are attached just before showing, so calling this again replaces them; a null
        // listener leaves that button without a click handler.
        btn_sure.setOnClickListener(sure);
        btn_cancel.setOnClickListener(cancel);
        show();
    }
}
