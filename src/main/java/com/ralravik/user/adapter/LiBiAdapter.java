/*
 * Binds LeBi IntegralLogsEntity records to rows inflated from mylebi_item, showing the remark, a
 * signed amount and the creation date. Data arrives through setData, setGoodsList or
 * appendGoodsList, and recycled rows keep their ViewHolder in the view tag.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.model.LeBi;

import java.util.List;

public class LiBiAdapter extends BaseListAdapter<LeBi.DataEntity.IntegralLogsEntity> {

	public LiBiAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Does not call notifyDataSetChanged; setGoodsList does the same replacement and also
	 * refreshes.
	 */
	public void setData(List<LeBi.DataEntity.IntegralLogsEntity> items) {
		clearAll();
		addALL(items);
	}
	public void setGoodsList(List<LeBi.DataEntity.IntegralLogsEntity> list) {
		clearAll();
		this.addALL(list);
		this.notifyDataSetChanged();
	}
	/**
	 * A null or empty page is ignored and triggers no refresh.
	 */
	public void appendGoodsList(List<LeBi.DataEntity.IntegralLogsEntity> list) {
		if (list != null && list.size() >= 1) {
			this.addALL(list);
			this.notifyDataSetChanged();
		}
	}
	@Override
	public LeBi.DataEntity.IntegralLogsEntity getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.mylebi_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		LeBi.DataEntity.IntegralLogsEntity entity = getItem(position);

		holder.info.setText(entity.remarks);
		// Only type 1 gets the plus sign; every other type shows a minus, e.g. type 2 with
		// integral 50 displays "-乐币 50".
		if (entity.type == 1) {
			holder.number.setText("+乐币 " + entity.integral);
		} else {
			holder.number.setText("-乐币 " + entity.integral);
		}
		holder.date.setText(entity.create_date);

		return convertView;
	}



	/**
	 * Holds the three text views, found once per inflated row, and registers itself as that row's
	 * tag.
	 */
	static class ViewHolder {
		TextView info;
		TextView number;
		TextView date;

		public ViewHolder(View convertView) {
			info = (TextView) convertView.findViewById(R.id.info);
			number = (TextView) convertView.findViewById(R.id.number);
			date = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(this);
		}
	}


}
