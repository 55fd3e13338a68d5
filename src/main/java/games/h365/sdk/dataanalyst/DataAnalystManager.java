/*
 * Sends game analytics events to up to three sinks: the Singular SDK through SingularManager, a
 * Matomo tracker, and an HTTP event-record endpoint called through PlatformAPI.eventRecord. The
 * constructor finds the endpoint domain, builds the app and advertising-ID metadata, and creates
 * the SingularManager. The Matomo tracker is built lazily by getTracker. Each public event method
 * checks the on/off flag of each sink it uses and then funnels into CustomEventRecord, which adds
 * the shared state: userSn, serviceToken and the metadata. setCustomerUserId must run before
 * gameStartEvent, because gameStartEvent does nothing until a user serial exists.
 */
package games.h365.sdk.dataanalyst;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.HttpResult;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.PlatformEnvironment;
import games.h365.sdk.R;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.Singular.SingularCustomConfig;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

/**
 * 數據分析管理
 * 1. singular.net
 * 2. matomo
 */
public class DataAnalystManager {
    private static final String TAG = "DataAnalystManager";
    private Context context;
    private Activity activity;
    private Tracker tracker;
    private SingularManager singularManager;
    private Gson gson = new Gson();
    private String os = "Android";
    private PlatformConfig config;
    /**
     * Starts empty and is replaced only by a non-empty value in setCustomerUserId, so events sent
     * before that carry an empty user serial in their GameTrackingData.
     */
    private String userSn = "";
    private DataAnalystConfigData dataAnalystConfigData;
    /**
     * Sent with every custom event record, and stays empty until setServiceToken is called.
     */
    private String serviceToken = "";

    // singular, matomo, 自建 open web 開關
    private boolean isSingularOn = true;
    /**
     * The three flags are read on each event call, so changing one affects only later events;
     * Singular is still initialised in the constructor whatever isSingularOn becomes.
     */
    private boolean isMatomoOn = true;
    private boolean isCustomEventRecordOn = true;

    /**
     * Limits gameStartEvent to one send for each manager instance.
     */
    boolean isGameStarted = false;
    /**
     * Ends up null when the manifest has no meta-data bundle; CustomEventRecord treats null and
     * empty alike and skips sending.
     */
    String eventRecordDomainURL = "";

    public DataAnalystManager(Activity activity, Context context, PlatformConfig config, PlatformEnvironment environment) {
        this.activity = activity;
        this.context = context;
        this.config = config;

        Log.i(TAG, "DataAnalystManager Config:"
                + "\nplatformName: " + config.getPlatformName()
                + "\nmerchantId: " + config.getMerchantId()
                + "\nserviceId: " + config.getServiceId()
                + "\nchannel: " + config.getChannel()
                + "\nisHideLogo: " + config.getIsHideLogo());

        Log.i(TAG, "DataAnalystManager Environment:"
                + "\nisSandbox: " + environment.isSandbox()
                + "\nf2eDomain: " + environment.getF2EDomain()
                + "\napiDomain: " + environment.getApiDomain()
                + "\nloginDomain: " + environment.getLoginDomain());

        // Sandbox posts events to the API domain, while production reads the
        // EVENT_RECORD_DOMAIN_URL meta-data entry, which yields null when that key is absent.
        if(environment.isSandbox()){
            eventRecordDomainURL = environment.getApiDomain();
        } else {
            // 產品 Domain 從 AndroidManifest.xml 取得
            try {
                ApplicationInfo ai = this.activity.getPackageManager()
                        .getApplicationInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
                eventRecordDomainURL = ai.metaData == null ? null : ai.metaData.getString("EVENT_RECORD_DOMAIN_URL");
            } catch (PackageManager.NameNotFoundException e) {
                // The URL keeps its empty default here, which turns off custom records only;
                // Singular and Matomo still work.
                Log.i(TAG, "manifest's event record url is null");
                // 不影響其它事件發送
            }
        }

        // ===== 獲取提供廣告的設定 =====
        String appId = this.context.getPackageName();
        String appVersionName = "";
        try {
            appVersionName = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure appVersionName stays "" and is sent that way in the metadata.
            e.printStackTrace();
        }
        // The first argument is empty; the advertising ID is filled in just below.
        dataAnalystConfigData = new DataAnalystConfigData("", appId, appVersionName);

        // Singular Compliant ADS
        String ssaId = SystemInfo.getSSAID(activity);
        String gaid = SystemInfo.getGAID();
        String appSetId = SystemInfo.getAppSetId();
        SingularCustomConfig singularCustomConfig = new SingularCustomConfig(ssaId, gaid, appSetId);
        // The three device IDs are stored as a JSON string, so the metaData field later carries
        // JSON nested inside a JSON string.
        dataAnalystConfigData.setAdvertisingId(gson.toJson(singularCustomConfig));
        Log.i(TAG, "advertisingId : " + "\nappId : " + appId + "\nappVersionName : " + appVersionName);


        // ===== 檢查是否有傳入任何參數，否則拋出例外 =====
        Log.i(TAG,"PlatformConfig \u5185\u5bb9\u68c0\u67e5:"
                + "\nplatformName: [" + config.getPlatformName() + "]"
                + "\nmerchantId: [" + config.getMerchantId() + "]"
                + "\nserviceId: [" +  config.getServiceId() + "]"
                + "\nchannel: [" + config.getChannel() + "]"
                + "\nisHideLogo: [" + config.getIsHideLogo() + "]"
        );
        // Throws only when all four fields are empty; for example, an empty platformName with
        // channel "web" still passes. The exception comes after the event domain is resolved but
        // before Singular is initialised.
        if (config.getPlatformName().isEmpty()
                && config.getMerchantId().isEmpty()
                && config.getServiceId().isEmpty()
                && config.getChannel().isEmpty()) {
            throw new IllegalArgumentException("PlatformConfig \u6240\u6709\u5b57\u6bb5\u90fd\u4e3a\u7a7a");
        }

        // ===== Singular =====
        String apiKey = activity.getResources().getString(R.string.singularApiKey);
        String secret = activity.getResources().getString(R.string.singularSecret);
        // Creating the SingularManager initialises the Singular SDK at once.
        singularManager = new SingularManager(apiKey, secret, context);
    }

