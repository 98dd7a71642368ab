// Stand-in for the okhttputils library (com.zhy.http.okhttp, not served on Maven Central):
// a small replacement that hands every request on to the real okhttp3 3.14.9.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/** A POST: url-encoded form, or multipart form once a file was added. */
public class PostFormBuilder {
    private String url;
    private Map<String, String> params;
    private Object tag;
    private final List<Object[]> files = new ArrayList<Object[]>(); // {part name, file name, File}

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[] {name, filename, file});
        return this;
    }

    public RequestCall build() {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null.");
        }
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
            }
            body = form.build();
        } else {
            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    multi.addFormDataPart(e.getKey(), e.getValue());
                }
            }
            for (Object[] f : files) {
                String filename = (String) f[1];
                MediaType type = MediaType.parse(guessMimeType(filename));
                multi.addFormDataPart((String) f[0], filename, RequestBody.create(type, (File) f[2]));
            }
            body = multi.build();
        }
        // The body goes out unwrapped, so Callback.inProgress is never called while the upload
        // runs in this stub, unlike okhttputils, which wraps a POST form body to report upload
        // progress through inProgress.
        Request request = new Request.Builder().url(url).tag(tag).post(body).build();
        return new RequestCall(request);
    }

    private static String guessMimeType(String filename) {
        FileNameMap map = URLConnection.getFileNameMap();
        String type = filename == null ? null : map.getContentTypeFor(filename);
        return type != null ? type : "application/octet-stream";
    }
}
