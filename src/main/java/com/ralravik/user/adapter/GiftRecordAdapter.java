/*
 * Fills list rows with gift records: each GiftsEntity is bound to a row inflated from
 * gift_rec_adapter_item, showing the activity name, an image loaded from gift_path, the gift name,
 * two formatted prices, the end time and a status label. Callers replace the data with setData or
 * setGoodsList, or add pages with appendGoodsList. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Gift;
import com.ralravik.utils.AppUtils;

import java.util.List;

public class GiftRecordAdapter extends BaseListAdapter <Gift.DataEntity.GiftsEntity>{
		
	public GiftRecordAdapter(Context context) {
		super(context);
	}
	/**
	 * Replaces the contents through the base class's clearAll and addALL, but unlike setGoodsList
	 * it does not call notifyDataSetChanged itself.
	 */
	public void setData(List<Gift.DataEntity.GiftsEntity> items) {
		clearAll();
		addALL(items);
	}
	public void setGoodsList(List<Gift.DataEntity.GiftsEntity> list) {
		clearAll();
		this.addALL(list);
		this.notifyDataSetChanged();
	}
	/**
	 * A null or empty page returns at once, with no addALL and no refresh.
	 */
	public void appendGoodsList(List<Gift.DataEntity.GiftsEntity> list) {
		if (list != null && list.size() >= 1) {
			this.addALL(list);
			this.notifyDataSetChanged();
		}
	}
	@Override
	public Gift.DataEntity.GiftsEntity getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than the record.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only new rows are inflated; the ViewHolder constructor stores itself as the tag,
			// which the getTag cast below relies on.
			convertView = View.inflate(mContext, R.layout.gift_rec_adapter_item, null);
			new ViewHolder(convertView);

		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Gift.DataEntity.GiftsEntity entity = getItem(position);
		holder.tv_name.setText(entity.activity_name);
		ImageManager.getImageManager().loadUrlImage(entity.gift_path,holder.iv);
		holder.goods_name.setText(entity.gift_name);
		// Both prices go through AppUtils.numberFormat and get a "¥" prefix.
		holder.goods_price.setText("¥" + AppUtils.numberFormat(entity.gift_sale_price));
		holder.gift_price1.setText("¥" + AppUtils.numberFormat(entity.gift_price));
		holder.gift_date1.setText(entity.end_get_time);
		// giftType 1 and 2 each set one fixed status text; any other value leaves the label's
		// current text as it is.
		if(entity.giftType==1){
			holder.gift_type.setText("已领取");
		}else if(entity.giftType==2){
			holder.gift_type.setText("已过期");
		}
		
		
		return convertView;
	}



	/**
	 * Caches the row's child views so findViewById runs once per inflated row; constructing it
	 * also stores the holder as the row's tag.
	 */
	static class ViewHolder {
		RelativeLayout rl_root;
		TextView tv_name;
		ImageView iv;

		TextView goods_name;
		TextView goods_price;
		TextView gift_price1;
		TextView gift_date1;
		TextView gift_type;

		public ViewHolder(View convertView) {
			rl_root = (RelativeLayout) convertView.findViewById(R.id.rl_root);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			iv = (ImageView) convertView.findViewById(R.id.iv);

			goods_name = (TextView) convertView.findViewById(R.id.goods_name);
			goods_price = (TextView) convertView.findViewById(R.id.goods_price);
			gift_price1 = (TextView) convertView.findViewById(R.id.gift_price1);
			gift_date1 = (TextView) convertView.findViewById(R.id.gift_date1);
			gift_type = (TextView) convertView.findViewById(R.id.gift_type);

			convertView.setTag(this);
		}
	}


}
