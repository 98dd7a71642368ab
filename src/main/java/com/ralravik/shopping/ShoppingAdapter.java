/*
 * A grid adapter that shows each shopping entry as an icon loaded from a URL with its name below.
 * replaceData swaps in a copy of the given list and notifies the grid. getView reuses recycled
 * rows through a tagged ViewHolder, so each row looks up its two child views only once.
 */
package com.ralravik.shopping;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;

import java.util.ArrayList;

/**
 * 逛街页的功能网格：图标取 ele_content，名字取 ele_name
 */
public class ShoppingAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Shopping.DataEntity> list = new ArrayList<Shopping.DataEntity>();

    public ShoppingAdapter(Context context) {
        this.context = context;
    }

    /**
     * 换成新的一组再刷新
     */
    public void replaceData(ArrayList<Shopping.DataEntity> data) {
        // Copying means later changes to the caller's list do not reach the adapter until
        // replaceData is called again.
        list = new ArrayList<Shopping.DataEntity>(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Shopping.DataEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow entries across replaceData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the item layout's root layout params are not applied.
            convertView = View.inflate(context, R.layout.item_shopping_function, null);
            holder = new ViewHolder();
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Shopping.DataEntity dataEntity = getItem(position);
        // The image is requested on every bind, including for recycled rows, so a reused row asks
        // for the current entry's icon.
        ImageManager.getImageManager().loadUrlImage(dataEntity.ele_content, holder.iv_icon);
        holder.tv_name.setText(dataEntity.ele_name);
        return convertView;
    }

    private static class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
    }
}
