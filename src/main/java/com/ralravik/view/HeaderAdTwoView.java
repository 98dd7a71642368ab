/*
 * Adds a list header that shows one banner image taken from the first entry of an ad list. The
 * constructor inflates the header layout and attaches it to the ListView; setData then rebuilds
 * the header's container on each call, loading the first entry's ele_content URL through the
 * ImageManager singleton. A tap on the image calls the listener given to setAdClick with position
 * 0, so that listener must be set before a user can tap.
 */
package com.ralravik.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.Shopping;
import com.ralravik.utils.UnitUtil;

import java.util.ArrayList;

/**
 * 列表头部的广告图
 */
public class HeaderAdTwoView
{
    private LinearLayout ll_root;
    private Activity context;
    private ImageManager imageManager;
    private AdClick adClick;
    public HeaderAdTwoView(Activity context, ListView listview)
    {
        this.context = context;
        // Passing the ListView as parent with attachToRoot false supplies layout params without
        // adding the view; addHeaderView below attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.header_ad_two_layout, listview, false);
        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        listview.addHeaderView(view);
    }

    public void setData(final ArrayList<Shopping.DataEntity> adList)
    {
        // An empty list removes the image of the previous call, whose ad is gone.
        if(adList.size()>0){
            // Clearing first keeps repeated calls from stacking images in the container.
            ll_root.removeAllViews();
            imageManager = ImageManager.getImageManager();
            ImageView imageView = new ImageView(context);
            // Height is 120 dp converted to pixels for the screen density; the top padding of 5
            // below is in raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitUtil.dpToPx(120, context.getResources()));
            imageView.setLayoutParams(params);
            imageView.setPadding(0, 5, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ll_root.addView(imageView);
            imageManager.loadUrlImage(adList.get(0).ele_content, imageView);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    adClick.adClick(0);
                }
            });
        } else {
            ll_root.removeAllViews();
        }
    }

    public void setAdClick(AdClick adClick)
    {
        this.adClick = adClick;
    }

    public interface AdClick
    {
        void adClick(int position);
    }
}
