/*
 * Binds coupon entries to rows inflated from coupon_item, showing the quota, coupon type, code,
 * name and start time over a background chosen by one adapter-wide type. Callers set that type
 * with setType and fill data through setData, setGoodsList or appendGoodsList. getView reuses rows
 * via a ViewHolder stored in the row tag.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.model.Coupon;

import java.util.List;

public class MyCouponAdapter extends BaseListAdapter <Coupon.DataEntity.CouponsEntity>{
		
	/**
	 * Applies to every row rather than to each coupon; 1, the default, selects ic_coupon_bg and
	 * any other value selects ic_coupon_no_bg.
	 */
	private int type=1;
	public MyCouponAdapter(Context context) {
		super(context);
	}
	/**
	 * Does not refresh the list; rows use the new value the next time they are bound.
	 */
	public void setType(int type) {
		this.type = type;
	}
	public void setData(List<Coupon.DataEntity.CouponsEntity> items) {
		clearAll();
		addALL(items);
	}
	/**
	 * Clears, refills and refreshes in one call; setData above does the same without the refresh.
	 */
	public void setGoodsList(List<Coupon.DataEntity.CouponsEntity> list) {
		clearAll();
		this.addALL(list);
		this.notifyDataSetChanged();
	}
	/**
	 * A null or empty page returns without adding anything or refreshing.
	 */
	public void appendGoodsList(List<Coupon.DataEntity.CouponsEntity> list) {
		if (list != null && list.size() >= 1) {
			this.addALL(list);
			this.notifyDataSetChanged();
		}
	}
	@Override
	public Coupon.DataEntity.CouponsEntity getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The ViewHolder constructor tags the new row, so the getTag cast below works for both
			// new and recycled rows.
			convertView = View.inflate(mContext, R.layout.coupon_item, null);
			new ViewHolder(convertView);

		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Coupon.DataEntity.CouponsEntity entity = getItem(position);

		if (type == 1) {
			holder.rl_bg.setBackgroundResource(R.mipmap.ic_coupon_bg);
		} else {
			holder.rl_bg.setBackgroundResource(R.mipmap.ic_coupon_no_bg);
		}
		// Concatenating with "" turns prefQuota into its string form, so setText shows it as text
		// whatever its type.
		holder.prefQuota.setText(""+entity.prefQuota);
		holder.coupon_type.setText(entity.coupon_type);
		holder.coupon_code.setText(entity.coupon_code);
		holder.coupon_name.setText(entity.coupon_name);
		holder.start_time.setText(entity.start_time);

		return convertView;
	}



	/**
	 * Looks up the background layout and five text views once per row and stores itself as the row
	 * tag.
	 */
	static class ViewHolder{
		RelativeLayout rl_bg;
		TextView prefQuota,coupon_type,coupon_code,coupon_name,start_time;

		public ViewHolder(View convertView) {
			rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
			prefQuota = (TextView) convertView.findViewById(R.id.prefQuota);
			coupon_type= (TextView) convertView.findViewById(R.id.coupon_type);
			coupon_code = (TextView) convertView.findViewById(R.id.coupon_code);
			coupon_name = (TextView) convertView.findViewById(R.id.coupon_name);
			start_time = (TextView) convertView.findViewById(R.id.start_time);
			convertView.setTag(this);
		}
	}

	
}
