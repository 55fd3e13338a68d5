/*
 * Wraps the static Singular SDK. The constructor initialises Singular once with the given key and
 * secret, turning on OAID collection and logging, and each method forwards one user ID or one
 * event. Failures are logged and swallowed rather than thrown. The plain event methods catch any
 * Exception, while the JSON-argument methods catch only JSONException. The event methods rely on
 * Singular.init having already run in the constructor.
 */
package games.h365.sdk.dataanalyst;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularManager {
    private static final String TAG = "SingularManager";
    private Context context;
    private SingularCustomConfig singularCustomConfig;

    public SingularCustomConfig getSingularCustomConfig() {
        return singularCustomConfig;
    }

    public SingularManager(String apiKey, String secret, Context context) {
        this.context = context;
        String appId = context.getPackageName();
        // The version name is used only in the log line below; on failure it stays "".
        String appVersionName = "";
        try {
            appVersionName = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            SingularConfig config = new SingularConfig(apiKey, secret)
                    .withOAIDCollection()
                    .withLoggingEnabled();

            // An init failure is logged and not rethrown, so the constructor still returns
            // normally.
            Singular.init(context, config);
            Log.i(TAG, "Singular Config :"
                    + "\napiKey : " + config.apiKey
                    + "\nappId : " + appId
                    + "\nappVersionName : " + appVersionName);
        } catch (Exception e) {
            Log.e(TAG, "Exception in init Singular : " + e.getMessage());
        }
    }

    /**
     * Sets the same serial as both the user-level and the device-level custom user ID.
     */
    public void setCustomerUserId(String sn) {
        try {
            Singular.setCustomUserId(sn);
            Singular.setDeviceCustomUserId(sn);
            Log.i(TAG, "SetCustomUserId : " + sn);
        } catch (Exception e) {
            Log.e(TAG, "Exception in setCustomerUserId : " + e.getMessage());
        }

    }

    public void completedRegistrationEvent(String platformName) {
        try{
            // Sends "Registration" with a single attribute, registration_method, set to the
            // platform name.
            Singular.event("Registration", "registration_method", platformName);
            Log.i(TAG, "Registration");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send completedRegistrationEvent : " + e.getMessage());
        }
    }

    public void loginEvent() {
        try{
            Singular.event("Login");
            Log.i(TAG, "Login");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send loginEvent : " + e.getMessage());
        }
    }

    /**
     * The attribute keys here (level, score, step_id, tutorial_id, product_id) differ from those
     * DataAnalystManager sends to its custom endpoint (stepId, tutorialId, itemId), so the two
     * sinks label the same data differently.
     */
    public void levelAchievedEvent(int level, int score) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("level", level);
            additionalArgs.put("score", score);
            Singular.eventJSON("Level_Achieved", additionalArgs);
            Log.i(TAG, "Level Achieved - " + additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in level achieved : " + e.getMessage());
        }
    }
    /**
     * The success flag is stored as a JSON boolean under "success".
     */
    public void stepCompletionEvent(String id, String content, boolean success) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("step_id", id);
            additionalArgs.put("step_content", content);
            additionalArgs.put("success", success);
            Singular.eventJSON("Step_Completion", additionalArgs);
            Log.i(TAG, "Step Completion - " + additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in step completion : " + e.getMessage());
        }
    }
    public void tutorialCompletionEvent(String id, String content) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("tutorial_id", id);
            additionalArgs.put("tutorial_content", content);
            Singular.eventJSON("Tutorial_Completion", additionalArgs);
            Log.i(TAG, "Tutorial Completion - " + additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in tutorial completion : " + e.getMessage());
        }

    }
    /**
     * Price, currency and quantity are passed only as attributes of a named "Initiated_Checkout"
     * event.
     */
    public void initiatedCheckoutEvent(String productId, String product, double price, String currency, int quantity) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("product_id", productId);
            additionalArgs.put("product", product);
            additionalArgs.put("quantity", quantity);
            additionalArgs.put("price", price);
            additionalArgs.put("currency", currency);
            Singular.eventJSON("Initiated_Checkout", additionalArgs);
            Log.i(TAG, "Initiated Checkout - " + additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception in initiated checkout : " + e.getMessage());
        }
    }

    /**
     * 看廣告事件
     */
    public void showAdsEvent (){
        try {
            // Sends the bare "Show_Ads" event with no attributes.
            Singular.event("Show_Ads");
            Log.i(TAG, "Show Ads");
        } catch (Exception e) {
            Log.e(TAG, "Exception in send showAdsEvent : " + e.getMessage());
        }
    }

}
