/*
 * Inflates a ViewPager banner, adds it as a header of the given ListView and fills it from ad
 * entries. setData builds one ImageView per entry, reloads the pager and restarts the timer. The
 * timer advances one page every ROTATE_TIME and wraps to the first page. The caller stops it with
 * stopADRotate.
 */
package com.ralravik.view;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;

import java.util.ArrayList;

/**
 * 列表头部的轮播广告图：每张图取 ele_content，自动翻页，点击回调图在列表里的下标（从 0 起）
 */
public class HeaderAdViewView {

    private static final int ROTATE_TIME = 3000;// 翻页间隔，毫秒
    private Activity context;
    private ViewPager vp_ad;
    /**
     * These ImageViews are the pages themselves; the adapter only adds them to the pager and
     * removes them.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private Handler handler = new Handler();
    private BanneronClick banneronClick;

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // With one image or none the page stays put, but the task still reposts itself.
            if (imageViews.size() > 1) {
                // Wraps from the last page to the first: with 4 images, page 3 goes to 0.
                vp_ad.setCurrentItem((vp_ad.getCurrentItem() + 1) % imageViews.size());
            }
            handler.postDelayed(this, ROTATE_TIME);
        }
    };

    public HeaderAdViewView(Activity context, ListView listview) {
        this.context = context;
        // Inflated with the list as parent but not attached, so it gets the list's layout params
        // before addHeaderView.
        View view = LayoutInflater.from(context).inflate(R.layout.header_ad_layout, listview, false);
        vp_ad = (ViewPager) view.findViewById(R.id.vp_ad);
        vp_ad.setAdapter(new AdAdapter());
        listview.addHeaderView(view);
    }

    public void setData(ArrayList<Shopping.DataEntity> adList) {
        // Stopping first keeps a second setData from running two timers.
        stopADRotate();
        imageViews.clear();
        for (int i = 0; i < adList.size(); i++) {
            // Captured per image, so a click reports that image's index in adList.
            final int position = i;
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageManager.getImageManager().loadUrlImage(adList.get(i).ele_content, imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (banneronClick != null) {
                        banneronClick.onClick(position);
                    }
                }
            });
            imageViews.add(imageView);
        }
        // getItemPosition returns POSITION_NONE, so this drops every old page and rebuilds from
        // the new list.
        vp_ad.getAdapter().notifyDataSetChanged();
        vp_ad.setCurrentItem(0, false);
        // The first page change comes one interval after setData, not at once.
        handler.postDelayed(rotateTask, ROTATE_TIME);
    }

    public void stopADRotate() {
        handler.removeCallbacks(rotateTask);
    }

    public void setBanneronClick(BanneronClick banneronClick) {
        this.banneronClick = banneronClick;
    }

    public interface BanneronClick {
        void onClick(int position);
    }

    private class AdAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // 换了一组图，旧页全部重建
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = imageViews.get(position);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
