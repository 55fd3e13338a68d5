/*
 * Holds one game's platform session: the constructor starts the config download and the domain
 * search, and every public call goes through whenReady until the domain callback delivers a
 * PlatformEnvironment. The queue and the readiness check are only touched on the UI thread, so no
 * locking is needed and calls run in arrival order.
 */
package games.h365.sdk;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.auth.AuthProvider;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.payment.PaymentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry. It downloads the SDK config, waits for a working platform domain, then makes the
 * analytics and auth parts; calls made before that wait and run once the domain is ready.
 */
public class H365SDK {
    private static final String TAG = "H365SDK";
    public static final String PLATFORM_NAME = "H365";

    private Activity activity;
    private PlatformConfig config;
    private PlatformSDKConfig sdkConfig;
    private PlatformDomain platformDomain;
    private PlatformEnvironment environment;
    private DataAnalystManager dataAnalystManager;
    private AuthProvider authProvider;
    /**
     * Calls waiting for the environment, kept in arrival order; read and written only inside
     * UI-thread tasks.
     */
    private final List<Runnable> pendingCalls = new ArrayList<>();

    public H365SDK(Activity activity, String vendorId, String gameId, String environment) {
        this.activity = activity;
        this.config = new PlatformConfig(PLATFORM_NAME, vendorId, gameId, activity.getPackageName(), false);
        this.sdkConfig = new PlatformSDKConfig(config, environment, activity, activity.getApplicationContext());
        // The domain result may arrive on another thread, so it is moved to the UI thread before
        // any field changes.
        this.platformDomain = new PlatformDomain(config, environment, activity, activity.getApplicationContext(),
                domainEnv -> activity.runOnUiThread(() -> onDomainReady(domainEnv)));
        // The availability answer is only logged; environment is set only by the PlatformDomain
        // callback above.
        sdkConfig.UpdateSDKConfig(configJson -> platformDomain.CheckSavedDomainAvailable(
                available -> Log.i(TAG, "saved domain available : " + available)));
    }

    /**
     * The whole method runs as one UI-thread task, so no whenReady call can see environment set
     * before authProvider exists. The service id is the key for all three analytics switches. A
     * second call would replace both managers and find the queue already empty.
     */
    private void onDomainReady(PlatformEnvironment domainEnv) {
        environment = domainEnv;
        dataAnalystManager = new DataAnalystManager(activity, activity.getApplicationContext(), config, environment);
        String gameKey = config.getServiceId();
        dataAnalystManager.setSingularOn(sdkConfig.isSingularOn(gameKey));
        dataAnalystManager.setMatomoOn(sdkConfig.isMatomoOn(gameKey));
        dataAnalystManager.setCustomEventRecordOn(sdkConfig.isCustomEventRecordOn(gameKey));
        authProvider = new AuthProvider(activity, dataAnalystManager, config);
        // runOnUiThread runs at once when already on the UI thread, so a queued call that calls
        // whenReady again sees environment set and runs directly rather than growing the list
        // mid-loop.
        for (Runnable call : pendingCalls) {
            call.run();
        }
        pendingCalls.clear();
    }

    /**
     * From the UI thread this decides synchronously; from any other thread the check is posted.
     */
    private void whenReady(Runnable call) {
        activity.runOnUiThread(() -> {
            if (environment != null) {
                call.run();
            } else {
                pendingCalls.add(call);
            }
        });
    }

    public void login(LoginCallback callback) {
        whenReady(() -> {
            Locale locale = Locale.getDefault();
            // The language and country of the device's default locale are passed separately, and
            // sdkConfig picks the code sent to login.
            String languageCode = sdkConfig.getSupportLanguageCode(locale.getLanguage(), locale.getCountry());
            authProvider.login(this, environment.getLoginDomain(), languageCode, activity, new LoginCallback() {
                @Override
                public void onSuccess(String token, boolean isNewUser) {
                    // The token is set before the game's callback runs, so anything that callback
                    // triggers already finds it.
                    dataAnalystManager.setServiceToken(token);
                    // Validation is started against the API domain, and the game is told of
                    // success without waiting for it.
                    authProvider.validate(environment.getApiDomain(), token, result -> { });
                    callback.onSuccess(token, isNewUser);
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        });
    }

    public void logout(LogoutCallback callback) {
        whenReady(() -> authProvider.logout(environment.getApiDomain(), callback));
    }

    public void pay(PaymentData paymentData, String token, HttpCallback callback) {
        whenReady(() -> {
            try {
                // PaymentData has no getters, so Gson's field serialisation becomes the request
                // body; it passes through a string to become a JSONObject.
                JSONObject params = new JSONObject(new Gson().toJson(paymentData));
                PlatformAPI.createPayment(environment.getApiDomain(), token, params, callback);
            } catch (JSONException e) {
                // The parse failure uses the same callback, with statusCode 0 and empty data left
                // at their defaults, and it is answered on the UI thread.
                HttpResult errorResult = new HttpResult();
                errorResult.exception = e.getMessage();
                callback.onCallback(errorResult);
            }
        });
    }

    public void openPaymentURL(String url, String paymentId) {
        // The token is read when the queued call runs, not when openPaymentURL was called.
        whenReady(() -> PaymentActivity.openPaymentURL(activity, Uri.parse(url), paymentId, authProvider.getToken(activity)));
    }

    /**
     * Null until the domain is ready, because the manager is created only in onDomainReady.
     */
    public DataAnalystManager getDataAnalystManager() {
        return dataAnalystManager;
    }
}
