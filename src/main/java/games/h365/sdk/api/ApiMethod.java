/*
 * HTTP verbs an API call may use: GET or POST only.
 */
package games.h365.sdk.api;

public enum ApiMethod {
    GET,
    POST
}
