/*
 * Builds each request from the shared client plus this instance's authorization and body, and
 * reports exactly one HttpResult per call. Set the token and body before get or post, since both
 * are read while the request is built.
 */
package games.h365.sdk;

import android.net.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one request with okhttp and answers the callback on okhttp's thread. A failed request or
 * an answer outside 2xx sets exception; data holds whatever body came back.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for every instance, so connection pooling and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String authorization;
    /**
     * Starts empty, so a post without setBody sends a zero-length JSON body.
     */
    private String body = "";

    public void setAuthorization(String token) {
        this.authorization = token;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void get(Uri uri, HttpCallback callback) {
        send(newRequest(uri).get().build(), callback);
    }

    public void post(Uri uri, HttpCallback callback) {
        send(newRequest(uri).post(RequestBody.create(JSON, body)).build(), callback);
    }

    private Request.Builder newRequest(Uri uri) {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        // A null token adds no header; an empty string still sends "Bearer " with nothing after
        // it.
        if (authorization != null) {
            builder.header("Authorization", "Bearer " + authorization);
        }
        return builder;
    }

    private void send(Request request, HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpResult result = new HttpResult();
                // valueOf turns a null message into the text "null", so a failure never leaves
                // exception empty.
                result.exception = String.valueOf(e.getMessage());
                answer(callback, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpResult result = new HttpResult();
                result.statusCode = response.code();
                try {
                    // The body is read even for error codes, so data keeps the server's error
                    // text.
                    result.data = response.body().string();
                } catch (IOException e) {
                    result.exception = String.valueOf(e.getMessage());
                }
                // This replaces any read error; for example, 404 Not Found gives exception "HTTP
                // 404 Not Found" with statusCode 404.
                if (!response.isSuccessful()) {
                    result.exception = "HTTP " + response.code() + " " + response.message();
                }
                answer(callback, result);
            }
        });
    }

    /**
     * With a null callback the request still goes out, and its result is dropped.
     */
    private static void answer(HttpCallback callback, HttpResult result) {
        if (callback != null) {
            callback.onCallback(result);
        }
    }
}
