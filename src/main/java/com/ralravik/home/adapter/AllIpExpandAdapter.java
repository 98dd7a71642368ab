/*
 * Expandable list adapter for a filter panel. Each group has exactly one child row, and that row
 * is a grid of all the group's SearchChildren. getChild returns the whole list rather than one
 * item, and getChildView builds a fresh IpsGridAdapter over it each time the row is bound.
 * Selection lives in each SearchChildren's selected flag, so a toggle made in the grid's click
 * handler survives rebinding and any refresh that reuses the same objects. setIpGroups swaps the
 * data and redraws.
 */
package com.ralravik.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.model.SearchChildren;
import com.ralravik.model.SearchParent;
import com.ralravik.view.FixedGridView;

import java.util.List;

/**
 * 筛选面板：每组一个标题（SearchParent.name），组下只有一项，是该组全部条件的网格；
 * 点一个条件就切换它的选中状态，再回调 FlagshipClickListener
 */
public class AllIpExpandAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<SearchParent> ipGroups;
    private FlagshipClickListener flagshipClickListener;

    public AllIpExpandAdapter(Context context, List<SearchParent> ipGroups) {
        this.context = context;
        this.ipGroups = ipGroups;
    }

    /**
     * Replaces the reference and redraws; a null list shows no groups.
     */
    public void setIpGroups(List<SearchParent> ipGroups) {
        this.ipGroups = ipGroups;
        notifyDataSetChanged();
    }

    public void setFlagshipClickListener(FlagshipClickListener flagshipClickListener) {
        this.flagshipClickListener = flagshipClickListener;
    }

    @Override
    public int getGroupCount() {
        // Null-safe, so the list can be attached before data arrives.
        return ipGroups == null ? 0 : ipGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per group, the grid row, so childPosition below is always 0.
        return 1;
    }

    @Override
    public SearchParent getGroup(int groupPosition) {
        return ipGroups.get(groupPosition);
    }

    @Override
    public List<SearchChildren> getChild(int groupPosition, int childPosition) {
        // Returns the group's whole condition list, which the single child row renders as a grid.
        return ipGroups.get(groupPosition).childrenList;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change when setIpGroups reorders groups.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; otherwise the recycled view is
        // refilled.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ip_group, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_group_name)).setText(getGroup(groupPosition).name);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ip_child, null);
        }
        FixedGridView gv_ips = (FixedGridView) convertView.findViewById(R.id.gv_ips);
        final List<SearchChildren> childrenList = getChild(groupPosition, childPosition);
        // A new grid adapter on each bind ties the grid to this group's list, since a recycled row
        // may have shown another group.
        final IpsGridAdapter gridAdapter = new IpsGridAdapter(context, childrenList);
        gv_ips.setAdapter(gridAdapter);
        gv_ips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SearchChildren searchChildren = childrenList.get(position);
                // The flag is flipped on the model object itself, then only this grid is redrawn.
                // The listener receives the grid position as childPosition, not the expandable
                // list's child index.
                searchChildren.selected = !searchChildren.selected;
                gridAdapter.notifyDataSetChanged();
                if (flagshipClickListener != null) {
                    flagshipClickListener.onFlagshipClick(groupPosition, position, searchChildren);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public interface FlagshipClickListener {
        void onFlagshipClick(int groupPosition, int childPosition, SearchChildren searchChildren);
    }
}
