/*
 * Calls lazyLoad each time setUserVisibleHint reports the fragment visible, storing isVisible
 * first so lazyLoad can read it.
 */
package com.ralravik.pillow.fragment;

import android.support.v4.app.Fragment;

/**
 * 懒加载的Fragment基类：页面对用户可见时才调用lazyLoad加载数据
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 当前是否对用户可见，由ViewPager通过setUserVisibleHint设置
     */
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            // This fires on every switch back to visible, not only the first, so subclasses must
            // guard against repeat loads.
            lazyLoad();
        }
    }

    /**
     * 页面可见时加载数据；视图可能还没创建，由子类自己判断
     */
    protected abstract void lazyLoad();
}
