/*
 * Adds a list header holding a grid of goods backed by a TravelingAdapter, and opens the goods
 * detail screen for a tapped cell. setData either appends a page or replaces the whole list, then
 * refreshes the grid. The tap handler reads the goods id from the adapter item at that position
 * and passes it under the extra key "goodsid".
 */
package com.ralravik.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.adapter.TravelingAdapter;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.model.Shopping;

import java.util.List;

public class HeaderGoodView implements AdapterView.OnItemClickListener
{
    private Activity context;
    private TravelingAdapter adapter;
    FixedGridView goods_list;
    public HeaderGoodView(Activity context, ListView listView)
    {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.header_good_layout, listView, false);
        goods_list = (FixedGridView) view.findViewById(R.id.goods_list);
        listView.addHeaderView(view);
        adapter = new TravelingAdapter(context);
        goods_list.setAdapter(adapter);
        goods_list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The adapter's items are Shopping.DataEntity; the id is that of the nested goods.
        String goodsid = adapter.getItem(position).goods.goods_id;
        Intent intent = new Intent(context,GoodsDetailActivity.class);
        intent.putExtra("goodsid",goodsid);
        context.startActivity(intent);
    }

    public void setData(List<Shopping.DataEntity> list,boolean isLoader)
    {
        // isLoader true means a further page: its items go after the current ones instead of
        // replacing them.
        if(isLoader)
        {
            adapter.appendGoodsList(list);
        }
        else{
            adapter.setGoodsList(list);
        }
        // Refreshes the grid after either branch.
        adapter.notifyDataSetChanged();
    }
}
