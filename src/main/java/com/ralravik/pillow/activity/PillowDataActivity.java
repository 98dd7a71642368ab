/*
 * Shows a summary of the sleep records passed in the launching intent. showData averages duration
 * and score over every entry in friendData.data.sleepInfos and fills the text views. It also
 * builds one start/end pair per night in graphDatas and the x-axis labels in horlabels.
 * createClubView then reads those shared lists to size and fill the chart, so initData must run
 * showData first. The screen closes with a slide-down animation from the back key, the uppage
 * view, or a downward swipe.
 */
package com.ralravik.pillow.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;
import com.ralravik.pillow.model.FriendData;
import com.ralravik.pillow.view.ClubGraphView1;
import com.ralravik.pillow.view.GraphView1;
import com.ralravik.pillow.view.GraphViewSeries;
import com.ralravik.pillow.view.GraphViewStyle;
import com.ralravik.pillow.view.MyDialogFragment;
import com.ralravik.pillow.view.Util;
import com.ralravik.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PillowDataActivity extends BaseActivity {

	private TextView tv_time_H;
	private TextView tv_time_M;
	private TextView tv_evaluate_info;
	private TextView tv_uggest_info;
	private int index;
	private FriendData friendData;
	/**
	 * Finger y positions at ACTION_DOWN and ACTION_UP, compared in onTouchEvent to detect a
	 * downward swipe.
	 */
	private float y1 = 0;
	private float y2 = 0;
	private LinearLayout myview;
	private ClubGraphView1 clubGraphView;
	/**
	 * Chart x-axis labels: an empty slot, one month/day label per record, another empty slot, then
	 * padding up to nine entries.
	 */
	private ArrayList<String> horlabels= new ArrayList<String>();
	/**
	 * One two-point array per record whose time parsed: x is the record's position plus one, so it
	 * lines up with its label, and y is the start and end clock values.
	 */
	List< GraphView1.GraphViewData[] > graphDatas = new ArrayList<>();
	@Override
	protected void initView() {
		setContentView(R.layout.activity_pillowdata);
		index = getIntent().getIntExtra("index", 0);
		friendData = (FriendData)getIntent().getSerializableExtra("friendData");
		findViewById(R.id.uppage).setOnClickListener(this);
		tv_time_H = (TextView)findViewById(R.id.tv_time_H);
		tv_time_M = (TextView)findViewById(R.id.tv_time_M);
		tv_evaluate_info = (TextView)findViewById(R.id.tv_evaluate_info);
		tv_uggest_info = (TextView)findViewById(R.id.tv_uggest_info);
		myview = (LinearLayout)findViewById(R.id.myview);
	}

	@Override
	protected void initData() {
		showData();
		createClubView();
	}



	/**
	 * 展示睡眠点评
	 */
	private void showData(){
		int alltime = 0;
		int allScore = 0;
		// Throws if the intent carried no friendData extra; a zero size is handled by the
		// averaging below.
		int size = friendData.data.sleepInfos.size();
		horlabels.clear();
		horlabels.add("");
		// "H.mm" turns a clock time into hour.minute as a number, e.g. 22:30 gives "22.30", which
		// parses to 22.3, and 22:05 gives "22.05".
		SimpleDateFormat sdf1 =  new SimpleDateFormat("H.mm");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(int i = 0 ; i < size ; i ++){
			alltime += friendData.data.sleepInfos.get(i).all_sleep_time;
			allScore += friendData.data.sleepInfos.get(i).sleep_score;
			String str = friendData.data.sleepInfos.get(i).begin_sleep_time;
			// The date part before the space is split on '-', and the second and third fields
			// become a "month/day" label.
			String [] temp = str.split(" ")[0].split("-");
			String date = temp[1]+"/"+temp[2];
			horlabels.add(date);
			try {
				long millionSeconds = sdf.parse(str).getTime();
				// record_count is taken as minutes after the start, e.g. a 22:30 start with 480
				// gives an end of 06:30, formatted as "6.30".
				long endtimes = millionSeconds + friendData.data.sleepInfos.get(i).record_count * 60*1000;
				String tt3 = sdf1.format(new Date(millionSeconds));
				String tt4 = sdf1.format(new Date(endtimes));
				double t1 = Double.parseDouble(tt3);
				double t2 = Double.parseDouble(tt4);
				GraphView1.GraphViewData[] data = new GraphView1.GraphViewData[2];
				// A night crossing midnight ends at a smaller clock value, e.g. 23.0 to 7.15, so
				// its end is read on the next day's clock, 31.15.
				if(t1 >= t2){
					data[0] = new GraphView1.GraphViewData(i+1, t1,1);
					data[1] = new GraphView1.GraphViewData(i+1, t2+24,1);
				}else{
					data[0] = new GraphView1.GraphViewData(i+1, t1,1);
					data[1] = new GraphView1.GraphViewData(i+1, t2,1);
				}
				// An entry whose time fails to parse is left out of graphDatas but still counts
				// toward the averages and still has a label, so its slot has no bar.
				graphDatas.add(data);
			} catch (Exception e) {

			}
		}
		horlabels.add("");
		// Pads to nine labels to fill the 0..8 viewport, e.g. three records give five labels and
		// four more empty ones.
		if(horlabels.size() < 9){
			for(int y = horlabels.size(); y < 9; y++)
				horlabels.add("");
		}

		// Integer averages in minutes and points, e.g. a total of 1365 over 3 records gives 455,
		// shown as 7 and 35.
		int avgtime = size > 0 ? alltime/size : 0;
		int avgScore = size > 0 ? allScore/size : 0;
		showEvaluate(avgScore);
		tv_time_H.setText(""+(avgtime/60));
		tv_time_M.setText(""+(avgtime%60));
		tv_uggest_info.setText(getResources().getString(R.string.weekevaluate));
	}

	/**
	 * 创建图表
	 */
	private void createClubView(){
		// -1 means not set yet. Clock values from "H.mm" are never negative.
		int minY = -1;
		int  maxY = -1;
		clubGraphView = new ClubGraphView1(this,"",0);
		clubGraphView.setColors(getResources().getColor(R.color.grade1),getResources().getColor(R.color.grade1),getResources().getColor(R.color.grade1),getResources().getColor(R.color.grade1));

		// With x == -1, createData makes nine points (i, 2i) for i from 0 to 8, giving y values 0
		// to 16.
		GraphViewSeries series = new GraphViewSeries(createData(-1,9));
		clubGraphView.addSeries(series);

		clubGraphView.getGraphViewStyle().setGridColor(getResources().getColor(R.color.c_0B2062));
		clubGraphView.getGraphViewStyle().setHorizontalLabelColor2(getResources().getColor(R.color.grade1));
		clubGraphView.getGraphViewStyle().setVerticalLabelColor1(getResources().getColor(R.color.grade1));
		clubGraphView.setData(graphDatas);

		String [] ss = new String[horlabels.size()];
		clubGraphView.setHorizontalLabels(horlabels.toArray(ss));
	//视图范围
		clubGraphView.setViewPort(0, 8);

		if(graphDatas != null && graphDatas.size()>0){
			for(int i =0; i < graphDatas.size(); i++) {
				GraphView1.GraphViewData[] data = graphDatas.get(i);
				if(data != null && data.length > 0) {
					// The first entry seeds minY, and later entries only lower it.
					if(minY == -1){
						minY = (int)Math.floor(data[0].valueY);
					}
					if ( data[0].valueY < minY) {
						minY = (int)Math.floor(data[0].valueY);
					}

					// The end value is truncated, e.g. 31.15 gives 31; the top passed to
					// setMinMaxY is maxY+1, so the partial last hour stays in range.
					if (data[data.length-1].valueY > maxY) {
						maxY =(int) data[ data.length-1].valueY;
					}
				}
			}
		}else{
			// With no records the range defaults to 22 to 8, which the wrap below turns into 22 to
			// 32.
			minY=22;
			maxY=8;
			clubGraphView.setIsAnima(false);
		}
		// Reached when an end is still below the earliest start, e.g. the 22 to 8 default becomes
		// 22 to 32.
		if(maxY<minY){
			maxY+=24;
		}
		clubGraphView.setMinMaxY(minY,maxY+1);
		GraphViewStyle gvs = clubGraphView.getGraphViewStyle();
		gvs.setTextSize(Util.sp2px(PillowDataActivity.this, 12));
		gvs.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
		gvs.setVerticalLabelsColor(getResources().getColor(R.color.white_50));
//		竖直标签靠左还是右
		gvs.setVerticalLabelsAlign(Paint.Align.RIGHT);
		// One label per whole value from minY to maxY+1, e.g. 23 to 31 gives 31+2-23 = 10 labels.
		gvs.setNumVerticalLabels(maxY+2-minY);
		myview.removeAllViews();
		myview.addView(clubGraphView);
		clubGraphView.startAnima();
	}

	private GraphView1.GraphViewData[] createData(int x,int length){
		GraphView1.GraphViewData[] data = new GraphView1.GraphViewData[length];
		for (int i = 0; i < data.length; i++) {
			if(x == -1){
				data[i] = new GraphView1.GraphViewData(i,i*2);
			}else{
				data[i] = new GraphView1.GraphViewData(x+1,i*2+1,i%4+1);
			}
		}
		return data;
	}

	private void showEvaluate(int avgScore){
		LogUtils.info(PillowDataActivity.class,"avgScore====>>"+avgScore);
		// Bands go from the top down: 81 and above is grade1, then 71, 61 and 51, and anything
		// lower, including 0 with no records, is grade5.
		if(avgScore >=81){
			tv_evaluate_info.setText(getResources().getString(R.string.grade1));
		}else if(avgScore >=71){
			tv_evaluate_info.setText(getResources().getString(R.string.grade2));
		}else if(avgScore >=61){
			tv_evaluate_info.setText(getResources().getString(R.string.grade3));
		}else if(avgScore >=51){
			tv_evaluate_info.setText(getResources().getString(R.string.grade4));
		}else{
			tv_evaluate_info.setText(getResources().getString(R.string.grade5));
		}
	}

	@Override
	protected void setListenr() {
		tv_uggest_info.setOnClickListener(this);
	}

	@Override
	protected void processClick(View view) {
		switch (view.getId()){
			case R.id.uppage:
				finisha();
				break;
			case R.id.tv_uggest_info:
				showPop();
				break;
		}
	}

	private void showPop(){
		MyDialogFragment myDialogFragment = new MyDialogFragment();
		myDialogFragment.show(getFragmentManager(),"myDialog");
	}

	/**
	 * 触屏事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			y1 = event.getY();
		}
		if(event.getAction() == MotionEvent.ACTION_UP){
			y2 = event.getY();
			// Y grows downward, so a release more than 100 pixels below the press closes the
			// screen.
			if(y2 - y1 > 100){
				finisha();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 返回按钮界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finisha();
			// After finisha runs, the key is not passed on to the default back handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void finisha(){
		finish();
		// Runs right after finish so the exit uses the slide-down animations.
		overridePendingTransition(R.anim.pillow_data_down_in, R.anim.pillow_data_down_out);
	}
}
