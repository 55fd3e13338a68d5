/*
 * Parses a JSON reply into a code plus optional data and message strings. Code 0 is SUCCESS, 1 is
 * FAILURE, and any other value, for example -1 or 2, is EXCEPTION.
 */
package games.h365.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
    public enum LoginCode {
        SUCCESS,
        FAILURE,
        EXCEPTION;
    }

    private LoginCode code;
    private String data;
    private String message;

    public LoginResponse(LoginCode code, String data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    /**
     * Invalid JSON or a missing or non-numeric code throws JSONException, while missing data or
     * message fields only yield null.
     */
    public static LoginResponse parse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        LoginCode code;
        int codeNumber = jsonResponse.getInt("code");
        switch (codeNumber) {
            case 0:
                code = LoginCode.SUCCESS;
                break;
            case 1:
                code = LoginCode.FAILURE;
                break;
            default:
                code = LoginCode.EXCEPTION;
                break;
        }

        String data = parseData(jsonResponse);
        String message = parseMessage(jsonResponse);

        return new LoginResponse(code, data, message);
    }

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

    public LoginCode getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
