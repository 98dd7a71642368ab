/*
 * Shows the deductions in one sleep-info record as a fixed list of fourteen rows, one per field of
 * the record. Row i takes its label from img_text[i], its icon from imgs[i] and its score from the
 * field that getView's i-th branch reads, so the two arrays and the branch order must stay
 * aligned. A row whose field is null, empty or exactly "0" has its root layout hidden; otherwise
 * the value is shown after a minus sign. The record is set in the constructor, and no method
 * replaces it.
 */
package com.ralravik.pillow.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.pillow.model.FriendData;

public class ScoreInfoAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Read on every getView call; it must be non-null, since each branch dereferences it.
     */
    private FriendData.DataEntity.SleepInfosEntity infosEntity;
    /**
     * Row labels by position; its length sets getCount, so adding a label adds a row that also
     * needs an icon at the same index in imgs and its own branch in getView.
     */
    private String[] img_text = {"心跳过速", "心跳过缓",
            "呼吸过速", "呼吸过缓",
            "心跳暂停", "呼吸暂停",
            "睡眠时间过长", "睡眠时间过短",
            "起夜过多", "睡觉易醒",
            "躁动不安", "深睡眠不足",
            "难于入睡", "太晚睡"};
    /**
     * Icons paired index by index with img_text; it needs at least as many entries, or imgs[i]
     * throws for the extra rows.
     */
    private int[] imgs = {R.mipmap.pillow_xtgs, R.mipmap.pillow_xtgh,
            R.mipmap.pillow_hxgs, R.mipmap.pillow_hxgh,
            R.mipmap.pillow_xtzt, R.mipmap.pillow_hxzt,
            R.mipmap.pillow_smsjgc, R.mipmap.pillow_smsjgd,
            R.mipmap.pillow_qygd, R.mipmap.pillow_sjyx,
            R.mipmap.pillow_score_1, R.mipmap.pillow_ssmbz,
            R.mipmap.pillow_nyrs, R.mipmap.pillow_score_2};

    public ScoreInfoAdapter(Context mContext, FriendData.DataEntity.SleepInfosEntity infosEntity) {
        this.mContext = mContext;
        this.infosEntity = infosEntity;
    }

    @Override
    public int getCount() {
        // Always fourteen rows, whatever the record holds; rows without a deduction are hidden
        // rather than dropped from the count.
        return img_text.length;
    }

    @Override
    public Object getItem(int i) {
        // The item is just the position as a boxed Integer; the record is not exposed through
        // getItem.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false lets the row's layout parameters come
            // from the parent while the list still attaches the row itself.
            view = LayoutInflater.from(mContext).inflate(R.layout.score_info_adapter, viewGroup, false);
            holder.tv_item = (TextView) view.findViewById(R.id.tv_item);
            holder.tv_score = (TextView) view.findViewById(R.id.tv_score);
            holder.iv_item = (ImageView) view.findViewById(R.id.iv_item);

            // Visibility is toggled on this inner layout, not on the row view, so getView still
            // returns a row view for every position and only its inner layout is hidden.
            holder.ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // a recycled row may have been hidden before
        holder.ll_root.setVisibility(View.VISIBLE);

        if (i == 0){
            // Each branch hides the row on null or empty through TextUtils.isEmpty and on the
            // exact string "0" through equals; other spellings of zero are shown, so "0.0" becomes
            // "- 0.0".
            if(TextUtils.isEmpty(infosEntity.heart_high_decrease_scale)||infosEntity.heart_high_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                // A hidden row's icon and texts keep whatever the recycled view last held; they
                // are only rewritten when a value is shown.
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                // The value is shown as text and never parsed: a field of "5" displays as "- 5".
                holder.tv_score.setText("- "+infosEntity.heart_high_decrease_scale);
            }
        }else if (i == 1){
            if(TextUtils.isEmpty(infosEntity.heart_low_decrease_scale)||infosEntity.heart_low_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.heart_low_decrease_scale);
            }
        }else if (i == 2){
            if(TextUtils.isEmpty(infosEntity.breath_high_decrease_scale)||infosEntity.breath_high_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.breath_high_decrease_scale);
            }
        }else if (i == 3){
            if(TextUtils.isEmpty(infosEntity.breath_low_decrease_scale)||infosEntity.breath_low_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.breath_low_decrease_scale);
            }
        }else if (i == 4){
            if(TextUtils.isEmpty(infosEntity.heart_stop_decrease_scale)||infosEntity.heart_stop_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.heart_stop_decrease_scale);
            }
        }else if (i == 5){
            if(TextUtils.isEmpty(infosEntity.breath_stop_decrease_scale)||infosEntity.breath_stop_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.breath_stop_decrease_scale);
            }
        }else if (i == 6){
            // Indexes 6 and 7 read the long and short variants of the sleep time field, matching
            // the order of their labels and icons.
            if(TextUtils.isEmpty(infosEntity.sleep_time_decrease_scale_long)||infosEntity.sleep_time_decrease_scale_long.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.sleep_time_decrease_scale_long);
            }
        }else if (i == 7){
            if(TextUtils.isEmpty(infosEntity.sleep_time_decrease_scale_short)||infosEntity.sleep_time_decrease_scale_short.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.sleep_time_decrease_scale_short);
            }
        }else if (i == 8){
            if(TextUtils.isEmpty(infosEntity.leave_bed_decrease_scale)||infosEntity.leave_bed_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.leave_bed_decrease_scale);
            }
        }else if (i == 9){
            if(TextUtils.isEmpty(infosEntity.wake_cnt_decrease_scale)||infosEntity.wake_cnt_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.wake_cnt_decrease_scale);
            }
        }else if (i == 10){
            // Icons are chosen only by position, so imgs[10] goes with body_move_decrease_scale
            // whatever the resource is named.
            if(TextUtils.isEmpty(infosEntity.body_move_decrease_scale)||infosEntity.body_move_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.body_move_decrease_scale);
            }
        }else if (i == 11){
            if(TextUtils.isEmpty(infosEntity.perc_deep_decrease_scale)||infosEntity.perc_deep_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.perc_deep_decrease_scale);
            }
        }else if (i == 12){
            if(TextUtils.isEmpty(infosEntity.fall_asleep_time_decrease_scale)||infosEntity.fall_asleep_time_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.fall_asleep_time_decrease_scale);
            }
        }else if (i == 13){
            // Index 13 is the last branch; a position past it would match no branch and come back
            // with only its visibility reset, which getCount keeps from happening.
            if(TextUtils.isEmpty(infosEntity.start_time_decrease_scale)||infosEntity.start_time_decrease_scale.equals("0")){
                holder.ll_root.setVisibility(View.GONE);
            }else {
                holder.iv_item.setImageResource(imgs[i]);
                holder.tv_item.setText(img_text[i]);
                holder.tv_score.setText("- "+infosEntity.start_time_decrease_scale);
            }
        }

        // The same view is returned whether its content was filled in or its root hidden.
        return view;
    }

    /**
     * Caches the four child views of a score_info_adapter row so recycled rows skip repeated
     * lookups.
     */
    static class ViewHolder {
        private TextView tv_item, tv_score;
        private ImageView iv_item;
        private LinearLayout ll_root;
    }

}
