// Stand-in for the okhttputils library (com.zhy.http.okhttp, not served on Maven Central):
// a small replacement that hands every request on to the real okhttp3 3.14.9.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** A GET: the params are appended to the url as a query string. */
public class GetBuilder {
    private String url;
    private Map<String, String> params;
    private Object tag;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public GetBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public GetBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCall build() {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        HttpUrl.Builder full = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                full.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request request = new Request.Builder().url(full.build()).tag(tag).get().build();
        return new RequestCall(request);
    }
}
