// Stand-in for okhttputils' built request: runs it on the shared okhttp3 client and hands the
// result to the Callback on the Android main thread. A non-2xx status is an error; a cancelled
// call reports nothing.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                fail(call, e);
            }

            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    final T result = callback.parseNetworkResponse(response, 0);
                    post(call, () -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    fail(call, e);
                } finally {
                    response.close();
                }
            }

            private void fail(Call call, Exception e) {
                post(call, () -> callback.onError(call, e, 0));
            }
        });
    }

    private static void post(Call call, Runnable r) {
        // A cancelled call reaches neither onResponse nor onError in this stub, while okhttputils
        // itself sends onError with an IOException when it finds the call cancelled as the
        // response arrives.
        if (!call.isCanceled()) new Handler(Looper.getMainLooper()).post(r);
    }
}
