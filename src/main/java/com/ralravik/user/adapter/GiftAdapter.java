/*
 * List adapter for gifts. Each row shows the activity name, gift image, gift name, two formatted
 * prices and the end time. Taps are reported through MyOnClick.doing with a code (1 for the whole
 * row, 2 for the get button) and the row position. Rows are held by BaseListAdapter: setData
 * replaces them without a refresh, setGoodsList replaces and refreshes, and appendGoodsList adds
 * only non-empty pages.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Gift;
import com.ralravik.utils.AppUtils;

import java.util.List;

public class GiftAdapter extends BaseListAdapter<Gift.DataEntity.GiftsEntity> {
    public GiftAdapter(Context context) {
        super(context);
    }
    /**
     * Does not call notifyDataSetChanged, so the caller must refresh or attach the adapter
     * afterwards.
     */
    public void setData(List<Gift.DataEntity.GiftsEntity> goodsEntity) {
        clearAll();
        addALL(goodsEntity);
    }

    public void setGoodsList(List<Gift.DataEntity.GiftsEntity> goodsEntity){
        clearAll();
        addALL(goodsEntity);
        notifyDataSetChanged();
    }

    public void appendGoodsList(List<Gift.DataEntity.GiftsEntity> goodsEntity) {
        // A null or empty page is ignored, so reaching the end of the list causes no redraw.
        if (goodsEntity != null && goodsEntity.size() >= 1) {
            addALL(goodsEntity);
            notifyDataSetChanged();
        }
    }

    @Override
    public Gift.DataEntity.GiftsEntity getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.gift_adapter_item, null);
            // The holder stores itself as the view's tag in its constructor, and getTag recovers
            // it below.
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Gift.DataEntity.GiftsEntity gift = getItem(position);
        holder.tv_name.setText(gift.activity_name);
        ImageManager.getImageManager().loadUrlImage(gift.gift_path,holder.iv);
        holder.goods_name.setText(gift.gift_name);
        // Both prices go through AppUtils.numberFormat and are prefixed with "¥".
        holder.goods_price.setText("¥"+ AppUtils.numberFormat(gift.gift_sale_price));
        holder.gift_price1.setText("¥"+ AppUtils.numberFormat(gift.gift_price));
        // The end time is shown exactly as the server sent it.
        holder.gift_date1.setText(gift.end_get_time);

        // Listeners are rebuilt on each bind so a recycled row reports its current position.
        // setMyOnClick must be called before any tap, because myOnClick is used without a null
        // check.
        holder.rl_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1: the row itself was tapped.
                myOnClick.doing(1,position);
            }
        });
        holder.get_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 2: the get button was tapped. The button is a separate click target, so
                // tapping it does not also fire code 1.
                myOnClick.doing(2,position);
            }
        });

        return convertView;
    }
    static class ViewHolder {
        RelativeLayout rl_root;
        TextView tv_name;
        ImageView iv;
        TextView goods_name;
        TextView goods_price;
        TextView gift_price1;
        TextView gift_date1;
        Button get_gift;

        public ViewHolder(View view) {
            rl_root = (RelativeLayout) view.findViewById(R.id.rl_root);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            iv = (ImageView) view.findViewById(R.id.iv);
            goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_price = (TextView) view.findViewById(R.id.goods_price);
            gift_price1 = (TextView) view.findViewById(R.id.gift_price1);
            gift_date1 = (TextView) view.findViewById(R.id.gift_date1);
            get_gift = (Button) view.findViewById(R.id.get_gift);

            view.setTag(this);
        }
    }
    /**
     * Receiver for both tap kinds, set through setMyOnClick.
     */
    private MyOnClick myOnClick;
    public interface MyOnClick{
        void doing(int what,int position);
    }

    public void setMyOnClick(MyOnClick myOnClick){
        this.myOnClick = myOnClick;
    }

}
