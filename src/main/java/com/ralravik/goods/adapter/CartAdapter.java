/*
 * Shows the items of the first cart in a CartData as swipeable rows. The isEdit flag switches each
 * row between a read-only quantity label and an edit layout with a checkbox and a minus/plus
 * stepper. A stepper click changes the item's amount string in place, then passes the item's
 * sku_code and a delta of -1 or +1 to the OnNumberListener. That listener must be set through
 * setnumListener before any click. Checkbox changes are written into each item's ischeck, so the
 * state survives row recycling. Gift items never get the edit controls and cannot be swiped.
 */
package com.ralravik.goods.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.CartData;
import com.ralravik.sidesliplistview.BaseSwipListAdapter;
import com.ralravik.utils.AppUtils;

public class CartAdapter extends BaseSwipListAdapter {

    /**
     * The adapter reads only cart_list.get(0); any further carts in the model are never shown.
     */
    public CartData cartData;
    private Context context;
    /**
     * Last delta sent to the listener, -1 or +1. It is shared by all rows and overwritten on each
     * click.
     */
    private int goodsnum;
    private OnNumberListener myListener;
    /**
     * Read on every bind, so rows already on screen keep their old mode until the list rebinds
     * them.
     */
    private boolean isEdit;

    /**
     * Returns the same object it was given.
     */
    public CartData setCartData(CartData cartData) {
        this.cartData = cartData;
        return cartData;
    }

    public CartAdapter(Context context) {
        this.context = context;
    }

    public void setisEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public CartData getadapterData() {
        return cartData;
    }

    @Override
    public int getCount() {
        // Throws if cart_list is empty, since the first cart is fetched without a check.
        return cartData.data.cart_list.get(0).cart_item_list.size();
    }

    @Override
    public CartData.DataEntity.CartListEntity.CartItemListEntity getItem(int position) {
        return cartData.data.cart_list.get(0).cart_item_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cart_adapter_item, null);
            // The constructor stores itself in the view's tag, so the new holder need not be kept
            // here.
            new ViewHolder(convertView);
        }
        // All three listeners are reattached on each bind, so a recycled row always acts on its
        // current item.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final CartData.DataEntity.CartListEntity.CartItemListEntity goods = getItem(position);
        //显示不同布局
        if (isEdit) {
            // Edit mode shows the checkbox and stepper and hides the "x n" label, but only for
            // non-gift items. Gift rows keep the read-only layout.
            if (!goods.gift) {
                holder.shopcar_item_check.setVisibility(View.VISIBLE);
                holder.ll_change_num.setVisibility(View.VISIBLE);
                holder.goods_number.setVisibility(View.GONE);
                holder.shopcar_subitem_txt_num.setText(goods.amount);
            } else {
                holder.shopcar_item_check.setVisibility(View.GONE);
                holder.ll_change_num.setVisibility(View.GONE);
                holder.goods_number.setVisibility(View.VISIBLE);
            }
        } else {
            holder.shopcar_item_check.setVisibility(View.GONE);
            holder.ll_change_num.setVisibility(View.GONE);
            holder.goods_number.setVisibility(View.VISIBLE);
        }

        //加载图片
        ImageManager.getImageManager().loadUrlImage(goods.item_pic_url, holder.good_image);
        //商品名称
        holder.goods_name.setText(goods.item_name);
        //尺寸
        holder.goods_size.setText(goods.sku_props_nv.get(0));
        //颜色
        holder.goods_color.setText(goods.sku_props_nv.get(1));
        //单价
        holder.goods_price1.setText(context.getString(R.string.RMB) + AppUtils.numberFormat(goods.original_price));
        // setFlags replaces all paint flags with strike-through plus anti-alias, so the market
        // price is drawn crossed out.
        holder.goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG  );
        holder.goods_price2.setText(context.getString(R.string.RMB) + AppUtils.numberFormat(goods.market_price));
        //数量
        holder.goods_number.setText("x " + goods.amount);
        //商品数量-
        holder.shopcar_subitem_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // amount must be a decimal integer string, or parseInt throws
                // NumberFormatException. The count never drops below 1: at 1 it stays 1 and the
                // listener is not called.
                int minus = Integer.parseInt(goods.amount);
                // Example: an amount of "3" becomes "2", the stepper shows 2, and the listener
                // gets -1.
                if (minus > 1) {
                    holder.shopcar_subitem_txt_num.setText(""+(minus-1));
                    goods.amount = "" + (minus - 1);
                    goodsnum = -1;
                myListener.onNumberChange(goods.sku_code, goodsnum);
                }
            }
        });
        //商品数量+
        holder.shopcar_subitem_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper bound. An amount of "5" becomes "6", and the listener gets +1.
                int plus = Integer.parseInt(goods.amount);
                goods.amount = "" + (plus + 1);
                holder.shopcar_subitem_txt_num.setText(""+(plus + 1));
                goodsnum = 1;
                myListener.onNumberChange(goods.sku_code, goodsnum);
            }
        });

        //是否选中
        holder.shopcar_item_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Writes into the model item rather than the row, so a recycled row can restore
                // the item's state through setChecked.
                goods.ischeck = b;
            }
        });
        // Set after this row's listener, so a recycled row shows this item's state.
        holder.shopcar_item_check.setChecked(goods.ischeck);

        return convertView;
    }

    /**
     * Only non-gift items can be swiped open.
     */
    @Override
    public boolean getSwipEnableByPosition(int position) {
        CartData.DataEntity.CartListEntity.CartItemListEntity goods = this.getItem(position);
        if (goods.gift == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Caches every row child view once per inflated row, so rebinding needs no lookups.
     */
    static class ViewHolder {
        CheckBox shopcar_item_check;
        ImageView good_image;
        TextView goods_name;
        TextView goods_size;
        TextView goods_color;
        TextView goods_price1;
        TextView goods_price2;
        TextView goods_number;
        ImageView shopcar_subitem_minus;
        TextView shopcar_subitem_txt_num;
        ImageView shopcar_subitem_plus;
        LinearLayout ll_change_num;

        public ViewHolder(View view) {
            shopcar_item_check = (CheckBox) view.findViewById(R.id.shopcar_item_check);
            good_image = (ImageView) view.findViewById(R.id.good_image);
            goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_size = (TextView) view.findViewById(R.id.goods_size);
            goods_color = (TextView) view.findViewById(R.id.goods_color);
            goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
            goods_price2 = (TextView) view.findViewById(R.id.goods_price2);
            goods_number = (TextView) view.findViewById(R.id.goods_number);
            ll_change_num = (LinearLayout) view.findViewById(R.id.ll_change_num);
            shopcar_subitem_minus = (ImageView) view.findViewById(R.id.shopcar_subitem_minus);
            shopcar_subitem_txt_num = (TextView) view.findViewById(R.id.shopcar_subitem_txt_num);
            shopcar_subitem_plus = (ImageView) view.findViewById(R.id.shopcar_subitem_plus);
            view.setTag(this);
        }
    }

    /**
     * The id is the item's sku_code, and number is the change (-1 or +1), not the new total.
     */
    public interface OnNumberListener {

        //商品数量变化回调
        void onNumberChange(String id, int number);
    }

    /**
     * Must be called before any stepper click, because the click handlers call myListener without
     * a null check.
     */
    public void setnumListener(OnNumberListener listener) {

        this.myListener = listener;
    }
}