    public DataAnalystConfigData getDataAnalystConfigData() {
        return dataAnalystConfigData;
    }

    public SingularManager getSingularManager() {
        return this.singularManager;
    }

    /**
     * Synchronized so that concurrent callers share one tracker. The resources are re-read on
     * every call, but the tracker is built only the first time. When activity is null, no tracker
     * is built and the stored value, possibly null, is returned.
     */
    public synchronized Tracker getTracker() {
        if (activity != null) {
            String matomoApiUrl = activity.getResources().getString(R.string.matomoApiUrl);
            int matomoSiteId = activity.getResources().getInteger(R.integer.matomoSiteId);
            if (tracker == null) {
                tracker = TrackerBuilder.createDefault(matomoApiUrl, matomoSiteId)
                        .build(Matomo.getInstance(context));
            }
        }

        return tracker;
    }

    public void setServiceToken(String token) {
        this.serviceToken = token;
    }

    /**
     * A null or empty serial is ignored and the previous userSn is kept. Otherwise the serial goes
     * to each enabled sink and is also recorded as a "setUserId" custom event whose eventValue is
     * the serial.
     */
    public void setCustomerUserId(String sn) {
        if (sn == null || sn.isEmpty())
            return;

        userSn = sn;
        if (isSingularOn) singularManager.setCustomerUserId(userSn);
        if (isMatomoOn) getTracker().setUserId(userSn);
        CustomEventRecord("setUserId", userSn);
    }

    /**
     * Goes to Matomo and the custom endpoint only, never to Singular. The Matomo event name is the
     * JSON of GameTrackingData.
     */
    public void gameInstallEvent() {
        GameTrackingData gameTrackingData = new GameTrackingData(
                os,
                this.config.getServiceId(),
                this.config.getChannel(),
                userSn);
        if (isMatomoOn) {
            TrackHelper.track()
                    .event("ActivityTracking", "gameInstall")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        }
        CustomEventRecord("gameInstall", null);
    }

    /**
     * userSn is checked before the flag is set, so a call made before login does not use up the
     * single send.
     */
    public void gameStartEvent() {
        if (isGameStarted)
            return;
        if (userSn == null || userSn.isEmpty())
            return;

        GameTrackingData gameTrackingData = new GameTrackingData(
                os,
                this.config.getServiceId(),
                this.config.getChannel(),
                userSn);
        if (isMatomoOn) {
            TrackHelper.track()
                    .event("ActivityTracking", "gameStart")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        }
        CustomEventRecord("gameStart", null);
        isGameStarted = true;
    }

    /**
     * The only event sent to all three sinks. Singular receives the platform name as the
     * registration method.
     */
    public void completedRegistrationEvent() {
        GameTrackingData gameTrackingData = new GameTrackingData(
                os,
                this.config.getServiceId(),
                this.config.getChannel(),
                userSn);
        // Singular gets the platform name as registration_method.
        if (isSingularOn) singularManager.completedRegistrationEvent(this.config.getPlatformName());
        if (isMatomoOn) {
            TrackHelper.track()
                    .event("ActivityTracking", "gameRegister")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        }
        CustomEventRecord("gameRegister", null);
    }

