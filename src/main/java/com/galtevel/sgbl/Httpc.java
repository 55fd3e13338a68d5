/*
 * GET helper that runs requests on OkHttp's background threads and always gives exactly one Res to
 * the caller's Back on the activity's UI thread. Network failures, statuses other than 200 and
 * body read errors all come back as err with a null body, and only a 200 with a readable body
 * fills in body and headers.
 */
package com.galtevel.sgbl;

import android.app.Activity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Httpc {
    public static void get(Activity ctx, String url, Back back) {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(url).get().build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onGetRes(ctx, back, new Res(e.getMessage(), null, null));
            }
            @Override
            public void onResponse(Call call, Response response) {
                String err = null;
                String body = null;
                Headers headers = null;
                // Only exactly 200 succeeds; any other status, including other 2xx codes, becomes
                // an error carrying the status message.
                if (response.code() != 200) {
                    err = response.message();
                    // The body is never read on this path, so the response is closed here to
                    // release it.
                    response.close();
                } else {
                    try {
                        // string() reads the whole body and closes it.
                        body = response.body().string();
                        headers = response.headers();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        err = e.getMessage();
                    }
                }
                onGetRes(ctx, back, new Res(err, headers, body));
            }
        });
    }

    /**
     * Posted to the UI thread so a Back callback can update views directly.
     */
    private static void onGetRes(Activity activity, Back back, Res r) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                back.onRes(r);
            }
        });
    }

    /**
     * err is null only on success, and body and headers are set only then.
     */
    public static class Res {
        public String err;
        public Headers headers;
        public String body;

        Res(String err, Headers headers, String body) {
            this.err = err;
            this.headers = headers;
            this.body = body;
        }

    }

    public interface Back {
        void onRes(Res r);
    }
}
