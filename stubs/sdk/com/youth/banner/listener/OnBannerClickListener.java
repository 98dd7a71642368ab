// Stand-in for the Banner 1.4 library (com.youth.banner, not served on Maven Central): its click listener.
package com.youth.banner.listener;

/** Told which image was tapped; positions start at 1. */
public interface OnBannerClickListener {
    void OnBannerClick(int position);
}
