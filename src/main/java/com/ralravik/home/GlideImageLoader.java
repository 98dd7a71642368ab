/*
 * Connects the banner library's image loading to the shared ImageManager, so banner pictures load
 * through the same Glide setup as other images.
 */
package com.ralravik.home;

import android.content.Context;
import android.widget.ImageView;

import com.ralravik.imageload.ImageManager;
import com.youth.banner.loader.ImageLoader;

/**
 * 轮播图的图片加载：图片地址交给 ImageManager
 */
public class GlideImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // The banner's image list must hold String URLs; any other path type fails this cast.
        ImageManager.getImageManager().loadUrlImage((String) path, imageView);
    }
}
