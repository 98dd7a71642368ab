/*
 * Builds one full-screen page chosen by an integer code. Code 0 gives a white background, 1 to 3
 * an animated GIF loaded with Glide, and 4 a static image loaded through ImageManager that posts
 * GoSplash on the default EventBus when tapped. Both constructors pass the code to init, which
 * adds at most one child, and any other code leaves an empty layout with no background.
 */
package com.ralravik.pillow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralravik.R;
import com.ralravik.imageload.ImageManager;
import com.ralravik.main.GoSplash;

import de.greenrobot.event.EventBus;

public class WebComeItem extends LinearLayout {

    /**
     * ResourcesId is a page code from 0 to 4, not an Android resource id.
     */
    public WebComeItem(Context context, AttributeSet attrs, int ResourcesId) {
        super(context, attrs);
        init(context, ResourcesId);
    }

    public WebComeItem(Context context, int ResourcesId) {
        super(context);
        init(context, ResourcesId);
    }

    /**
     * Runs once from each constructor after super, so the passed context is already the view's
     * own.
     */
    private void init(Context context, int ResourcesId) {
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // Setting params here means a container that calls plain addView keeps MATCH_PARENT, while
        // an addView with explicit params replaces them.
        setLayoutParams(linearParams);

        // plain white page
        if (ResourcesId == 0)
            setBackgroundColor(context.getResources().getColor(R.color.white));

        // guide pages; the last one posts GoSplash when clicked
        else if (ResourcesId == 1) {
            // Branches 1 to 3 differ only in the mipmap they load, so a sizing or scaling change
            // must be repeated in each branch, and in branch 4 too.
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(imgparams);
            // CENTER_CROP scales the image to cover the whole page, keeps its aspect ratio and
            // crops the overflow.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // asGif makes the load fail if the resource does not decode as a GIF. SOURCE caches
            // the original data on disk rather than resized results.
            Glide.with(context)
                    .load(R.mipmap.guide_1)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
            addView(imageView);
        } else if (ResourcesId == 2) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(imgparams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(R.mipmap.guide_2)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
            addView(imageView);
        } else if (ResourcesId == 3) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(imgparams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(context)
                    .load(R.mipmap.guide_3)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
            addView(imageView);
        } else if (ResourcesId == 4) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageView.setLayoutParams(imgparams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Page 4 goes through ImageManager instead of Glide, so its caching and decoding
            // follow that loader.
            ImageManager.getImageManager().loadResImage(
                    R.mipmap.guide_4,
                    imageView);
            addView(imageView);
            // Each tap posts a new GoSplash, so repeated taps post repeatedly and subscribers must
            // tolerate duplicates.
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new GoSplash());
                }
            });
        }
    }
}
