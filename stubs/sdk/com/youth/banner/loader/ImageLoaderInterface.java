// Stand-in for the Banner 1.4 library (com.youth.banner, not served on Maven Central): how a banner page is drawn.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/** Makes the view of one banner page and shows one image (a URL, a resource, ...) in it. */
public interface ImageLoaderInterface<T extends View> extends Serializable {

    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
