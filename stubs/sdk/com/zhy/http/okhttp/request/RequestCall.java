// Stand-in for the okhttputils library (com.zhy.http.okhttp, not served on Maven Central):
// a small replacement that hands every request on to the real okhttp3 3.14.9.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One built request. execute(cb): onBefore on the caller's thread, the call runs on okhttp's
 * worker thread (validation and parsing there too), then onResponse or onError, then onAfter,
 * posted to the main thread. The id handed to the callback is always 0.
 */
public class RequestCall {
    private static OkHttpClient client; // the one shared client, default settings

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public void execute(Callback<?> callback) {
        run(callback);
    }

    private <T> void run(final Callback<T> cb) {
        final Call call = client().newCall(request);
        final Handler main = new Handler(Looper.getMainLooper());
        cb.onBefore(request, 0);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                postError(main, cb, c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (c.isCanceled()) {
                        postError(main, cb, c, new IOException("Canceled!"));
                        return;
                    }
                    if (!cb.validateReponse(response, 0)) {
                        postError(main, cb, c, new IOException(
                                "request failed , reponse's code is : " + response.code()));
                        return;
                    }
                    final T result = cb.parseNetworkResponse(response, 0);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResponse(result, 0);
                            cb.onAfter(0);
                        }
                    });
                } catch (Exception e) {
                    postError(main, cb, c, e);
                } finally {
                    ResponseBody body = response.body();
                    if (body != null) {
                        body.close();
                    }
                }
            }
        });
    }

    private static void postError(Handler main, final Callback<?> cb, final Call call, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onError(call, e, 0);
                cb.onAfter(0);
            }
        });
    }

    /** Used by OkHttpUtils.cancelTag: cancels queued and running calls of the shared client with this tag. */
    public static void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        Dispatcher dispatcher = client().dispatcher();
        for (Call call : dispatcher.queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : dispatcher.runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
