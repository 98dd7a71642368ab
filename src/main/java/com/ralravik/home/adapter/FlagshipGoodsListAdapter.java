/*
 * Binds a list of goods entries to a RecyclerView in one of two layouts, a grid card or a list
 * row, chosen by one adapter-wide style value rather than per item. The style drives both
 * getItemViewType and onCreateViewHolder, and onBindViewHolder picks its fill logic by checking
 * which holder class it received. Each bound row shows an image, a name, a current price, a
 * struck-through market price and hot/new tags. Tapping a row opens the goods detail screen with
 * that item's id. setGoodsList, addGoodsList and setShowStyle each change state and then refresh
 * every row.
 */
package com.ralravik.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.SearchResult;
import com.ralravik.utils.AppUtils;

import java.util.List;

/**
 * 旗舰店商品列表适配器
 */
public class FlagshipGoodsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate row layouts and to start the detail activity.
     */
    private Context context;
    /**
     * Backing list; may be null, and getItemCount then reports zero rows.
     */
    private List<SearchResult.DataEntity.GoodsEntity> goodsList;
    /**
     * Shared image loader fetched once at construction and reused for every bind.
     */
    private ImageManager imagemanager;

    public final static int GRID_STYLE = 0;
    public final static int LIST_STYLE = 1;
    /**
     * Starts in list layout and changes only through setShowStyle.
     */
    private int showStyle = LIST_STYLE;

    public FlagshipGoodsListAdapter(Context context, List<SearchResult.DataEntity.GoodsEntity> goodsList) {
        this.context = context;
        this.goodsList = goodsList;
        imagemanager = ImageManager.getImageManager();
    }

    /**
     * Returns the entry at position, or null when the list is null or the position lies outside
     * 0..size-1; for example, with size 3, position 3 gives null.
     */
    public SearchResult.DataEntity.GoodsEntity getItem(int position) {
        if (goodsList != null && position >= 0 && position <= goodsList.size() - 1) {
            return goodsList.get(position);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so changing the style changes the type of all rows at
        // once; the returned 0 and 1 match GRID_STYLE and LIST_STYLE.
        return showStyle == GRID_STYLE ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        // Switches on the current style, not on viewType; a style other than the two constants
        // leaves holder null.
        switch (showStyle) {
            case GRID_STYLE:
                view = LayoutInflater.from(context).inflate(R.layout.homegoods_item, parent, false);
                holder = new GridViewHolder(view);
                break;
            case LIST_STYLE:
                view = LayoutInflater.from(context).inflate(R.layout.item_list_flagship_goods, parent, false);
                holder = new ListViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SearchResult.DataEntity.GoodsEntity goods = getItem(position);
        if (holder instanceof GridViewHolder) {
            GridViewHolder viewHolder = (GridViewHolder) holder;
            imagemanager.loadUrlImage(goods.pic_image, viewHolder.good_image);
            viewHolder.good_title.setText(goods.goods_name);
            // A non-empty activity price above zero wins, otherwise the sale price is shown; for
            // example, act_price "59.9" shows it, while "0" or "" falls back to sale_price.
            if (!TextUtils.isEmpty(goods.act_price) && Double.parseDouble(goods.act_price) > 0) {
                viewHolder.good_price1.setText("¥" + AppUtils.numberFormat(goods.act_price));
            } else {
                viewHolder.good_price1.setText("¥" + AppUtils.numberFormat(goods.sale_price));
            }
            // setFlags replaces all paint flags with strike-through plus anti-alias, so the market
            // price is drawn crossed out.
            viewHolder.good_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            viewHolder.good_price2.setText("¥" + AppUtils.numberFormat(goods.market_price));
            // The whole tag row is hidden when neither flag is set; otherwise each tag shows only
            // when its flag is exactly 1.
            if (goods.is_hot == 0 && goods.is_new == 0) {
                viewHolder.ll_tag.setVisibility(View.GONE);
            } else {
                viewHolder.ll_tag.setVisibility(View.VISIBLE);
                if (goods.is_hot == 1) {
                    viewHolder.tv_hot.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_hot.setVisibility(View.GONE);
                }
                if (goods.is_new == 1) {
                    viewHolder.tv_new.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tv_new.setVisibility(View.GONE);
                }
            }
            // The listener is set again on every bind, so a recycled view opens the item it
            // currently shows; goods is final so the anonymous class can capture it.
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoGoodsDetail(goods.goods_id);
                }
            });
        } else if (holder instanceof ListViewHolder) {
            ListViewHolder viewHolder = (ListViewHolder) holder;
            imagemanager.loadUrlImage(goods.pic_image, viewHolder.iv_thumbnail);
            viewHolder.goods_name.setText(goods.goods_name);
            if (!TextUtils.isEmpty(goods.act_price) && Double.parseDouble(goods.act_price) > 0) {
                viewHolder.goods_price1.setText("¥" + AppUtils.numberFormat(goods.act_price));
            } else {
                viewHolder.goods_price1.setText("¥" + AppUtils.numberFormat(goods.sale_price));
            }
            viewHolder.goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            viewHolder.goods_price2.setText("¥" + AppUtils.numberFormat(goods.market_price));
            // The sales count and comment count appear only in the list layout.
            viewHolder.goods_number.setText("最近成交" + goods.sell_total + "笔|");
            viewHolder.goods_comment.setText("评论" + goods.comment_count);
            // The list layout has no tag container, so the two tags are toggled directly.
            if (goods.is_hot == 1) {
                viewHolder.tv_hot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_hot.setVisibility(View.GONE);
            }
            if (goods.is_new == 1) {
                viewHolder.tv_new.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_new.setVisibility(View.GONE);
            }
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoGoodsDetail(goods.goods_id);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return goodsList == null ? 0 : goodsList.size();
    }

    /**
     * Swaps in the given list reference and redraws every row.
     */
    public void setGoodsList(List<SearchResult.DataEntity.GoodsEntity> goodsList) {
        this.goodsList = goodsList;
        notifyDataSetChanged();
    }

    /**
     * Appends into the current list object, so the list handed to the constructor or to
     * setGoodsList is itself changed.
     */
    public void addGoodsList(List<SearchResult.DataEntity.GoodsEntity> goodsList) {
        this.goodsList.addAll(goodsList);
        notifyDataSetChanged();
    }

    /**
     * The refresh makes RecyclerView ask for view types again and create holders with the new
     * layout.
     */
    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
        notifyDataSetChanged();
    }

    public int getShowStyle() {
        return this.showStyle;
    }

    /**
     * Opens the detail screen and passes the id under the "goodsid" extra.
     */
    private void gotoGoodsDetail(String goodsid) {
        Intent intent = new Intent(context, GoodsDetailActivity.class);
        intent.putExtra("goodsid", goodsid);
        context.startActivity(intent);
    }

    /**
     * Caches the grid card's views, looked up once per inflated view.
     */
    static class GridViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView good_image;
        TextView good_title, good_price1, good_price2;
        LinearLayout ll_tag;
        TextView tv_hot, tv_new;

        public GridViewHolder(View view) {
            super(view);
            this.view = view;
            good_image = (ImageView) view.findViewById(R.id.good_image);
            good_title = (TextView) view.findViewById(R.id.good_title);
            good_price1 = (TextView) view.findViewById(R.id.good_price1);
            good_price2 = (TextView) view.findViewById(R.id.good_price2);
            ll_tag = (LinearLayout) view.findViewById(R.id.ll_tag);
            tv_hot = (TextView) view.findViewById(R.id.tv_hot);
            tv_new = (TextView) view.findViewById(R.id.tv_new);
        }
    }

    /**
     * Caches the list row's views, which include the sales and comment counters.
     */
    static class ListViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView iv_thumbnail;
        TextView goods_name, goods_price1, goods_price2, goods_number, goods_comment;
        TextView tv_hot, tv_new;

        public ListViewHolder(View view) {
            super(view);
            this.view = view;
            iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
            goods_price2 = (TextView) view.findViewById(R.id.goods_price2);
            goods_number = (TextView) view.findViewById(R.id.goods_number);
            goods_comment = (TextView) view.findViewById(R.id.goods_comment);
            tv_hot = (TextView) view.findViewById(R.id.tv_hot);
            tv_new = (TextView) view.findViewById(R.id.tv_new);
        }
    }
}
