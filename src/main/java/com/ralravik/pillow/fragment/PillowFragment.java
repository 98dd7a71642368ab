/*
 * Drives a sleep-pillow screen. It asks the shared pillow helper for the device status, checks
 * Bluetooth and reconnects or logs in to a stored device on each resume, and lets the user start
 * and stop data collection. SDK results come through one ResultCallback, plus a realtime callback
 * for live heart and breath rates. Each result is turned into a Message whose what code picks a
 * branch in mhandler, which updates the views and makes the next SDK call. After the user gets up,
 * the session's history summary and detail are queried and scored by the native analysis. The
 * score is then posted to the server and, on success, announced on the EventBus.
 */
package com.ralravik.pillow.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.AlertDialog;
import com.ralravik.event.DeviceBIndState;
import com.ralravik.event.GitUpTag;
import com.ralravik.main.MyApplication;
import com.ralravik.model.MemberInfo;
import com.ralravik.pillow.activity.BindDeviceActivity;
import com.ralravik.pillow.model.FriendConcern;
import com.ralravik.pillow.model.PillowTips;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.renledex.jni.SleepAnalysis_Out;
import com.renledex.jni.SleepHelperJni;
import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.RealTimeData;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 首先Fragment可见时需要连接设备;
 * 每次重新进入程序需要登录设备
 */
public class PillowFragment extends com.ralravik.main.BaseFragment implements View.OnClickListener {

    /**
     * Request code sent with ACTION_REQUEST_ENABLE in checkBlue and matched in onActivityResult;
     * results carrying any other request code are ignored there.
     */
    private static final int REQCODE_OPEN_BT = 1;

    /**
     * Native analysis of the latest summary, set in the QUERY_HISTORY_DETAIL branch; UploadData
     * sends nothing while this is null.
     */
    private SleepAnalysis_Out analysis;

