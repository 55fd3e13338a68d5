/*
 * Builds a request URI from a base URL, an endpoint path and query pairs, then sends it through
 * HttpClient as GET or POST. The token becomes the authorization and the body is attached only
 * when non-empty. The callback passes straight through to HttpClient.
 */
package games.h365.sdk.api;

import android.net.Uri;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class ApiUtility {

    public static void send(String baseUrl, String endPoint, HashMap<String, String> queries, String serviceToken, String body, ApiMethod method, HttpCallback callback) {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();

        if (endPoint != null && !endPoint.isEmpty()) {
            // appendEncodedPath keeps slashes, so "user/login" adds two segments to the base path
            // without re-encoding.
            uriBuilder.appendEncodedPath(endPoint);
        }

        if (queries != null) {
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                // appendQueryParameter percent-encodes keys and values. HashMap iteration makes
                // parameter order unspecified.
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Uri uri = uriBuilder.build();
        HttpClient httpClient = new HttpClient();
        if (serviceToken != null && !serviceToken.isEmpty()) {
            httpClient.setAuthorization(serviceToken);
        }
        if (body != null && !body.isEmpty()) {
            httpClient.setBody(body);
        }

        if (method == ApiMethod.GET) {
            httpClient.get(uri, callback);
        } else if (method == ApiMethod.POST) {
            httpClient.post(uri, callback);
        } else {
            // Any method other than GET or POST throws before a request is made.
            throw new IllegalArgumentException("The method of http request is wrong: " + method);
        }
    }

}
