/*
 * Lazily created singleton that loads images into ImageViews with Glide from a URL, a local file
 * or a drawable resource, optionally cropped to a circle. It is built with the application
 * instance, so requests follow the application's lifecycle rather than any one screen's. If
 * getImageManager runs before MyApplication.onCreate has set that instance, the stored context is
 * null.
 */
package com.ralravik.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.ralravik.main.MyApplication;

import java.io.File;

/**
 * 图片加载，基于 Glide
 */
public class ImageManager {

    private static ImageManager imageManager;
    private Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    /**
     * synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManager(MyApplication.getInstance());
        }
        return imageManager;
    }

    public void loadUrlImage(String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public void loadCircleImage(String url, ImageView imageView) {
        Glide.with(context).load(url).transform(new CircleTransform(context)).into(imageView);
    }

    /**
     * filePath is wrapped in a File, so it must be a path on the device, not a URL.
     */
    public void loadCircleLocalImage(String filePath, ImageView imageView) {
        Glide.with(context).load(new File(filePath)).transform(new CircleTransform(context)).into(imageView);
    }

    public void loadResImage(int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    /**
     * 裁成圆形
     */
    private static class CircleTransform extends BitmapTransformation {

        CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // Centre-crops to a square of the shorter side: a 300×200 bitmap gives size 200, x 50
            // and y 0, keeping columns 50 to 249.
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            // ARGB_8888 keeps the corners outside the circle transparent. The result has the size
            // of the cropped square, not outWidth by outHeight.
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            // The circle is centred in the square with a radius of half the side: for size 200 it
            // is drawn at (100, 100) with radius 100, painted from the clamped shader so it shows
            // the square's pixels.
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            return result;
        }

        @Override
        public String getId() {
            // Glide uses this id in the cache key for transformed results, so every circle crop
            // shares it.
            return "circle";
        }
    }
}
