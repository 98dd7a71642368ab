/*
 * Collects one review per good of an order. Each row shows the good's name and image with a text
 * box and a rating bar. Typed text and ratings are written into appraiseInfos, a list parallel to
 * order.order_goods, and getAppraiseInfos returns it for submission. setOrderData must run before
 * the adapter is used, because getCount and getView read both order and appraiseInfos. Since rows
 * are recycled, each text box is tagged with its current position, and both listeners write only
 * when that tag still matches their own position.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.AppraiseInfo;
import com.ralravik.model.MyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价
 */
public class EvaluateAdapter extends BaseAdapter{
    private Context context;
    private List<AppraiseInfo> appraiseInfos;
    public MyOrder.DataEntity.OrdersEntity order;

    /**
     * Builds one AppraiseInfo per order_goods entry, at the same index, carrying the order id and
     * goods id. Calling it again discards any typed reviews. It does not refresh the list.
     */
    public void setOrderData(MyOrder.DataEntity.OrdersEntity order){
        this.order = order;
        appraiseInfos = new ArrayList<>();
        for(MyOrder.DataEntity.OrdersEntity.OrderGoodsEntity goodsEntity : order.order_goods){
            AppraiseInfo appraiseInfo = new AppraiseInfo();
            appraiseInfo.order_id = order.order_id;
            appraiseInfo.goodsId = goodsEntity.goods_id;
            appraiseInfos.add(appraiseInfo);
        }
    }

    public EvaluateAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        // Same size as appraiseInfos, since setOrderData creates one entry per good.
        return order.order_goods.size();
    }

    @Override
    public MyOrder.DataEntity.OrdersEntity.OrderGoodsEntity getItem(int position) {
        return order.order_goods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.evaluate_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Tags keyed by resource id do not clash with the ViewHolder stored through
        // setTag(Object). The listeners read only the text box's tag.
        holder.edit_appraise.setTag(R.id.edit_appraise,position);
        holder.ratingBar.setTag(R.id.ratingBar,position);

        MyOrder.DataEntity.OrdersEntity.OrderGoodsEntity goodsEntity = getItem(position);
        AppraiseInfo appraiseInfo = appraiseInfos.get(position);

        holder.goods_name.setText(goodsEntity.goods_name);
        ImageManager.getImageManager().loadUrlImage(goodsEntity.goods_img_url,holder.goods_img);

        // addTextChangedListener adds rather than replaces, so the watcher of the row's earlier
        // position is removed first.
        holder.edit_appraise.removeTextChangedListener(holder.watcher);
        holder.watcher = new MyTextChangeListener(position,holder.edit_appraise);
        holder.edit_appraise.addTextChangedListener(holder.watcher);
        // setOnRatingBarChangeListener replaces the previous listener, so unlike the text watcher
        // no removal is needed.
        holder.ratingBar.setOnRatingBarChangeListener(new MyBrListen(position,holder.edit_appraise));

        // setText fires the watcher, which writes the same text back.
        if(!TextUtils.isEmpty(appraiseInfo.evaluate))
            holder.edit_appraise.setText(appraiseInfo.evaluate);
        else
            holder.edit_appraise.setText("");
        // The new listener is already attached, so any change callback from setRating writes the
        // same value back into this row's entry.
        if(appraiseInfo.point >0)
            holder.ratingBar.setRating(appraiseInfo.point);
        else
            holder.ratingBar.setRating(0);
        return convertView;
    }
    /**
     * Returns the same list the listeners write into, not a copy.
     */
    public List<AppraiseInfo> getAppraiseInfos(){
        return appraiseInfos;
    }

    static class ViewHolder {
        TextView goods_name;
        ImageView goods_img;
        EditText edit_appraise;
        RatingBar ratingBar;
        /**
         * Kept so the next bind can remove it before adding a watcher for the new position.
         */
        TextWatcher watcher;
        public ViewHolder(View view) {
            goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_img = (ImageView) view.findViewById(R.id.goods_img);
            edit_appraise = (EditText) view.findViewById(R.id.edit_appraise);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            view.setTag(this);
        }
    }
    /**
     * Saves the text box contents into the AppraiseInfo at its position after each edit.
     */
    private class MyTextChangeListener implements TextWatcher {
        private int position;
        private EditText editText;
        public MyTextChangeListener(int position, EditText editText) {
            this.editText = editText;
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 只在输入框仍对应本行时保存，避免复用的视图写错位置
            int tag = (int)editText.getTag(R.id.edit_appraise);
            if(tag == position){
                // Empty input is stored too, so a deleted comment is not submitted.
                appraiseInfos.get(position).evaluate = s.toString();
            }
        }
    }

    /**
     * Saves the rating into the AppraiseInfo at its position. It checks the text box's tag, which
     * getView sets to the same position as the rating bar's.
     */
    private class MyBrListen implements RatingBar.OnRatingBarChangeListener{
        private int position;
        private EditText editText;

        public MyBrListen(int position,EditText editText){
            this.editText =editText;
            this.position = position;
        }
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            int tag = (int)editText.getTag(R.id.edit_appraise);
            if(tag == position) {
                // The cast truncates, e.g. a rating of 3.5 is stored as 3.
                appraiseInfos.get(position).point =(int)rating;
            }
        }

    }
}