    public void loginEvent() {
        GameTrackingData gameTrackingData = new GameTrackingData(
                os,
                this.config.getServiceId(),
                this.config.getChannel(),
                userSn);
        // Singular receives a bare "Login" event with no attributes.
        if (isSingularOn) singularManager.loginEvent();
        if (isMatomoOn) {
            TrackHelper.track()
                    .event("ActivityTracking", "gameLogin")
                    .name(gson.toJson(gameTrackingData))
                    .with(getTracker());
        }
        CustomEventRecord("gameLogin", null);
    }

    /**
     * This event and the three that follow reach only the custom endpoint, with their fields in
     * eventValue as a JSON string. For example, level 3 and score 120 give
     * {"level":3,"score":120}. The Singular and Matomo flags are not consulted.
     */
    public void levelAchievedEvent(int level, int score) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("level", level);
            additionalArgs.put("score", score);
            CustomEventRecord("levelAchievedEvent", additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void stepCompletionEvent(String id, String content, boolean success) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("stepId", id);
            additionalArgs.put("stepName", content);
            additionalArgs.put("isSuccess", success);
            CustomEventRecord("stepCompletionEvent", additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void tutorialCompletionEvent(String id, String content) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("tutorialId", id);
            additionalArgs.put("tutorialName", content);
            CustomEventRecord("tutorialCompletionEvent", additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * price is stored as a JSON number and quantity as an integer in the eventValue string.
     */
    public void initiatedCheckoutEvent(String productId, String product, double price, String currency, int quantity) {
        try {
            JSONObject additionalArgs = new JSONObject();
            additionalArgs.put("itemId", productId);
            additionalArgs.put("itemName", product);
            additionalArgs.put("price", price);
            additionalArgs.put("currency", currency);
            additionalArgs.put("quantity", quantity);
            CustomEventRecord("initiatedCheckoutEvent", additionalArgs.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Recorded with a null value, so the body has no eventValue key.
     */
    public void showAdsEvent() {
        CustomEventRecord("showAdsEvent", null);
    }

    // ===== setter =====
    public void setSingularOn(boolean isSingularOn) {
        // These setters take effect on the next event call and do not undo work already done.
        this.isSingularOn = isSingularOn;
        Log.d(TAG, "setSingularOn : " + this.isSingularOn);
    }
    public void setMatomoOn(boolean isMatomoOn) {
        this.isMatomoOn = isMatomoOn;
        Log.d(TAG, "setMatomoOn : " + this.isMatomoOn);
    }
    public void setCustomEventRecordOn(boolean isCustomEventRecordOn) {
        this.isCustomEventRecordOn = isCustomEventRecordOn;
        Log.d(TAG, "setCustomEventRecordOn : " + this.isCustomEventRecordOn);
    }

    /**
     * Skipped entirely when the flag is off or no domain is set. The body combines the event name
     * and value with a fresh GameTrackingData, the SDK version resource and the serialized
     * metadata.
     */
    private void CustomEventRecord(String name, String value) {
        if(isCustomEventRecordOn && eventRecordDomainURL != null && !eventRecordDomainURL.isEmpty()) {

            GameTrackingData gameTrackingData = new GameTrackingData(
                    os,
                    this.config.getServiceId(),
                    this.config.getChannel(),
                    userSn);

            try {
                JSONObject body = new JSONObject();
                body.put("eventName", name);
                // org.json removes a key that is put with a null value, so events recorded with
                // null carry no eventValue field.
                body.put("eventValue", value);
                body.put("eventData", gson.toJson(gameTrackingData));
                // Milliseconds since the epoch, taken when the record is built and not when the
                // event happened.
                body.put("timestamp", System.currentTimeMillis());
                body.put("sdkVersion", activity.getString(R.string.version));
                body.put("metaData", gson.toJson(dataAnalystConfigData));
                Log.i(TAG, body.toString());
                PlatformAPI.eventRecord(eventRecordDomainURL, serviceToken, body);
            } catch (JSONException e) {
                new HttpResult().exception = e.getMessage();
            }

        }
    }

    /**
     * Replaces the domain chosen in the constructor; setting null or empty turns custom records
     * off.
     */
    public void SetEventRecordDomainURL(String url) {
        eventRecordDomainURL = url;
    }

}