    /**
     * Five layered views animated by startAnim: iv_btn1 fades out while iv_btn2 to iv_btn5 shrink
     * to nothing over 500 to 2000 ms; getUp clears those animations and shows iv_btn1 again.
     */
    private View iv_btn2;
    private ImageView iv_btn1;
    private ImageView iv_btn3;
    private ImageView iv_btn4;
    private ImageView iv_btn5;
    private AlphaAnimation alphaAnimation;
    /**
     * The start-sleep panel and the live-data panel below are toggled as a pair by the status
     * callback, by deviceState, by the startAnim end listener and by the getUp end listener.
     */
    private LinearLayout ll_begin_sleep;
    private LinearLayout ll_realtime_ing;
    /**
     * Its text also acts as state for onClick: empty means start sleeping (or bind when no device
     * is stored), and the exact text 设备未连接 means offer the reconnect dialog.
     */
    private TextView tv_startSleep_msg;
    /**
     * Shown with its AnimationDrawable running while a connection attempt is in progress;
     * iv_search is shown when no device is stored, and iv_start_entext when one is stored but no
     * connect is running.
     */
    private ImageView iv_start_link;
    private ImageView iv_search;
    private ImageView iv_start_entext;
    /**
     * Disabled at inflate time and again right after Bluetooth is switched on; the other
     * device-state updates enable it.
     */
    private ImageView img_can_click_startsleep;
    /**
     * Parsed from the Device preference in deviceState, null when none is stored, and passed to
     * connDevice and loginDevice.
     */
    private BleDevice selectedBleDevice;
    private Button iv_getup;
    /**
     * Also the target position that getUp slides the get-up button toward.
     */
    private View view_goRawData;//获取Y值设置标识的数据
    private TextView tv_value_heart;
    private TextView tv_value_breath;
    /**
     * Set only when the device status reports 1; deviceState reads it to choose which panel to
     * show after logging in to an already connected device.
     */
    private boolean gatherflag;
    /**
     * Last history detail; its breath, heart and status arrays are fed to the native analysis
     * together with the summary.
     */
    private Detail detail;
    private TextView tv_sleep_tip;
    private ImageView anim_load_heart;
    private ImageView anim_load_breath;
    private int type = 0;
    /**
     * First summary from the latest history query; its startTime is both the begin_sleep_time sent
     * and the key that stops the same session being uploaded twice.
     */
    private Summary summary;
    /**
     * End of the query window set by getSleepData, five seconds past the moment of the query.
     */
    private int endTime;
    private MemberInfo memberInfo;
    /**
     * Parsed from the stored member info in initData and passed to every loginDevice call.
     */
    private int userid;
    /**
     * Only checked for emptiness: a stored non-empty value makes each successful login also fetch
     * the last ten days of history.
     */
    private String autotime;
    /**
     * Set when the user taps get-up and cleared when the dialog is shown, so a missing score only
     * triggers the too-short dialog after a manual get-up and not after the login-time history
     * fetch.
     */
    private boolean showdialog = false;
    /**
     * Start time of the last successfully uploaded summary, restored from preferences in initData
     * and updated after each accepted upload.
     */
    private int summarystartTime;
    /**
     * Set in onActivityResult when the Bluetooth prompt is cancelled and cleared by the next
     * onResume.
     */
    private boolean btDeclined;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so DeviceBIndState posts reach onEventMainThread
        // for the whole life of the fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pillow, null, false);
        // Views are cached here before any callback or event can touch them.
        initView(view);
        return view;
    }

    private void initView(View view) {
        iv_btn2 = view.findViewById(R.id.iv_btn2);

        iv_btn1 = (ImageView) view.findViewById(R.id.iv_btn1);

        iv_btn3 = (ImageView) view.findViewById(R.id.iv_btn3);

        iv_btn4 = (ImageView) view.findViewById(R.id.iv_btn4);

        iv_btn5 = (ImageView) view.findViewById(R.id.iv_btn5);

        ll_begin_sleep = (LinearLayout) view.findViewById(R.id.ll_begin_sleep);
        ll_realtime_ing = (LinearLayout) view.findViewById(R.id.ll_realtime_ing);
        tv_startSleep_msg = (TextView) view.findViewById(R.id.tv_startSleep_msg);

        iv_start_link = (ImageView) view.findViewById(R.id.iv_start_link);
        iv_start_entext = (ImageView) view.findViewById(R.id.iv_start_entext);
        iv_search = (ImageView) view.findViewById(R.id.iv_search);

        img_can_click_startsleep = (ImageView) view.findViewById(R.id.img_can_click_startsleep);
        img_can_click_startsleep.setOnClickListener(this);
        // Starts disabled until checkBlue, an event or a device result decides what a tap should
        // do.
        img_can_click_startsleep.setEnabled(false);

        iv_getup = (Button) view.findViewById(R.id.iv_getup);
        iv_getup.setOnClickListener(this);

        view_goRawData = view.findViewById(R.id.view_goRawData);

        tv_value_heart = (TextView) view.findViewById(R.id.tv_value_heart);
        tv_value_breath = (TextView) view.findViewById(R.id.tv_value_breath);

        tv_sleep_tip = (TextView) view.findViewById(R.id.tv_sleep_tip);

        anim_load_heart = (ImageView) view.findViewById(R.id.anim_load_heart);
        anim_load_breath = (ImageView) view.findViewById(R.id.anim_load_breath);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //查询设备状态是否可登陆(有一次登录操作+重新打开App数据仍需要登陆)
        MyApplication.pillowHelper.getDeviceStatus(resultCallback);
        // onActivityCreated runs before onResume, so userid is parsed here before checkBlue can
        // call loginDevice.
        initData();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops queued SDK results so handleMessage does not update the views of a destroyed
        // fragment.
        mhandler.removeCallbacksAndMessages(null);
        // Its answer becomes message 5, which is only logged.
        MyApplication.pillowHelper.closeRealtimeData(resultCallback);
        // All three frame animations are stopped so none keeps running after the fragment is gone.
        stopAnimation();
        heartstopAnimation();
        breathstopAnimation();
        super.onDestroy();
    }

    /**
     * Maps the event to a start-panel state: 1 sets 设备未连接 so a tap opens the retry dialog, while 2
     * (search icon) and 3 leave the message empty so a tap binds or starts sleeping depending on
     * the Device preference; other values only reset the panels.
     */
    public void onEventMainThread(DeviceBIndState indState) {
        ll_begin_sleep.setVisibility(View.VISIBLE);
        ll_realtime_ing.setVisibility(View.GONE);
        if (indState.type == 1) {
            iv_start_entext.setVisibility(View.VISIBLE);
            iv_start_link.setVisibility(View.GONE);
            iv_search.setVisibility(View.GONE);
            tv_startSleep_msg.setText("设备未连接");
            img_can_click_startsleep.setEnabled(true);
        } else if (indState.type == 2) {
            iv_start_entext.setVisibility(View.GONE);
            iv_start_link.setVisibility(View.GONE);
            iv_search.setVisibility(View.VISIBLE);
            tv_startSleep_msg.setText("");
            img_can_click_startsleep.setEnabled(true);
        } else if (indState.type == 3) {
            iv_start_entext.setVisibility(View.VISIBLE);
            iv_start_link.setVisibility(View.GONE);
            iv_search.setVisibility(View.GONE);
            tv_startSleep_msg.setText("");
            img_can_click_startsleep.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        LogUtils.info(PillowFragment.class, "onResume===============>>");
        // checkBlue runs on every resume but the one right after the user declined to switch
        // Bluetooth on, so returning to the fragment re-checks Bluetooth and reconnects or logs in
        // again without asking again at once.
        if (!btDeclined) {
            checkBlue();
        }
        btDeclined = false;
        super.onResume();
    }

    private void initData() {
        autotime = SpUtils.getString(getActivity(), "autotime", "");
        summarystartTime = SpUtils.getInt(getActivity(), "summarystartTime", 0);
        String str = SpUtils.getString(getActivity(), "memberInfo", "");
        // Expects stored member info whose data.user_id is a decimal string; parseInt throws
        // NumberFormatException for anything else.
        memberInfo = new Gson().fromJson(str, MemberInfo.class);
        userid = Integer.parseInt(memberInfo.data.user_id);
        LogUtils.info(PillowFragment.class, "userid========>>" + userid);
        // Tips are fetched once per view creation, not on each resume.
        getTips();
    }

    /**
     * 检测蓝牙是否打开并连接设备
     */
    private void checkBlue() {
        // When Bluetooth is off, the system prompt is shown; if the user accepts, the onResume
        // that follows calls checkBlue again, which now reaches deviceState.
        if (!MyApplication.pillowHelper.isBluetoothOpen()) {//蓝牙是否打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQCODE_OPEN_BT);
        } else {//检查设备状态
            deviceState();
        }
    }

    /**
     * 初始化设备状态
     */
    private void deviceState() {
        // The bound device is kept as JSON under the Device key; an empty value means nothing is
        // bound.
        String str = SpUtils.getString(getActivity(), "Device", "");
        if (TextUtils.isEmpty(str)) {
            // With no device the search icon and an empty message are shown, so the next tap goes
            // to bindDevice.
            selectedBleDevice = null;
            iv_start_entext.setVisibility(View.GONE);
            iv_start_link.setVisibility(View.GONE);
            iv_search.setVisibility(View.VISIBLE);
            tv_startSleep_msg.setText("");
            img_can_click_startsleep.setEnabled(true);
        } else {
            try {
                selectedBleDevice = new Gson().fromJson(str, BleDevice.class);
                // Already connected: the connect step is skipped and the device is logged in
                // directly; the login result (message 4) then asks for the device status.
                if (MyApplication.pillowHelper.getConnectState()==BluetoothGatt.STATE_CONNECTED){//已连接
                    MyApplication.pillowHelper.loginDevice(selectedBleDevice, userid, resultCallback);
                    LogUtils.info(PillowFragment.class,"userid=====11===>>"+userid);
                    iv_start_entext.setVisibility(View.VISIBLE);
                    iv_search.setVisibility(View.GONE);
                    iv_start_link.setVisibility(View.GONE);
                    img_can_click_startsleep.setEnabled(true);
                    LogUtils.info(PillowFragment.class,"\u8fde\u63a5\u8bbe\u5907\u72b6\u60010\u65ad\u5f001\u6b63\u5728\u8fde\u63a52\u8fde\u63a5==>>"+MyApplication.pillowHelper.getConnectState());
                    // gatherflag is true when a status reply reported collecting, so the live-data
                    // panel stays up across resumes.
                    if (gatherflag) {
                        ll_begin_sleep.setVisibility(View.GONE);
                        ll_realtime_ing.setVisibility(View.VISIBLE);
                    } else {
                        ll_begin_sleep.setVisibility(View.VISIBLE);
                        ll_realtime_ing.setVisibility(View.GONE);
                        tv_startSleep_msg.setText("");
                    }
                } else {
                    // Not connected: the connecting animation is shown and a connect is started;
                    // its result (message 0) stops the animation and logs in on success.
                    iv_start_entext.setVisibility(View.GONE);
                    iv_search.setVisibility(View.GONE);
                    iv_start_link.setVisibility(View.VISIBLE);
                    //连接设备
                    MyApplication.pillowHelper.connDevice(selectedBleDevice, resultCallback);
                    startAnimation();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_can_click_startsleep:
                // The message text decides what the tap means; see the comment on
                // tv_startSleep_msg.
                String str = tv_startSleep_msg.getText().toString();
                if (TextUtils.isEmpty(str)) {//如果TextView是空的话就执行开始睡眠
                    String sr = SpUtils.getString(getActivity(), "Device", "");
                    if (TextUtils.isEmpty(sr)) {//如果没有设备就执行绑定设备操作
                        bindDevice();
                    } else {//开始睡眠
                        startSleep();
                        // The start time is stored in epoch seconds before collection is
                        // confirmed; e.g. 86,400,500 ms becomes 86,400 s, and getSleepData later
                        // uses it as the start of the query window.
                        Calendar calendar = Calendar.getInstance();
                        long ctime = calendar.getTimeInMillis();//获取本地当前时间戳(毫秒)
                        int sleepstarttime = (int) (ctime / 1000);
                        SpUtils.put("sleepstarttime", sleepstarttime);
                    }
                } else if (!TextUtils.isEmpty(str) && str.equals("设备未连接")) {//设备连接不连接时的提示操作
                    showLinkDialog();
                }
                break;
            case R.id.iv_getup://手动起床
                // Realtime data is closed before collection is stopped; a successful STOP_COLLECT
                // (message 3) runs getUp and getSleepData.
                MyApplication.pillowHelper.closeRealtimeData(resultCallback);//关闭实时数据上报
                MyApplication.pillowHelper.stopCollect(resultCallback);//停止采集数据
                // Arms the too-short dialog for the score this get-up produces.
                showdialog = true;
                break;
        }
    }

    //开始调用闪动
    private void startAnim() {
        // iv_btn1 fades out over 1000 ms while the rings shrink over 500, 1000, 1500 and 2000 ms;
        // scaleAnimation5 is prepared to grow the live panel afterward.
        alphaAnimation = createAlphaAnimation(1, 0);
        scaleAnimation1 = createScaleAnimation(1, 0, 500);
        scaleAnimation2 = createScaleAnimation(1, 0, 1000);
        scaleAnimation3 = createScaleAnimation(1, 0, 1500);
        scaleAnimation4 = createScaleAnimation(1, 0, 2000);
        scaleAnimation5 = createScaleAnimation(0, 1);
        iv_btn1.startAnimation(alphaAnimation);
        iv_btn2.startAnimation(scaleAnimation1);
        iv_btn3.startAnimation(scaleAnimation2);
        // The listener goes on the longest animation, so the panels swap only after every ring has
        // finished.
        scaleAnimation4.setAnimationListener(new MyListenr(ll_begin_sleep));
        iv_btn4.startAnimation(scaleAnimation3);
        iv_btn5.startAnimation(scaleAnimation4);
    }

    /**
     * Kept as fields so MyListenr can start scaleAnimation5 on the live panel.
     */
    ScaleAnimation scaleAnimation1;
    ScaleAnimation scaleAnimation2;
    ScaleAnimation scaleAnimation3;
    ScaleAnimation scaleAnimation4;
    ScaleAnimation scaleAnimation5;

    /**
     * Hides iv_btn1 when the last ring animation starts; when it ends, it hides the given panel
     * and grows the live panel from zero to full size over 500 ms.
     */
    private class MyListenr implements Animation.AnimationListener {
        private View img;

        MyListenr(View view) {
            this.img = view;
        }

        public void onAnimationEnd(Animation animation) {
            img.setVisibility(View.GONE);
            if (img.getVisibility() == View.GONE) {
                ll_realtime_ing.setVisibility(View.VISIBLE);
                ll_realtime_ing.startAnimation(scaleAnimation5);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            iv_btn1.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a 1000 ms fade from fully opaque to fully transparent.
     */
    private AlphaAnimation createAlphaAnimation(float start, float end) {
        AlphaAnimation al = new AlphaAnimation(1, 0);
        al.setDuration(1000);
        return al;
    }

    private ScaleAnimation createScaleAnimation(float start, float end) {
        return createScaleAnimation(start, end, 500);
    }

    /**
     * Scales both axes about the view's centre; fillAfter keeps the end scale, so rings shrunk to
     * zero stay invisible until getUp clears their animations.
     */
    private ScaleAnimation createScaleAnimation(float start, float end, int durationMillis) {
        ScaleAnimation sc = new ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sc.setFillAfter(true);
        sc.setDuration(durationMillis);
        return sc;
    }

    private void startSleep() {
        // Only sends the request; success comes back as message 2, which opens the realtime stream
        // and starts startAnim.
        MyApplication.pillowHelper.startCollect(resultCallback);//开始采集数据
    }

    /**
     * One callback for every helper call: each handled result becomes a Message whose what is 0 to
     * 6 and whose result extra is a Boolean (connect, start and stop collect, login, close) or an
     * Integer (status, score), so the handling runs on mhandler's thread. Methods not listed are
     * ignored.
     */
    private final com.renledex.pillowsdk.interfs.ResultCallback resultCallback = new com.renledex.pillowsdk.interfs.ResultCallback() {
        @Override
        public void onResult(Method method, Object res) {
            if (method == Method.CONNECT_DEVICE) {//连接设备回调
                type = 0;
                Message msg = mhandler.obtainMessage(0);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", (Boolean) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.GET_DEVICE_STATUS) {//获取设备状态
                type = 1;
                Message msg = mhandler.obtainMessage(1);
                Bundle bundle = new Bundle();
                bundle.putInt("result", (Integer) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.START_COLLECT) {//开始采集数据
                type = 2;
                Message msg = mhandler.obtainMessage(2);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", (Boolean) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.STOP_COLLECT) {//停止采集数据
                type = 3;
                Message msg = mhandler.obtainMessage(3);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", (Boolean) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.LOGIN) {//登录设备
                type = 4;
                Message msg = mhandler.obtainMessage(4);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", (Boolean) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.CLOSE_REALTIME_DATA) {//关闭实时数据上传
                type = 5;
                Message msg = mhandler.obtainMessage(5);
                Bundle bundle = new Bundle();
                bundle.putBoolean("result", (Boolean) res);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (method == Method.QUERY_HISTORY_SUMMARY) {//获取对应时间段设备概要信息
                // A null result sends nothing; with summaries, only the first is used and a detail
                // query is chained; an empty list sends score -1 so the handler treats it as
                // unscored.
                if (res != null) {
                    ArrayList<Summary> summaries = (ArrayList<Summary>) res;
                    int sum = summaries.size();
                    LogUtils.info(PillowFragment.class, "获取到的历史数据==>>" + sum);
                    if (sum > 0) {
                        summary = summaries.get(0);
                        MyApplication.pillowHelper.queryHistoryDetail(summary, resultCallback);//查询历史数据详情
                    } else {
                        type = 6;
                        Message msg = mhandler.obtainMessage(6);
                        Bundle bundle = new Bundle();
                        bundle.putInt("result", -1);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }

            } else if (method == Method.QUERY_HISTORY_DETAIL) {//查询历史数据详情回调
                if (res != null) {
                    detail = (Detail) res;
                    LogUtils.info(PillowFragment.class, "获取到详细信息==>>" + detail.status.length);
                    if (summary != null && detail != null) {
                        type = 6;
                        // The timezone is given in hours and converted to seconds, e.g. 8 becomes
                        // 28,800; start time, record count and the four detail arrays are passed
                        // as received.
                        analysis = SleepHelperJni.analysis(summary.startTime, (int) (summary.timezone * 60 * 60), 1, 60, summary.recordCount, detail.breathRate, detail.heartRate, detail.status, detail.statusValue);
                        LogUtils.info(PillowFragment.class, "采集到的analysis==>>" + analysis);
                        // A null analysis scores 0, which the handler treats like a session too
                        // short to score.
                        short result = analysis == null ? 0 : analysis.sleepScore;
                        LogUtils.info(PillowFragment.class, "睡眠分数==>>" + result);
                        Message msg = mhandler.obtainMessage(6);
                        Bundle bundle = new Bundle();
                        bundle.putInt("result", result);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }
            }
        }
    };

    /**
     * Each realtime row is sent as message 10 with heart and breath rates as strings; onResult
     * here only logs.
     */
    private RealtimeDataCallback realtimeDataCallback = new RealtimeDataCallback() {
        @Override
        public void onResult(Method method, Object res) {
            LogUtils.info(PillowFragment.class, "=======>>" + method + ",res:" + res);
        }

        @Override
        public void handleRealtimeData(RealTimeData realTimeData) {
            LogUtils.info(PillowFragment.class, "=======>>" + realTimeData.breathRate + ",heart:" + realTimeData.heartRate + ",wakeFlag:" + realTimeData.wakeFlag + ",sleepFlag:" + realTimeData.sleepFlag);
            type = 10;
            Message msg = mhandler.obtainMessage(10);
            Bundle bundle = new Bundle();
            bundle.putString("heartRate", "" + realTimeData.heartRate);
            bundle.putString("breathRate", "" + realTimeData.breathRate);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    };

    /**
     * Every callback posts to this handler with its type as msg.what, and the dispatch below reads
     * that, so a realtime row arriving meanwhile cannot change how an earlier result is handled.
     * The Handler binds to the looper of the thread that builds the fragment, so SDK results that
     * arrive on other threads are handled here.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The local type read from msg.what shadows the field, so realtime rows changing the
            // field do not affect this dispatch.
            int type = msg.what;
            if (type == 0) {//连接设备回调
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(PillowFragment.class, "连接设备==>>" + result);
                // The connecting animation stops whatever the outcome.
                stopAnimation();
                if (result) {
                    LogUtils.info(PillowFragment.class,"连接成功");
                    // Login is chained after a successful connect, and its result arrives as
                    // message 4.
                    MyApplication.pillowHelper.loginDevice(selectedBleDevice, userid, resultCallback);
                    LogUtils.info(PillowFragment.class,"userid====22====>>"+userid);
                    tv_startSleep_msg.setText("");
                    iv_start_entext.setVisibility(View.VISIBLE);
                    iv_search.setVisibility(View.GONE);
                    iv_start_link.setVisibility(View.GONE);
                    img_can_click_startsleep.setEnabled(true);
                } else {
                    LogUtils.info(PillowFragment.class,"连接失败");
                    iv_start_entext.setVisibility(View.VISIBLE);
                    iv_search.setVisibility(View.GONE);
                    iv_start_link.setVisibility(View.GONE);
                    // This text makes the next tap on the button open the retry dialog.
                    tv_startSleep_msg.setText("设备未连接");
                    img_can_click_startsleep.setEnabled(true);
                }
            } else if (type == 1) {//获取设备状态回调
                int result = msg.getData().getInt("result");
                LogUtils.info(PillowFragment.class, "采集状态===>>" + result);
                if (result == 1) {//判断设备是否正在采集数据
                    gatherflag = true;
                    ll_begin_sleep.setVisibility(View.GONE);
                    ll_realtime_ing.setVisibility(View.VISIBLE);
                    // Resumes the live stream, so rates appear without the user starting a new
                    // session.
                    MyApplication.pillowHelper.seeRealtimeData(realtimeDataCallback);//查看实时数据
                } else {
                    ll_begin_sleep.setVisibility(View.VISIBLE);
                    ll_realtime_ing.setVisibility(View.GONE);
                }
            } else if (type == 2) {//开始采集状态
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(PillowFragment.class, "采集数据==>>" + result);
                if (result) {
                    MyApplication.pillowHelper.seeRealtimeData(realtimeDataCallback);//查看实时数据
                    startAnim();
                }
            } else if (type == 3) {//当采集过程中停止采集回调
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(PillowFragment.class, "停止采集数据==>>" + result);
                // On failure nothing changes, and the live panel stays up.
                if (result) {
                    getUp();
                    getSleepData();
                }
            } else if (type == 4) {//登录设备回调
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(PillowFragment.class, "登录设备==>>" + result);
                if (result) {
                    // Catch-up scoring of the last ten days runs only when autotime is stored; the
                    // status query then decides which panel to show.
                    if (!TextUtils.isEmpty(autotime)) {
                        getOldSleepData();
                    }
                    MyApplication.pillowHelper.getDeviceStatus(resultCallback);
                }
            } else if (type == 5) {//关闭实时数据回调
                boolean result = msg.getData().getBoolean("result");
                LogUtils.info(PillowFragment.class, "设备关闭实时数据==>>" + result);
            } else if (type == 6) {//起床后获取到的分数
                int result = msg.getData().getInt("result");
                LogUtils.info(PillowFragment.class, "起床后获取到分数==>>" + result);
                // Covers the -1 sent for an empty summary list and the 0 sent for a missing
                // analysis or a zero score.
                if (result <= 0) {
                    if (showdialog) {
                        showdialog = false;
                        new AlertDialog(getActivity()).builder()
                                .setMsg("睡眠时间太短,本次睡眠没有评分!")
                                .setNegativeButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                } else {
                    // The upload is skipped when this summary's start time equals the one stored
                    // after the last successful upload, so the same session is not sent twice.
                    if (summarystartTime != summary.startTime) {
                        UploadData();
                    }
                }
            } else if (type == 10) {
                Bundle b = msg.getData();
                String heartRate = b.getString("heartRate");
                String breathRate = b.getString("breathRate");
                // Both rates at zero means no reading yet, so the loading animations replace the
                // numbers until a non-zero row arrives.
                if (heartRate.equals("0") && breathRate.equals("0")) {
                    anim_load_heart.setVisibility(View.VISIBLE);
                    anim_load_breath.setVisibility(View.VISIBLE);
                    tv_value_heart.setVisibility(View.GONE);
                    tv_value_breath.setVisibility(View.GONE);
                    heartstartAnimation();
                    breathstartAnimation();
                } else {
                    heartstopAnimation();
                    breathstopAnimation();
                    anim_load_heart.setVisibility(View.GONE);
                    anim_load_breath.setVisibility(View.GONE);
                    tv_value_heart.setVisibility(View.VISIBLE);
                    tv_value_breath.setVisibility(View.VISIBLE);
                    tv_value_heart.setText(heartRate);
                    tv_value_breath.setText(breathRate);
                }
                LogUtils.info(PillowFragment.class, heartRate + "===" + breathRate);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The background must be an AnimationDrawable or the cast throws; the isRunning checks here
     * and in the stop methods make repeat starts and stops harmless.
     */
    private void startAnimation() {
        AnimationDrawable anim = (AnimationDrawable) iv_start_link.getBackground();
        if (!anim.isRunning()) {
            anim.start();
        }
    }

    private void stopAnimation() {
        AnimationDrawable anim = (AnimationDrawable) iv_start_link.getBackground();
        if (anim.isRunning()) {
            anim.stop();
        }
    }

    /**
     * The heart and breath loaders follow the same start-if-idle and stop-if-running pattern on
     * their own backgrounds.
     */
    private void heartstartAnimation() {
        AnimationDrawable anim = (AnimationDrawable) anim_load_heart.getBackground();
        if (!anim.isRunning()) {
            anim.start();
        }
    }

    private void heartstopAnimation() {
        AnimationDrawable anim = (AnimationDrawable) anim_load_heart.getBackground();
        if (anim.isRunning()) {
            anim.stop();
        }
    }

    private void breathstartAnimation() {
        AnimationDrawable anim = (AnimationDrawable) anim_load_breath.getBackground();
        if (!anim.isRunning()) {
            anim.start();
        }
    }

    private void breathstopAnimation() {
        AnimationDrawable anim = (AnimationDrawable) anim_load_breath.getBackground();
        if (anim.isRunning()) {
            anim.stop();
        }
    }

    /**
     * 连接设备提示
     */
    private void showLinkDialog() {
        // The dialog cannot be cancelled by touch; Retry runs checkBlue again, which may prompt
        // for Bluetooth or reconnect, and Cancel only closes it.
        new AlertDialog(getActivity()).builder()
                .setCancelable(false)
                .setMsg("连接设备失败,是否重试?")
                .setPositiveButton("重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBlue();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    /**
     * Started without requesting a result; the next onResume reads the Device preference again
     * through checkBlue.
     */
    private void bindDevice() {
        Intent intent = new Intent(getActivity(), BindDeviceActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQCODE_OPEN_BT) {
            LogUtils.info(PillowFragment.class, "requestCode" + requestCode + "===resultCode" + resultCode);
            // With a device stored, 设备未连接 is shown so a tap opens the retry dialog; without one,
            // the search icon lets a tap start binding.
            if (resultCode == Activity.RESULT_CANCELED) {//没有开启蓝牙
                btDeclined = true;
                iv_start_link.setVisibility(View.GONE);
                if (TextUtils.isEmpty(SpUtils.getString(getActivity(), "Device", ""))) {
                    iv_start_entext.setVisibility(View.GONE);
                    iv_search.setVisibility(View.VISIBLE);
                    tv_startSleep_msg.setText("");
                } else {
                    iv_start_entext.setVisibility(View.VISIBLE);
                    iv_search.setVisibility(View.GONE);
                    tv_startSleep_msg.setText("设备未连接");
                }
                img_can_click_startsleep.setEnabled(true);
            } else {//已经开启了蓝牙
                // The button stays disabled until deviceState or the connect result enables it
                // again.
                iv_start_entext.setVisibility(View.GONE);
                iv_search.setVisibility(View.GONE);
                iv_start_link.setVisibility(View.VISIBLE);
                tv_startSleep_msg.setText("");
                img_can_click_startsleep.setEnabled(false);
            }
        }
    }

    /**
     * 起床动画
     */
    private void getUp() {
        float startx = iv_getup.getX();
        float starty = iv_getup.getY();
        // The offsets are the target position minus the button's own; e.g. a button at (100, 800)
        // and a target at (40, 200) move by (-60, -600) over 500 ms.
        float endx = view_goRawData.getX() - startx;
        float endy = view_goRawData.getY() - starty;
        TranslateAnimation translateAnimation = new TranslateAnimation(0, endx, 0, endy);
        translateAnimation.setDuration(500);
        iv_getup.startAnimation(translateAnimation);
        translateAnimation.start();
        // The listener is attached in the same main-thread pass, before any frame runs, so its end
        // callback still fires.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animations undoes the fillAfter scales from startAnim, so the rings
                // show again and the start panel is restored.
                ll_realtime_ing.clearAnimation();
                ll_realtime_ing.setVisibility(View.GONE);
                ll_begin_sleep.setVisibility(View.VISIBLE);
                iv_btn1.clearAnimation();
                iv_btn2.clearAnimation();
                iv_btn3.clearAnimation();
                iv_btn4.clearAnimation();
                iv_btn5.clearAnimation();
                iv_btn1.setVisibility(View.VISIBLE);
                iv_start_entext.setVisibility(View.VISIBLE);
                iv_search.setVisibility(View.GONE);
                iv_start_link.setVisibility(View.GONE);
                // The message follows the live connection state, so a tap after get-up either
                // starts sleeping or offers a reconnect.
                if (MyApplication.pillowHelper.getConnectState()==BluetoothGatt.STATE_CONNECTED){//已连接
                    tv_startSleep_msg.setText("");
                } else {
                    tv_startSleep_msg.setText("设备未连接");
                }
                img_can_click_startsleep.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void getTips() {
        // A TreeMap keeps the keys sorted, which fixes the order of the signed fields; the sign is
        // computed over the four fields before sign itself is added.
        Map<String, String> param = new TreeMap<>();
        param.put("app_key", Constant.APPKEY);
        param.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        param.put("cv", AppUtils.getVersionName());
        param.put("timestamp", DateUtils.getDateStr());
        String sign = ParamsUtils.stringToMD5(param);
        param.put("sign", sign);
        PostFormBuilder builder = OkHttpUtils.post().url(Constant.TIPS);
        // The request is tagged with the fragment; failures are ignored and the tip keeps its
        // layout text.
        builder.params(param).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                // A malformed response is swallowed and leaves the tip unchanged.
                try {
                    PillowTips pillowTips = new Gson().fromJson(response, PillowTips.class);
                    if (pillowTips != null && pillowTips.data != null) {
                        tv_sleep_tip.setText(pillowTips.data.tips_info.tips_info);
                    }
                } catch (Exception e) {

                }

            }
        });

    }

    /**
     * Uses the default locale and time zone; only used for logs and for begin_sleep_time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Queries from ten calendar days ago up to now, in epoch seconds; e.g. now at 2,000,000 s
     * gives a start near 1,136,000 s.
     */
    private void getOldSleepData() {
        Calendar calendar = Calendar.getInstance();
        long etime = calendar.getTimeInMillis();
        int endTime = (int) (etime / 1000);  //秒级时间戳
        calendar.add(calendar.DAY_OF_MONTH, -10);    //往前推10天
        long time2 = calendar.getTimeInMillis();
        int starttime = (int) (time2 / 1000);
        Class c = PillowFragment.class;
        String stime = dateFormat.format(new Date(starttime * 1000l));
        String etime2 = dateFormat.format(new Date(endTime * 1000l));
        LogUtils.info(c, " queryHistorySummary stime:" + stime + ",etime:" + etime2);
        // Results flow through the QUERY_HISTORY_SUMMARY branch, so only the first summary in the
        // window is scored.
        MyApplication.pillowHelper.queryHistorySummary(starttime, endTime, resultCallback);//获取对应时间段设备概要信息
    }

    private void getSleepData() {
        Calendar calendar = Calendar.getInstance();
        long etime = calendar.getTimeInMillis();
        // Five seconds are added so the records written just before stopping fall inside the
        // window.
        endTime = (int) (etime / 1000) + 5;  //秒级时间戳
        Class c = PillowFragment.class;
        // Starts from the time saved when the user tapped start; without a saved value the window
        // starts at 0.
        int starttime = SpUtils.getInt(getActivity(), "sleepstarttime", 0);
        String stime = dateFormat.format(new Date(starttime * 1000l));
        String etime2 = dateFormat.format(new Date(endTime * 1000l));
        LogUtils.info(c, " queryHistorySummary stime:" + stime + ",etime:" + etime2);
        MyApplication.pillowHelper.queryHistorySummary(starttime, endTime, resultCallback);//获取对应时间段设备概要信息
    }

    private void UploadData() {
        String deivcedata = SpUtils.getString(getActivity(), "Device", "");
        BleDevice bleDevice = null;
        if (!TextUtils.isEmpty(deivcedata)) {
            try {
                bleDevice = new Gson().fromJson(deivcedata, BleDevice.class);
            } catch (Exception e) {
            }
        }
        // Nothing is sent until an analysis exists.
        if (analysis != null) {
            Map<String, String> param = new TreeMap<>();
            param.put("app_key", Constant.APPKEY);
            param.put("user_token", SpUtils.getString(getActivity(), "token", ""));
            param.put("cv", AppUtils.getVersionName());
            param.put("timestamp", DateUtils.getDateStr());
            // An empty device id is sent as an empty string.
            param.put("device_id", TextUtils.isEmpty(bleDevice.deviceId) ? "" : bleDevice.deviceId);
            param.put("avg_heart_ratio", analysis.MdAverHeartRate + "");
            param.put("avg_breath_ratio", analysis.MdAverBreathRate + "");
            param.put("sleep_score", analysis.sleepScore + "");
            param.put("all_sleep_time", analysis.mdSleepAllTime + "");
            param.put("wakeup_time", analysis.MdWakeUpTime + "");
            param.put("fall_asleep_time", analysis.MdFallasleepTime + "");
            Class c = PillowFragment.class;
            // The summary's start time in seconds is formatted as local date-time text for
            // begin_sleep_time.
            long startSeconds = summary.startTime;
            Date d = new Date(startSeconds * 1000L);
            String startTime = dateFormat.format(d);
            LogUtils.info(c, "用户点击开始睡眠时间==>>" + startTime);
            param.put("begin_sleep_time", startTime);
            // Derived as total awake time plus total sleep time from the analysis, e.g. 30 + 420
            // gives 450.
            param.put("record_count", (analysis.MdWakeAllTime + analysis.mdSleepAllTime) + "");
            param.put("deep_sleep_percent", analysis.MdDeepSleepPerc + "");
            param.put("medium_sleep_percent", analysis.MdRemSleepPerc + "");
            param.put("light_sleep_percent", analysis.MdLightSleepPerc + "");
            param.put("leave_bed_time", analysis.MdLeaveBedCnt + "");
            param.put("turn_over_time", analysis.MdTurnOverCnt + "");
            param.put("body_move_time", analysis.MdBodyMoveCnt + "");
            param.put("heart_stop_time", analysis.MdHeartStopCnt + "");
            param.put("breath_stop_time", analysis.MdBreathStopCnt + "");
            param.put("heart_high_decrease_scale", analysis.md_heart_high_decrease_scale + "");
            param.put("heart_low_decrease_scale", analysis.md_heart_low_decrease_scale + "");
            param.put("breath_high_decrease_scale", analysis.md_breath_high_decrease_scale + "");
            param.put("breath_low_decrease_scale", analysis.md_breath_low_decrease_scale + "");
            param.put("heart_stop_decrease_scale", analysis.md_heart_stop_decrease_scale + "");
            param.put("breath_stop_decrease_scale", analysis.md_breath_stop_decrease_scale + "");
            param.put("sleep_time_decrease_scale_long", analysis.md_is_sleep_time_long + "");
            param.put("sleep_time_decrease_scale_short", analysis.md_sleep_time_decrease_scale + "");
            param.put("leave_bed_decrease_scale", analysis.md_leave_bed_decrease_scale + "");
            param.put("wake_cnt_decrease_scale", analysis.md_wake_cnt_decrease_scale + "");
            param.put("body_move_decrease_scale", analysis.md_body_move_decrease_scale + "");
            param.put("perc_deep_decrease_scale", analysis.md_perc_deep_decrease_scale + "");
            param.put("fall_asleep_time_decrease_scale", analysis.md_fall_asleep_time_decrease_scale + "");
            param.put("start_time_decrease_scale", analysis.md_start_time_decrease_scale + "");
            // These three fields are always sent as 0.
            param.put("benign_sleep_low", "0");
            param.put("sleepace_efficient_low", "0");
            param.put("body_move_low", "0");
            // Signed over every field above in key order, as in getTips.
            String sign = ParamsUtils.stringToMD5(param);
            param.put("sign", sign);
            PostFormBuilder builder = OkHttpUtils.post().url(Constant.SLEEPADD);
            builder.params(param).tag(this).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtils.info(PillowFragment.class, "onError==>>");
                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        FriendConcern friendConcern = new Gson().fromJson(response, FriendConcern.class);
                        // The start time is stored in both the preference and the field, so a
                        // later score for the same summary skips the upload; GitUpTag(1) is posted
                        // for other EventBus subscribers.
                        if (friendConcern != null && friendConcern.code.equals(Constant.CODE200)) {
                            SpUtils.put("summarystartTime", summary.startTime);
                            summarystartTime = summary.startTime;
                            GitUpTag gitUpTag = new GitUpTag(1);
                            EventBus.getDefault().post(gitUpTag);
                        } else {
                            // Any other code shows the server's message as a toast.
                            AppUtils.showToast(getActivity(), friendConcern.msg);
                        }
                    } catch (Exception e) {
                        LogUtils.info(PillowFragment.class, "Exception==>>");
                    }

                }
            });
        }
    }
}
