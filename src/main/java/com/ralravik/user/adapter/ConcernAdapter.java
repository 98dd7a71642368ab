/*
 * List adapter for followed goods. Each row shows an image, name, sale price, struck-through
 * market price, recent sales and comment count, and tapping the heart passes the row position to a
 * CancelConcern callback. Rows are held by BaseListAdapter: setData replaces them without a
 * refresh, setGoodsList replaces and refreshes, and appendGoodsList adds a non-empty page and
 * refreshes.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Concern;
import com.ralravik.utils.AppUtils;

import java.util.List;

public class ConcernAdapter extends BaseListAdapter<Concern.DataEntity.GoodsEntity> {
    public ConcernAdapter(Context context) {
        super(context);
    }
    /**
     * Does not call notifyDataSetChanged, so the caller must refresh or attach the adapter
     * afterwards.
     */
    public void setData(List<Concern.DataEntity.GoodsEntity> goodsEntity) {
        clearAll();
        addALL(goodsEntity);
    }

    public void setGoodsList(List<Concern.DataEntity.GoodsEntity> goodsEntity){
        clearAll();
        addALL(goodsEntity);
        notifyDataSetChanged();
    }

    public void appendGoodsList(List<Concern.DataEntity.GoodsEntity> goodsEntity) {
        // A null or empty page is ignored, so reaching the end of the list causes no redraw.
        if (goodsEntity != null && goodsEntity.size() >= 1) {
            addALL(goodsEntity);
            notifyDataSetChanged();
        }
    }

    @Override
    public Concern.DataEntity.GoodsEntity getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.concern_goods_item, null);
            // The holder stores itself as the view's tag in its constructor, so the returned
            // object is not kept and getTag recovers it on every bind.
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Concern.DataEntity.GoodsEntity goodsBean = getItem(position);
        ImageManager.getImageManager().loadUrlImage(goodsBean.goods_image, holder.iv);
        holder.goods_name.setText(goodsBean.goods_name);
        holder.goods_price1.setText("¥"+ AppUtils.numberFormat(goodsBean.sale_price));
        // setFlags replaces all paint flags with strike-through plus anti-aliasing. This runs on
        // every bind, so recycled rows always get the same result.
        holder.goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.goods_price2.setText("¥"+AppUtils.numberFormat(goodsBean.market_price));
        // For example, sale_total 12 and comment_total 5 give "最近成交12笔|" and "评论5".
        holder.goods_info1.setText("最近成交" + goodsBean.sale_total + "笔|");
        holder.goods_info2.setText("评论" + goodsBean.comment_total);

        // A new listener is made on each bind so a recycled row reports its current position.
        // cancelConcern must be called before any heart is tapped, because cancel is used without
        // a null check.
        holder.iv_heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.cancel(position);
            }
        });

        return convertView;
    }
    static class ViewHolder {
        ImageView iv;
        TextView goods_name;
        TextView goods_price1;
        TextView goods_price2;
        TextView goods_info1;
        TextView goods_info2;
        ImageView iv_heart;
        public ViewHolder(View view) {
            iv = (ImageView) view.findViewById(R.id.iv);
            goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
            goods_price2 = (TextView) view.findViewById(R.id.goods_price2);
            goods_info1 = (TextView) view.findViewById(R.id.goods_info1);
            goods_info2 = (TextView) view.findViewById(R.id.goods_info2);
            iv_heart = (ImageView) view.findViewById(R.id.iv_heart);

            view.setTag(this);
        }
    }
    /**
     * Receiver of heart taps, set through cancelConcern. It gets the adapter position, not the
     * item.
     */
    private CancelConcern cancel;
    public interface CancelConcern{
        void cancel(int position);
    }

    public void cancelConcern(CancelConcern cancel){
        this.cancel = cancel;
    }

}
