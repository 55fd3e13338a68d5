/*
 * Parses a JSON reply that has a numeric code and optional data and message strings into an
 * immutable value. Code 0 maps to SUCCESS, and -1 to -4 map to the four specific errors in order.
 * Any other number, such as 5 or -9, maps to EXCEPTION.
 */
package games.h365.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse {
    public enum AuthenticationCode {
        SUCCESS,
        MERCHANT_ID_ERROR,
        SERVICE_ID_ERROR,
        UUID_ERROR,
        SESSION_ERROR,

        EXCEPTION;
    }

    private AuthenticationCode code;
    private String data;
    private String message;

    public AuthenticationResponse(AuthenticationCode code, String data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    /**
     * Invalid JSON or a missing or non-numeric code throws JSONException, while missing data or
     * message fields only become null.
     */
    public static AuthenticationResponse parse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        int codeNumber = jsonResponse.getInt("code");
        AuthenticationCode code;

        switch (codeNumber) {
            case 0:
                code = AuthenticationCode.SUCCESS;
                break;
            case -1:
                code = AuthenticationCode.MERCHANT_ID_ERROR;
                break;
            case -2:
                code = AuthenticationCode.SERVICE_ID_ERROR;
                break;
            case -3:
                code = AuthenticationCode.UUID_ERROR;
                break;
            case -4:
                code = AuthenticationCode.SESSION_ERROR;
                break;
            default:
                code = AuthenticationCode.EXCEPTION;
                break;
        }

        String data = parseData(jsonResponse);
        String message = parseMessage(jsonResponse);

        return new AuthenticationResponse(code, data, message);
    }

    /**
     * org.json's getString also returns a non-string value, such as a number, as its text.
     */
    private static String parseData(JSONObject response) {
        try {
            return response.getString("data");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String parseMessage(JSONObject response) {
        try {
            return response.getString("message");
        } catch (JSONException e) {
            return null;
        }
    }

    public AuthenticationCode getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
