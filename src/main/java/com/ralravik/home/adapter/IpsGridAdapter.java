/*
 * Feeds a grid of selectable option chips, one per SearchChildren entry, and reuses rows through a
 * holder kept in the view tag. A selected entry gets the selected background, red text and a
 * delete icon. The one exception is the entry whose text is "所有", which never shows the icon. An
 * unselected entry gets the plain background and grey text, with no icon.
 */
package com.ralravik.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.model.SearchChildren;

import java.util.List;

public class IpsGridAdapter extends BaseAdapter {

    private Context context;
    private List<SearchChildren> searchChildrenList;

    public IpsGridAdapter(Context context, List<SearchChildren> searchChildrenList) {
        this.context = context;
        this.searchChildrenList = searchChildrenList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return searchChildrenList == null ? 0 : searchChildrenList.size();
    }

    @Override
    public SearchChildren getItem(int position) {
        // Gives null for a null list or for a position outside 0..size-1.
        if (searchChildrenList != null && position >= 0 && position <= searchChildrenList.size() - 1) {
            return searchChildrenList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IpViewHolder holder = null;
        // On first use the row is inflated and its holder is stored in the tag; a recycled view
        // takes the holder back and skips findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ip_layout, null);
            holder = new IpViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IpViewHolder) convertView.getTag();
        }
        SearchChildren searchChildren = getItem(position);
        // Both branches set background, colour, text and icon visibility, so a recycled view never
        // keeps the previous chip's look.
        if (searchChildren.selected) {
            holder.nameTextView.setBackgroundResource(R.drawable.search_button_select);
            holder.nameTextView.setTextColor(Color.parseColor("#cf1032"));
            holder.nameTextView.setText(searchChildren.field_text);
            // The check is by text, so the entry labelled "所有" has no delete icon even when
            // selected.
            if (searchChildren.field_text.equals("所有")) {
                holder.iv_delete.setVisibility(View.GONE);
            } else {
                holder.iv_delete.setVisibility(View.VISIBLE);
            }
        } else {
            holder.nameTextView.setBackgroundResource(R.drawable.search_button_clear);
            holder.nameTextView.setTextColor(Color.parseColor("#666666"));
            holder.nameTextView.setText(searchChildren.field_text);
            holder.iv_delete.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds one chip's name label and delete icon.
     */
    private static class IpViewHolder {

        TextView nameTextView;
        ImageView iv_delete;

        public IpViewHolder(View view) {
            this.nameTextView = (TextView) view.findViewById(R.id.tv_ip_name);
            this.iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
        }
    }
}
