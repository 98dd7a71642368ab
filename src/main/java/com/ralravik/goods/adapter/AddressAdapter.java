/*
 * Binds a list of delivery addresses from an Address model to rows inflated from address_item,
 * using the view-holder pattern. setAddressData must be called before the list asks for its count,
 * because getCount reads address.data.deliverys directly. A row is inflated only when no recycled
 * view is passed in. The holder stores itself as the row's tag, so later binds reuse the looked-up
 * TextViews.
 */
package com.ralravik.goods.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.model.Address;

/**
 * 功能：地址列表data adapter
 */

public class AddressAdapter extends BaseAdapter {

    private Context context;
    public Address address;

    /**
     * Replaces the whole model. The adapter does not call notifyDataSetChanged itself, so the
     * caller must refresh the list.
     */
    public void setAddressData(Address addressData){
        this.address = addressData;
    }

    public AddressAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return address.data.deliverys.size();
    }

    @Override
    public Address.DataEntity.DeliverysEntity getItem(int position) {
        return address.data.deliverys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.address_item, null);
            holder = new ViewHolder(convertView);
        }

        // Read back from the tag for both new and recycled rows. This works because the ViewHolder
        // constructor calls setTag on the row.
        holder = (ViewHolder) convertView.getTag();
        Address.DataEntity.DeliverysEntity entity = getItem(position);
        // An isDefault value of 1 marks the default address and shows its tag; any other hides it.
        if (entity.isDefault == 1) {
            holder.user_tag.setVisibility(View.VISIBLE);
        } else {
            holder.user_tag.setVisibility(View.GONE);
        }
        holder.user_name.setText(entity.consignee);
        holder.user_phone.setText(entity.phone);
        // The full address joins province, city, county and street with no separator between them.
        holder.user_address.setText( entity.province+entity.city+entity.county+entity.address);
        return convertView;
    }

    static class ViewHolder {
        TextView user_name;
        TextView user_phone;
        TextView user_tag;
        TextView user_address;

        public ViewHolder(View view) {
            user_name = (TextView) view.findViewById(R.id.user_name);
            user_phone = (TextView) view.findViewById(R.id.user_phone);
            user_tag = (TextView) view.findViewById(R.id.user_tag);
            user_address = (TextView) view.findViewById(R.id.user_address);
            // Storing the holder as the tag lets getView skip findViewById when a row is recycled.
            view.setTag(this);
        }
    }

}
