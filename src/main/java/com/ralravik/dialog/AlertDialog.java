/*
 * Builds a fluent message dialog. builder() must be called first: it creates the Dialog, inflates
 * the layout and finds the text and button views that every other setter writes to. Both buttons
 * start hidden, and a button becomes visible only once setPositiveButton or setNegativeButton
 * gives it text, so a dialog can show none, one or both. show() displays whatever the chained
 * calls prepared.
 */
package com.ralravik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralravik.R;

/**
 * 提示对话框：一段文字，一个或两个按钮；点按钮先执行其监听再关闭
 */
public class AlertDialog {

    private Context context;
    private Dialog dialog;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(R.layout.view_alertdialog);
        txt_msg = (TextView) dialog.findViewById(R.id.txt_msg);
        btn_neg = (Button) dialog.findViewById(R.id.btn_neg);
        btn_pos = (Button) dialog.findViewById(R.id.btn_pos);
        // Hiding both here means a button that was never configured does not appear.
        btn_neg.setVisibility(View.GONE);
        btn_pos.setVisibility(View.GONE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(btn_pos, text, listener);
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(btn_neg, text, listener);
    }

    private AlertDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The wrapper calls the caller's listener while the dialog is still open, then dismisses
        // it whether or not a listener was given. Calling setButton again on the same button
        // replaces both its text and its wrapper.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
