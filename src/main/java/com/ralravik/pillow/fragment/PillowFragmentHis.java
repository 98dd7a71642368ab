/*
 * Fills a sleep report screen for one night taken from a FriendData argument, selected by the
 * "index" argument. Once onCreateView has bound the views, it sets isPrepared and tries lazyLoad.
 * lazyLoad reads the arguments and calls showData only when the inherited isVisible flag is also
 * true. showData converts the night's start time and minute counts into clock times, and getGrade
 * chooses the score label and its colour. Three user actions lead away: the down arrow and an
 * upward fling start PillowDataActivity, and the clock icon starts ScoreInfoActivity, each
 * carrying the same index and FriendData.
 */
package com.ralravik.pillow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.pillow.activity.PillowDataActivity;
import com.ralravik.pillow.activity.ScoreInfoActivity;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PillowFragmentHis extends BaseFragment implements View.OnClickListener {

    private TextView tv_score;
    private TextView tv_score_level;
    private TextView tv_sleepTime_H;
    private TextView tv_sleepTime_M;
    private TextView tv_report_fallSleep_time;
    private TextView tv_report_wakeUp_time;
    private TextView value_avg_heart;
    private TextView value_avg_breath;
    private TextView value_avg_fallASleep;
    private TextView minute;
    private TextView statrTime;
    private TextView endTime;

    private GestureDetector gesture;
    /**
     * Raised only after initView, which guarantees the TextView fields are bound before showData
     * can run.
     */
    private boolean isPrepared;
    /**
     * Entry of friendData.data.sleepInfos on display; 0 if the arguments lack "index", since
     * getInt falls back to 0.
     */
    private int index;
    private FriendData friendData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info(PillowFragmentFriendHis.class, "===>>onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.info(PillowFragmentFriendHis.class, "===>>onCreateView");
        View view = inflater.inflate(R.layout.fragment_pillow_his, null, false);
        // Touches reach this detector only through the touch listener set next, and an upward
        // fling is handled like a down-arrow tap.
        gesture = new GestureDetector(getActivity(), new MyOnGestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });
        initView(view);
        // The flag goes up after binding and before lazyLoad, so this first lazyLoad returns early
        // unless the fragment is already visible.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    @Override
    protected void lazyLoad() {
        // Skips everything until the views are bound and the fragment is visible.
        if (!isPrepared || !isVisible) {
            return;
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            index = getArguments().getInt("index");
            friendData = (FriendData) getArguments().getSerializable("friendData");
        }
        // With no FriendData in the arguments, the layout's default text remains.
        if (null != friendData) showData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.info(PillowFragmentFriendHis.class, "===>>onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.info(PillowFragmentFriendHis.class, "===>>onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info(PillowFragmentFriendHis.class, "===>>onResume");
    }

    private void initView(View view) {
        view.findViewById(R.id.down_arrow).setOnClickListener(this);
        view.findViewById(R.id.img_clock).setOnClickListener(this);
        tv_score = (TextView) view.findViewById(R.id.tv_score);
        tv_score_level = (TextView) view.findViewById(R.id.tv_score_level);
        tv_sleepTime_H = (TextView) view.findViewById(R.id.tv_sleepTime_H);
        tv_sleepTime_M = (TextView) view.findViewById(R.id.tv_sleepTime_M);
        tv_report_fallSleep_time = (TextView) view.findViewById(R.id.tv_report_fallSleep_time);
        tv_report_wakeUp_time = (TextView) view.findViewById(R.id.tv_report_wakeUp_time);
        value_avg_heart = (TextView) view.findViewById(R.id.value_avg_heart);
        value_avg_breath = (TextView) view.findViewById(R.id.value_avg_breath);
        value_avg_fallASleep = (TextView) view.findViewById(R.id.value_avg_fallASleep);
        minute = (TextView) view.findViewById(R.id.minute);
        statrTime = (TextView) view.findViewById(R.id.statrTime);
        endTime = (TextView) view.findViewById(R.id.endTime);
    }

    private void showData() {
        // An index outside sleepInfos makes get throw before anything is shown.
        FriendData.DataEntity.SleepInfosEntity sleepinfo = friendData.data.sleepInfos.get(index);

        tv_score.setText(TextUtils.isEmpty(sleepinfo.sleep_score + "") ? "0" : sleepinfo.sleep_score + "");
        tv_score_level.setText(getGrade(sleepinfo));
        // A total of zero or less becomes one minute, shown as 0 hours and 1 minute. The entity is
        // modified in place, and it is the same object sent along in the intents.
        if (sleepinfo.all_sleep_time <= 0) sleepinfo.all_sleep_time = 1;
        tv_sleepTime_H.setText(sleepinfo.all_sleep_time / 60 + "");
        tv_sleepTime_M.setText(sleepinfo.all_sleep_time % 60 + "");
        String str = sleepinfo.begin_sleep_time;
        // Parsing needs exactly this pattern; a mismatch throws and skips the clock-time block.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tt3 = "";
        String tt4 = "";
        try {
            long millionSeconds = sdf.parse(str).getTime();//毫秒
            // The recording end is the start plus record_count minutes: 23:10 plus 480 gives
            // 07:10.
            long endtimes = millionSeconds + sleepinfo.record_count * 60 * 1000;
            // The fall-asleep time adds fall_asleep_time minutes to the start, and the wake-up
            // time then adds all_sleep_time. For example, 23:10 with 15 and 430 gives 23:25 and
            // 06:35.
            long temp1 = millionSeconds + sleepinfo.fall_asleep_time * 60 * 1000;
            long temp2 = temp1 + sleepinfo.all_sleep_time * 60 * 1000;
            // Dates are dropped, so times after midnight simply show as early-morning hours.
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
            String tt = sdf1.format(new Date(temp1));
            String tt2 = sdf1.format(new Date(temp2));
            tt3 = sdf1.format(new Date(millionSeconds));
            tt4 = sdf1.format(new Date(endtimes));
            tv_report_fallSleep_time.setText(tt);
            tv_report_wakeUp_time.setText(tt2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        value_avg_heart.setText(sleepinfo.avg_heart_ratio + "");
        value_avg_breath.setText(sleepinfo.avg_breath_ratio + "");
        // The minutes needed to fall asleep are split into hours here and the remainder in the
        // next view: 75 shows as 1 and 15.
        value_avg_fallASleep.setText(sleepinfo.fall_asleep_time / 60 + "");
        minute.setText(sleepinfo.fall_asleep_time % 60 + "");
        statrTime.setText(tt3);
        endTime.setText(tt4);
    }

    /**
     * Picks the label by score band and sets tv_score_level's colour as it goes, which requires
     * the views to be bound. The bands are 80 or more, 70 up to 80, 60 up to 70, 50 up to 60, and
     * anything under 50. A score of 62 gets the grade3 colour and the wjdc string.
     */
    private String getGrade(FriendData.DataEntity.SleepInfosEntity sleepinfo) {
        String grade;
        if (sleepinfo.sleep_score >= 80) {
            tv_score_level.setTextColor(getResources().getColor(R.color.grade1));
            grade = getString(R.string.sqqs);
        } else if (sleepinfo.sleep_score >= 70 && sleepinfo.sleep_score < 80) {
            tv_score_level.setTextColor(getResources().getColor(R.color.grade2));
            grade = getString(R.string.hlss);
        } else if (sleepinfo.sleep_score >= 60 && sleepinfo.sleep_score < 70) {
            tv_score_level.setTextColor(getResources().getColor(R.color.grade3));
            grade = getString(R.string.wjdc);
        } else if (sleepinfo.sleep_score >= 50 && sleepinfo.sleep_score < 60) {
            tv_score_level.setTextColor(getResources().getColor(R.color.grade4));
            grade = getString(R.string.mmhh);
        } else {
            tv_score_level.setTextColor(getResources().getColor(R.color.grade5));
            grade = getString(R.string.sml);
        }
        return grade;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.down_arrow:
                start();
                break;
            case R.id.img_clock:
                // Opens the score details with the normal transition, unlike start.
                Intent intent = new Intent(getActivity(), ScoreInfoActivity.class);
                intent.putExtra("index", index);
                intent.putExtra("friendData", friendData);
                startActivity(intent);
                break;
        }
    }

    /**
     * Reached from both the down-arrow tap and the upward fling. overridePendingTransition must
     * follow startActivity directly so that the slide-up animations apply to this launch.
     */
    private void start() {
        Intent intent = new Intent(getActivity(), PillowDataActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("friendData", friendData);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pillow_data_up_in, R.anim.pillow_data_up_out);
    }

    private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The swipe must go upward more than 100 pixels, with a vertical speed above 100
            // pixels per second. A fast drag from y 900 to y 780 passes, while one ending at y 820
            // does not.
            if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 100) {
                start();
                return true;
            }
            return false;
        }

    }
}
