/*
 * Binds a Coupon model's coupon list to rows inflated from coupon_item. Each row shows quota,
 * type, code, name and start time. setCouponData must be called before the list asks for its
 * count, because getCount reads coupon.data.coupons directly. Rows are recycled through a holder
 * stored as the view's tag.
 */
package com.ralravik.goods.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.model.Coupon;

/**
 * 功能：优惠券列表adapter
 */

public class CouponAdapter extends BaseAdapter {

    private Context context;
    public Coupon coupon;

    /**
     * Swaps the whole model without calling notifyDataSetChanged, so the caller must refresh the
     * list.
     */
    public void setCouponData(Coupon couponData) {
        this.coupon = couponData;
    }

    public CouponAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return coupon.data.coupons.size();
    }

    @Override
    public Coupon.DataEntity.CouponsEntity getItem(int position) {
        return coupon.data.coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CouponAdapter.ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.coupon_item, null);
            holder = new CouponAdapter.ViewHolder(convertView);
        }

        // This works for both new and recycled rows, because the ViewHolder constructor tags the
        // row.
        holder = (CouponAdapter.ViewHolder) convertView.getTag();
        Coupon.DataEntity.CouponsEntity entity = getItem(position);
        // Concatenating with "" turns prefQuota into a String, so the CharSequence overload of
        // setText is used.
        holder.prefQuota.setText("" + entity.prefQuota);
        holder.coupon_type.setText(entity.coupon_type);
        holder.coupon_code.setText(entity.coupon_code);
        holder.coupon_name.setText(entity.coupon_name);
        holder.start_time.setText(entity.start_time);
        return convertView;
    }

    static class ViewHolder {
        TextView prefQuota,
                coupon_type,
                coupon_code,
                coupon_name,
                start_time;

        public ViewHolder(View view) {
            prefQuota = (TextView) view.findViewById(R.id.prefQuota);
            coupon_type = (TextView) view.findViewById(R.id.coupon_type);
            coupon_code = (TextView) view.findViewById(R.id.coupon_code);
            coupon_name = (TextView) view.findViewById(R.id.coupon_name);
            start_time = (TextView) view.findViewById(R.id.start_time);
            // Tagging the row lets getView reuse this holder on recycled views.
            view.setTag(this);
        }
    }

}
