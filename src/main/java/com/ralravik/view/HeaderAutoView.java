/*
 * Adds a list header whose AutoScrollTextView rotates the ele_name titles of the given ads.
 * setData reuses one list: it clears it, copies the names in order, and hands the same list object
 * to the view on each call.
 */
package com.ralravik.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.model.Shopping;

import java.util.ArrayList;

/**
 * 列表头部轮播的文字
 */
public class HeaderAutoView
{
    public AutoScrollTextView text_switcher;
    private ArrayList<String> titleList;

    public HeaderAutoView(Activity context, ListView listview)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.header_auto_layout, listview, false);
        text_switcher = (AutoScrollTextView) view.findViewById(R.id.text_switcher);
        titleList = new ArrayList<>();
        listview.addHeaderView(view);
    }

    public void setData(ArrayList<Shopping.DataEntity> adList)
    {
        titleList.clear();
        // An empty adList leaves the title list empty before it is passed on.
        for (int i = 0; i < adList.size(); i++)
        {
            titleList.add(adList.get(i).ele_name);
        }
        text_switcher.setTextList(titleList);
    }
}
