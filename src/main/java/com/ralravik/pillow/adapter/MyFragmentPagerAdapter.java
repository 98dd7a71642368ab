/*
 * Fragment pager adapter whose page set can be swapped at runtime. setListViews only replaces the
 * list reference; the pager sees the change after notifyDataSetChanged. getItemPosition then keeps
 * fragments still in the list and drops the others. getItemId gives each fragment object its own
 * id, so FragmentPagerAdapter makes a new tag for a new fragment instead of reattaching the old
 * one at that position.
 */
package com.ralravik.pillow.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 睡眠页面的适配器：setListViews换了页面后notifyDataSetChanged，ViewPager会重新取每一页
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragmentList;

    public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    public void setListViews(ArrayList<Fragment> fragmentList) {
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    /**
     * 按Fragment对象区分页面：同一位置换了新的Fragment就用新的，不会再取回旧页面
     */
    @Override
    public long getItemId(int position) {
        // Based on object identity, not position: two different fragment objects at position 0 get
        // different ids.
        return System.identityHashCode(fragmentList.get(position));
    }

    /**
     * 还在列表里的页面留在原位（今天的页面不会重建），移出列表的页面销毁，清空后重新填充的列表也能刷新
     */
    @Override
    public int getItemPosition(Object object) {
        // Fragment equality is identity, so a fragment now at index 2 reports 2 and one no longer
        // in the list reports POSITION_NONE.
        int position = fragmentList.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }
}
