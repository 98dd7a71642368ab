/*
 * Shows short messages in one shared Toast whose custom white-text TextView sits near the top of
 * the screen. The first non-null message builds the Toast and its view once; later calls reuse
 * both, changing the text and showing again, so repeated calls replace rather than stack. Static
 * fields keep the Toast, view, last text and first-show time across calls, and null messages are
 * ignored.
 */
package com.ralravik.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravik.R;

public class ToastTool
{
    private static Toast toast = null;
    private static TextView tvMessage;
    private static long oneTime = 0l;
    private static long twoTime = 0l;
    private static String oldMsg;

    public static void showToast(Context context, String msg)
    {
        if (toast == null && msg != null)
        {
            // The Toast uses the application context, while the TextView below is built with the
            // passed context and kept in a static field.
            toast = new Toast(context.getApplicationContext());
            //设置toast显示在顶部，距顶部96dp
            toast.setGravity(Gravity.TOP, 0, UnitUtil.dpToPx(96, context.getResources()));

            tvMessage = new TextView(context);
            tvMessage.setText(msg);
            tvMessage.setGravity(Gravity.CENTER);
            tvMessage.setTextColor(Color.WHITE);
            tvMessage.setBackgroundResource(R.drawable.toast_bg_drawable);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            tvMessage.setPadding(padding,padding,padding,padding);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            tvMessage.setLayoutParams(lp);

            toast.setView(tvMessage);
            toast.show();
            // Set only here, so the time check below always compares later calls with this first
            // show.
            oneTime = System.currentTimeMillis();
        } else if (msg != null)
        {
            twoTime = System.currentTimeMillis();
            // The first call leaves oldMsg null, so the second call takes the else branch even
            // with identical text and records it; later repeats of that text come here.
            if (msg.equals(oldMsg))
            {
                if (twoTime - oneTime > 0)
                {
                    tvMessage.setText(msg);
                    toast.setView(tvMessage);
                    toast.show();
                }
            } else
            {
                oldMsg = msg;
                tvMessage.setText(oldMsg);
                toast.setView(tvMessage);
                toast.show();
            }
        }
    }

    public static void showToast(Context context, int msgResource)
    {
        // Resolves the string resource and hands the text to the String overload.
        showToast(context, context.getString(msgResource));
    }
}
