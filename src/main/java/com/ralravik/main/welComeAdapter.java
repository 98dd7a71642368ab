/*
 * Pager adapter for pages that already exist as LinearLayouts. instantiateItem attaches the page
 * view itself and returns it as the key, isViewFromObject compares by identity, and destroyItem
 * detaches the same view, so pages are reused rather than rebuilt.
 */
package com.ralravik.main;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 引导页的 ViewPager 适配器：每页是一个现成的 LinearLayout
 */
public class welComeAdapter extends PagerAdapter {

    private ArrayList<LinearLayout> item;

    public welComeAdapter(ArrayList<LinearLayout> item) {
        this.item = item;
    }

    @Override
    public int getCount() {
        return item.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = item.get(position);
        // A view can have only one parent, so a page must have been removed by destroyItem before
        // it is added again.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
