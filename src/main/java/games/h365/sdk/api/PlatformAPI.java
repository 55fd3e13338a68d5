/*
 * Thin wrappers that map each platform call to an endpoint path, an HTTP method and an optional
 * token and JSON body, and send them through ApiUtility.send. POST calls serialize params with
 * toString, so params must not be null. GET calls send no body.
 */
package games.h365.sdk.api;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAPI {

    public static void login(String baseUrl, JSONObject params, HttpCallback callback) {
        String endPoint = "user/login", serviceToken = null;
        // Login is the only POST here sent without a service token.
        ApiUtility.send(baseUrl, endPoint, null, serviceToken, params.toString(), ApiMethod.POST, callback);
    }

    public static void authentication(String baseUrl, JSONObject params, String serviceToken, HttpCallback callback) {
        String endPoint = "user/authentication";
        ApiUtility.send(baseUrl, endPoint, null, serviceToken, params.toString(), ApiMethod.POST, callback);
    }

    public static void logout(String baseUrl, JSONObject params, String serviceToken, HttpCallback callback) {
        String endPoint = "user/logout";
        ApiUtility.send(baseUrl, endPoint, null, serviceToken, params.toString(), ApiMethod.POST, callback);
    }

    public static void getUser(String baseUrl, String serviceToken, HttpCallback callback) {
        String endPoint = "user";
        ApiUtility.send(baseUrl, endPoint, null, serviceToken, null, ApiMethod.GET, callback);
    }

    public static void getUserInfo(String baseUrl, String serviceToken, JSONObject jUserIds, HttpCallback callback) {
        String endPoint = "user/get-user-info";

        // Flattens each top-level key of jUserIds into a query parameter. For example,
        // {"ids":"1,2"} becomes ?ids=1%2C2.
        try {
            HashMap<String, String> queries = new HashMap<>();
            Iterator<String> keys = jUserIds.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jUserIds.getString(key);
                queries.put(key, value);
            }

            ApiUtility.send(baseUrl, endPoint, queries, serviceToken, null, ApiMethod.GET, callback);

        } catch (JSONException e) {
            // A JSONException is reported through the callback as an HttpResult with only
            // exception set, rather than thrown, so the callback must not be null here.
            HttpResult errorResult = new HttpResult();
            errorResult.exception = e.getMessage();
            callback.onCallback(errorResult);
        }
    }

    public static void createPayment(String baseUrl, String serviceToken, JSONObject params, HttpCallback callback) {
        String endpoint = "payment";
        ApiUtility.send(baseUrl, endpoint, null, serviceToken, params.toString(), ApiMethod.POST, callback);
    }

    public static void getUserNotification(String baseUrl, String accessToken, HttpCallback callback) {
        String endpoint = "notification/unread/count";
        ApiUtility.send(baseUrl, endpoint, null, accessToken, null, ApiMethod.GET, callback);
    }

    public static void eventRecord(String baseUrl, String accessToken, JSONObject params) {
        String endpoint = "cps/track";

        // No callback is given, so the caller never sees the result of this request.
        ApiUtility.send(baseUrl, endpoint, null, accessToken, params.toString(), ApiMethod.POST, null);
    }

}
