/*
 * Sets the time at which the pillow starts sleep mode on its own. A saved "autotime" value in
 * "HH:mm" form checks the box and positions the hour and minute wheels on start. Stopping a wheel
 * updates strhour and strminute, and confirm sends an enable request with that time. Unchecking
 * the box while a time is saved asks for confirmation before a disable request is sent. The
 * device's answer comes back through resultCallback, which on success saves or clears "autotime"
 * according to flag and closes the screen.
 */
package com.ralravik.pillow.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.datepicker.NumericWheelAdapter;
import com.ralravik.datepicker.OnWheelScrollListener;
import com.ralravik.datepicker.WheelView;
import com.ralravik.dialog.AlertDialog;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

/**
 * 自动开始睡觉
 */

public class AutoActivity extends BaseActivity {

    private CheckBox auto_check;
    private TextView confirm;
    private WheelView hour;
    private WheelView minute;
    /**
     * Defaults of "0" mean confirming without scrolling sends 00:00; after any scroll they hold
     * two digits.
     */
    private String strhour = "0";
    private String strminute = "0";
    /**
     * 1 for enable, 0 for disable; set before changeTime because the callback reads it to decide
     * what to store.
     */
    private int flag = 0;
    private int hourindex = 0;
    private int minuteindex = 0;
    private String autotime;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_pillowauto);
        findViewById(R.id.back).setOnClickListener(this);
        auto_check = (CheckBox) findViewById(R.id.auto_check);
        confirm = (TextView) findViewById(R.id.confirm);
        hour = (WheelView) findViewById(R.id.hour);
        minute = (WheelView) findViewById(R.id.minute);
        hour.setShadowColor(0, 0, 0);
        minute.setShadowColor(0, 0, 0);

        hour.setWheelBackground(R.drawable.drawable_bottom_dialog_bottom_atuotime);
        minute.setWheelBackground(R.drawable.drawable_bottom_dialog_bottom_atuotime);
    }

    @Override
    protected void initData() {
        autotime = SpUtils.getString(this, "autotime", "");
        if (TextUtils.isEmpty(autotime)) {
            auto_check.setChecked(false);
        } else {
            auto_check.setChecked(true);
            // "07:30" gives hourindex 7 and minuteindex 30; a value with no colon would fail at
            // index 1.
            hourindex = Integer.parseInt(autotime.split(":")[0]);
            minuteindex = Integer.parseInt(autotime.split(":")[1]);
            // keep the selected time in step with the wheels shown at start
            strhour = autotime.split(":")[0];
            strminute = autotime.split(":")[1];
        }
        showTime();
    }

    @Override
    protected void setListenr() {
        confirm.setOnClickListener(this);
        auto_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only turning the box off with a saved time asks for confirmation; turning it on
                // sends nothing until confirm is pressed.
                if (!auto_check.isChecked()) {
                    if (!TextUtils.isEmpty(autotime)) {
                        showDialog();
                    }
                }
            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                // If either string is empty nothing is sent; the defaults keep both non-empty.
                if (TextUtils.isEmpty(strhour) || TextUtils.isEmpty(strminute)) {
                } else {
                    //打开
                    flag = 1;
                    changeTime((byte) flag);
                }
                break;
        }
    }

    private void showTime() {
        // Hours run 0 to 23 and wrap around; because the range starts at 0, the item index equals
        // the hour, which the scroll listener relies on.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(this, 0, 23, "%02d");
        numericWheelAdapter1.setLabel("");
        numericWheelAdapter1.setTextColor(getResources().getColor(R.color.white));
        numericWheelAdapter1.setTextSize(16);
        hour.setViewAdapter(numericWheelAdapter1);
        hour.setCyclic(true);
        hour.addScrollingListener(scrollListener);
        // The saved position is applied after the adapter is set, so the wheel has items to
        // select.
        hour.setCurrentItem(hourindex);

        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(this, 0, 59, "%02d");
        numericWheelAdapter2.setLabel("");
        numericWheelAdapter2.setTextColor(getResources().getColor(R.color.white));
        numericWheelAdapter2.setTextSize(16);
        minute.setViewAdapter(numericWheelAdapter2);
        minute.setCyclic(true);
        minute.addScrollingListener(scrollListener);
        minute.setCurrentItem(minuteindex);
    }

    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Both wheels are read whenever either stops, so each string stays current; e.g. index
            // 7 becomes "07".
            strhour = String.format("%02d", hour.getCurrentItem());
            strminute = String.format("%02d", minute.getCurrentItem());
            LogUtils.info(AutoActivity.class, "time==>>" + strhour + "==" + strminute + "==" + Integer.parseInt(strhour));
        }
    };

    private void showDialog() {
        new AlertDialog(this).builder()
                .setMsg("取消后,你需要手动点击开始睡觉")
                .setPositiveButton("保留", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        auto_check.setChecked(true);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 0;
                changeTime((byte) flag);
            }
        }).show();
    }


    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(final Method method, final Object result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only results for SET_AUTO_START are handled; other methods are ignored.
                    if (method == Method.SET_AUTO_START) {
                        Boolean res = (Boolean) result;
                        if (res) {
                            // A disable clears the saved time; an enable stores e.g. "07:30", or
                            // "0:0" with unscrolled defaults, both of which initData can parse
                            // back.
                            if (flag == 0) {
                                SpUtils.put("autotime", "");
                                LogUtils.info(AutoActivity.class, "关闭==>>true");
                            } else {
                                SpUtils.put("autotime", strhour + ":" + strminute);
                                LogUtils.info(AutoActivity.class, "打开==>>true");
                            }
                            // The screen closes only on success; on failure it stays open with a
                            // toast so the user can try again.
                            finish();
                        } else {
                            LogUtils.info(AutoActivity.class, "设置失败==>>");
                            AppUtils.showToast(AutoActivity.this, "设置失败");
                        }
                    }
                }
            });
        }
    };

    private void changeTime(byte state) {
        // Hour and minute strings parse as bytes, e.g. "07" gives 7; the wheel ranges of at most
        // 59 fit within a byte.
        byte aa = Byte.parseByte(strhour);
        byte bb = Byte.parseByte(strminute);
        // Sends the state, hour, minute and a fixed 0x7f byte; the answer comes back through
        // resultCallback.
        MyApplication.pillowHelper.setAutoStart(state, aa, bb,
                (byte) 0x7f, resultCallback);
    }
}
