// Stand-in for the okhttputils library (com.zhy.http.okhttp, not served on Maven Central):
// a small replacement that hands every request on to the real okhttp3 3.14.9.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.request.RequestCall;

/** Entry point: makes request builders and cancels requests by tag. */
public class OkHttpUtils {
    private static final OkHttpUtils INSTANCE = new OkHttpUtils();

    private OkHttpUtils() {
    }

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** Cancels the queued and running calls whose request tag equals {@code tag}. */
    public void cancelTag(Object tag) {
        RequestCall.cancelTag(tag);
    }
}
