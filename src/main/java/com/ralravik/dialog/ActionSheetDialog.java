/*
 * Builds a bottom dialog of text rows above a cancel entry. builder must run first, because it
 * creates the dialog and layout that setCancelable, setCanceledOnTouchOutside and show use.
 * addSheetItem only records items; show turns each into a 48 dp row, numbered from 1, and then
 * opens the dialog.
 */
package com.ralravik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项列表，最下面是取消；点某项先关闭再执行其监听
 */
public class ActionSheetDialog {

    public interface OnSheetItemClickListener {
        /**
         * @param which 被点的项，从 1 开始
         */
        void onClick(int which);
    }

    public enum SheetItemColor {
        /**
         * Each colour holds a hex string that Color.parseColor reads when a row is built.
         */
        Blue("#037BFF"), Red("#FD4A2E");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private Context context;
    private Dialog dialog;
    private LinearLayout lLayout_content;
    private final List<SheetItem> sheetItems = new ArrayList<SheetItem>();

    private static class SheetItem {
        String name;
        SheetItemColor color;
        OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(R.layout.view_actionsheet);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lLayout_content = (LinearLayout) dialog.findViewById(R.id.lLayout_content);
        dialog.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
        // A null colour becomes Blue, and a null listener is allowed: that row only closes the
        // dialog.
        sheetItems.add(new SheetItem(strItem, color == null ? SheetItemColor.Blue : color, listener));
        return this;
    }

    public void show() {
        // Clearing first means a second show rebuilds the rows instead of adding them twice, and
        // items added between calls appear too.
        lLayout_content.removeAllViews();
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < sheetItems.size(); i++) {
            // which is final and made fresh in each pass, so each click listener keeps its own
            // 1-based number: the third item reports 3.
            final int which = i + 1;
            final OnSheetItemClickListener listener = sheetItems.get(i).listener;
            TextView item = new TextView(context);
            item.setText(sheetItems.get(i).name);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            item.setTextColor(Color.parseColor(sheetItems.get(i).color.getName()));
            item.setGravity(Gravity.CENTER);
            item.setBackgroundResource(R.drawable.actionsheet_item_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            // Leaves a 1-pixel gap between rows, in pixels, not dp.
            lp.bottomMargin = 1;
            item.setLayoutParams(lp);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(which);
                    }
                }
            });
            lLayout_content.addView(item);
        }
        dialog.show();
    }
}
