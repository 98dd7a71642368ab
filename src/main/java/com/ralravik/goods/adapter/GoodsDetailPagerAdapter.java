/*
 * Pager adapter that serves the caller's fragment list by position, with the page count equal to
 * the list size. The list is kept by reference, so it must hold every page before the pager asks
 * for one. FragmentPagerAdapter keeps created fragments and reuses them by position, so getItem is
 * asked for a page only the first time.
 */
package com.ralravik.goods.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 商品详情上下两页（基本信息、图文详情）的适配器
 */
public class GoodsDetailPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public GoodsDetailPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
