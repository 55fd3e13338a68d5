/*
 * Outcome of one HTTP call; statusCode 0 means no response arrived.
 */
package games.h365.sdk;

public class HttpResult {
    public int statusCode = 0;
    public String data = "";
    public String exception = "";
}
