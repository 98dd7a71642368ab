/*
 * Shows a fixed placeholder layout when there is no sleep data; it is inflated without attaching
 * because the fragment manager adds it to the container.
 */
package com.ralravik.pillow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravik.R;

/**
 * 没有睡眠数据时显示的页面
 */
public class NoDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nodata, container, false);
    }
}
