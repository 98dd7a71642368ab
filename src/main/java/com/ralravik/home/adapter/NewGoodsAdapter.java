/*
 * Lists Shopping entries, each row showing the nested goods object's image, name, current price
 * and crossed-out market price. The data methods work like those of the message adapter. Items can
 * be replaced with or without a refresh, and only non-empty batches are appended. Rows reuse
 * holders that store themselves in the view tag.
 */
package com.ralravik.home.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;
import com.ralravik.utils.AppUtils;

import java.util.List;

public class NewGoodsAdapter extends BaseListAdapter<Shopping.DataEntity> {

    public NewGoodsAdapter(Context context) {
        super(context);
    }

    public void setData(List<Shopping.DataEntity> list) {
        clearAll();
        addALL(list);
    }

    public void setGoodsList(List<Shopping.DataEntity> list) {
        clearAll();
        addALL(list);
        notifyDataSetChanged();
    }

    public void appendGoodsList(List<Shopping.DataEntity> list) {
        // Skips a null or empty page and leaves the list and display untouched.
        if (list == null || list.size() < 1) {
            return;
        }
        addALL(list);
        notifyDataSetChanged();
    }

    @Override
    public Shopping.DataEntity getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.new_goods_item, null);
            viewHolder = new ViewHolder(convertView);
        }
        // The holder comes from the tag for both new and recycled rows; the ViewHolder constructor
        // put it there.
        viewHolder = (ViewHolder) convertView.getTag();
        Shopping.DataEntity goods = getItem(position);
        // Every field shown is read from the entry's nested goods object.
        ImageManager.getImageManager().loadUrlImage(goods.goods.goods_image_url, viewHolder.iv);
        viewHolder.goods_name.setText(goods.goods.goods_name);
        // A non-empty activity price above zero is shown; for example, "0" or "" falls back to the
        // sale price.
        if (!TextUtils.isEmpty(goods.goods.activity_price) && Double.parseDouble(goods.goods.activity_price) > 0) {
            viewHolder.goods_price1.setText("¥" + AppUtils.numberFormat(goods.goods.activity_price));
        } else {
            viewHolder.goods_price1.setText("¥" + AppUtils.numberFormat(goods.goods.sale_price));
        }
        // Replacing the paint flags strikes through the market price and keeps anti-aliasing.
        viewHolder.goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        viewHolder.goods_price2.setText("¥" + AppUtils.numberFormat(goods.goods.market_price));
        return convertView;
    }

    static class ViewHolder {

        ImageView iv;
        TextView goods_name, goods_price1, goods_price2;

        /**
         * Looks up the four views once and stores the holder in the view tag for later reuse.
         */
        public ViewHolder(View view) {
            this.iv = (ImageView) view.findViewById(R.id.iv);
            this.goods_name = (TextView) view.findViewById(R.id.goods_name);
            this.goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
            this.goods_price2 = (TextView) view.findViewById(R.id.goods_price2);
            view.setTag(this);
        }
    }
}
