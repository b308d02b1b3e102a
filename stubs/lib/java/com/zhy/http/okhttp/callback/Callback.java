// Stand-in for okhttputils' callback base: turns a response into T off the main thread; the
// results are delivered on the main thread by RequestCall.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onResponse(T response, int id);

    public abstract void onError(Call call, Exception e, int id);

    public void inProgress(float progress, long total, int id) {
    }
}
