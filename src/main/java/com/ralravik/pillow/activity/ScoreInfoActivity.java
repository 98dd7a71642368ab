/*
 * Shows one night's score breakdown. initView picks the sleepInfos entry at the intent's index
 * from the passed friendData, and initData writes that entry's score and description. showData
 * then rebuilds scoreinfo_root with one inflated row per nonzero deduction. Each row shows a fixed
 * label, an icon and the deduction prefixed with "- ", in the fixed order of the checks.
 */
package com.ralravik.pillow.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;
import com.ralravik.pillow.model.FriendData;

public class ScoreInfoActivity extends BaseActivity {

private TextView tv_score,scoreevaluate;
	private LinearLayout scoreinfo_root;
	private FriendData friendData;
	private int index;
	/**
	 * The single night shown; it is set once in initView and read by initData and showData.
	 */
	private FriendData.DataEntity.SleepInfosEntity infosEntity;


	@Override
	protected void initView() {
		setContentView(R.layout.activity_scoreinfo);
		findViewById(R.id.back).setOnClickListener(this);
		index = getIntent().getIntExtra("index", 0);
		friendData =(FriendData) getIntent().getSerializableExtra("friendData");
		// The caller must pass a friendData extra whose sleepInfos has an entry at index, which
		// defaults to 0; otherwise this line throws.
		infosEntity = friendData.data.sleepInfos.get(index);
		tv_score = (TextView)findViewById(R.id.tv_score);
		scoreevaluate = (TextView)findViewById(R.id.scoreevaluate);
		scoreinfo_root = (LinearLayout)findViewById(R.id.scoreinfo_root);
	}

	@Override
	protected void initData() {
		tv_score.setText(""+infosEntity.sleep_score);
		scoreevaluate.setText(infosEntity.sleep_score_desc);
		showData();
	}

	/**
	 * The back view's listener is already attached in initView, so nothing more is registered
	 * here.
	 */
	@Override
	protected void setListenr() {

	}

	@Override
	protected void processClick(View view) {
		switch (view.getId()){
			case R.id.back:
				finish();
				break;
		}
	}

