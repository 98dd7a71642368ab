/*
 * Builds a plain alert with the sleep suggestion title and text. The confirm button has no
 * listener, so pressing it only dismisses the dialog.
 */
package com.ralravik.pillow.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ralravik.R;

/**
 * 睡眠建议弹窗
 */
public class MyDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sleepsuggest_title)
                .setMessage(R.string.sleepsuggest)
                .setPositiveButton(R.string.confirm, null)
                .create();
    }
}
