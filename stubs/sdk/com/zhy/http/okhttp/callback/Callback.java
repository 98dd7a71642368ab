// Stand-in for the okhttputils library (com.zhy.http.okhttp, not served on Maven Central):
// a small replacement that hands every request on to the real okhttp3 3.14.9.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What a request reports. parseNetworkResponse and validateReponse run on okhttp's worker thread;
 * onBefore runs on the caller's thread; everything else runs on the main thread.
 */
public abstract class Callback<T> {
    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    public void inProgress(float progress, long total, int id) {
    }

    /** The name's spelling is the library's. False (by default: a non-2xx code) makes it an error. */
    public boolean validateReponse(Response response, int id) {
        return response.isSuccessful();
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