	private void showData(){
		// Clearing first means a repeated call rebuilds the rows rather than appending duplicates.
		scoreinfo_root.removeAllViews();
		// A row is added only when the field is non-empty and not the exact string "0", so a value
		// such as "0.0" would still show a row.
		if(!TextUtils.isEmpty(infosEntity.heart_high_decrease_scale)&&!infosEntity.heart_high_decrease_scale.equals("0")){
			// With a null parent, the row's root layout parameters from the XML are not applied
			// when it is added to scoreinfo_root.
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			// This local tv_score is the row's own text view, not the activity's header field of
			// the same name.
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("心跳过速");
			iv_item.setImageResource(R.mipmap.pillow_xtgs);
			// The raw string is shown after a minus sign, e.g. "5" becomes "- 5", with no parsing
			// or rounding.
			tv_score.setText("- "+infosEntity.heart_high_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// Same pattern for the low heart rate deduction, which is shown as the second row when
		// present.
		if(!TextUtils.isEmpty(infosEntity.heart_low_decrease_scale)&&!infosEntity.heart_low_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("心跳过缓");
			iv_item.setImageResource(R.mipmap.pillow_xtgh);
			tv_score.setText("- "+infosEntity.heart_low_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// The breathing checks follow the same empty-or-"0" rule, each with its own label and
		// icon.
		if(!TextUtils.isEmpty(infosEntity.breath_high_decrease_scale)&&!infosEntity.breath_high_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("呼吸过速");
			iv_item.setImageResource(R.mipmap.pillow_hxgs);
			tv_score.setText("- "+infosEntity.breath_high_decrease_scale);
			scoreinfo_root.addView(view);
		}

		if(!TextUtils.isEmpty(infosEntity.breath_low_decrease_scale)&&!infosEntity.breath_low_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("呼吸过缓");
			iv_item.setImageResource(R.mipmap.pillow_hxgh);
			tv_score.setText("- "+infosEntity.breath_low_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// The pause deductions for heart and breathing are checked after the rate deductions.
		if(!TextUtils.isEmpty(infosEntity.heart_stop_decrease_scale)&&!infosEntity.heart_stop_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("心跳暂停");
			iv_item.setImageResource(R.mipmap.pillow_xtzt);
			tv_score.setText("- "+infosEntity.heart_stop_decrease_scale);
			scoreinfo_root.addView(view);
		}

		if(!TextUtils.isEmpty(infosEntity.breath_stop_decrease_scale)&&!infosEntity.breath_stop_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("呼吸暂停");
			iv_item.setImageResource(R.mipmap.pillow_hxzt);
			tv_score.setText("- "+infosEntity.breath_stop_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// The sleep duration has separate long and short fields, and either or both may produce a
		// row.
		if(!TextUtils.isEmpty(infosEntity.sleep_time_decrease_scale_long)&&!infosEntity.sleep_time_decrease_scale_long.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("睡眠时间过长");
			iv_item.setImageResource(R.mipmap.pillow_smsjgc);
			tv_score.setText("- "+infosEntity.sleep_time_decrease_scale_long);
			scoreinfo_root.addView(view);
		}

		if(!TextUtils.isEmpty(infosEntity.sleep_time_decrease_scale_short)&&!infosEntity.sleep_time_decrease_scale_short.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("睡眠时间过短");
			iv_item.setImageResource(R.mipmap.pillow_smsjgd);
			tv_score.setText("- "+infosEntity.sleep_time_decrease_scale_short);
			scoreinfo_root.addView(view);
		}

		// Each row that is added goes to the bottom of scoreinfo_root, so the on-screen order
		// always follows the order of these checks.
		if(!TextUtils.isEmpty(infosEntity.leave_bed_decrease_scale)&&!infosEntity.leave_bed_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("起夜过多");
			iv_item.setImageResource(R.mipmap.pillow_qygd);
			tv_score.setText("- "+infosEntity.leave_bed_decrease_scale);
			scoreinfo_root.addView(view);
		}

		if(!TextUtils.isEmpty(infosEntity.wake_cnt_decrease_scale)&&!infosEntity.wake_cnt_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("睡觉易醒");
			iv_item.setImageResource(R.mipmap.pillow_sjyx);
			tv_score.setText("- "+infosEntity.wake_cnt_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// This row reuses the generic pillow_score_1 icon rather than a dedicated one.
		if(!TextUtils.isEmpty(infosEntity.body_move_decrease_scale)&&!infosEntity.body_move_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("躁动不安");
			iv_item.setImageResource(R.mipmap.pillow_score_1);
			tv_score.setText("- "+infosEntity.body_move_decrease_scale);
			scoreinfo_root.addView(view);
		}

		if(!TextUtils.isEmpty(infosEntity.perc_deep_decrease_scale)&&!infosEntity.perc_deep_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("深睡眠不足");
			iv_item.setImageResource(R.mipmap.pillow_ssmbz);
			tv_score.setText("- "+infosEntity.perc_deep_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// The late fields cover time to fall asleep and the start time, each shown only when
		// nonzero.
		if(!TextUtils.isEmpty(infosEntity.fall_asleep_time_decrease_scale)&&!infosEntity.fall_asleep_time_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("难于入睡");
			iv_item.setImageResource(R.mipmap.pillow_nyrs);
			tv_score.setText("- "+infosEntity.fall_asleep_time_decrease_scale);
			scoreinfo_root.addView(view);
		}

		// This is the last check; it uses pillow_score_2, and if every field is empty or "0" the
		// container stays empty.
		if(!TextUtils.isEmpty(infosEntity.start_time_decrease_scale)&&!infosEntity.start_time_decrease_scale.equals("0")){
			View view = LayoutInflater.from(ScoreInfoActivity.this).inflate(R.layout.score_info_adapter, null);
			TextView tv_item = (TextView) view.findViewById(R.id.tv_item);
			TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
			ImageView iv_item = (ImageView) view.findViewById(R.id.iv_item);
			tv_item.setText("太晚睡");
			iv_item.setImageResource(R.mipmap.pillow_score_2);
			tv_score.setText("- "+infosEntity.start_time_decrease_scale);
			scoreinfo_root.addView(view);
		}
	}
}
