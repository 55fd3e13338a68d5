/*
 * Works out the SDK's page URLs, contact email, language codes and per-feature on/off switches by
 * combining bundled string resources with a JSON config downloaded at runtime. The constructor
 * builds an ordered list of config URLs, with the manifest meta-data first and the resource array
 * after it, and reads every default and sandbox value. In production, UpdateSDKConfig tries the
 * URL cached in SharedPreferences and then the defaults through downloadLatestSDKConfig. It copies
 * fields from the first non-empty reply into the latest* fields, caches any config URL the reply
 * names, and then passes the raw JSON to the caller. The package-private getters read those
 * fields, falling back to resource defaults or, outside production, to sandbox values.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PlatformSDKConfig {

    /**
     * getClass().toString() yields "class games.h365.sdk.PlatformSDKConfig", which tags every log
     * line.
     */
    private String TAG = getClass().toString();

    /**
     * In the shown code this only supplies the platform name that prefixes the preference file
     * name and key; when it is null, "Platform" is used instead.
     */
    private PlatformConfig config;

    public static final String PRODUCTION_ENVIRONMENT = "production";
    public static final String SANDBOX_ENVIRONMENT = "sandbox";

    /**
     * Compared against the two constants: production enables the download and the latest* values,
     * and every getter that has a sandbox variant returns it for any other value.
     */
    private String environment;

    private Activity activity;

    /**
     * Used only for SharedPreferences; readSavedConfigUrl treats a null context as having no
     * cached URL.
     */
    private Context context;

    //sdk config
    private List<String> defaultConfigUrlList;

    /**
     * SharedPreferences file name, e.g. a platform name "Demo" gives "DemoSDKSettings", and no
     * config gives "PlatformSDKSettings".
     */
    private String SDK_SETTINGS() {
        return String.format("%sSDKSettings", (config != null) ? config.getPlatformName() : "Platform");
    }

    /**
     * Key inside that file holding the cached config URL, e.g. "DemoSDKSettings_config_url".
     */
    private String SAVED_CONFIG_URL() {
        return String.format("%sSDKSettings_config_url", (config != null) ? config.getPlatformName() : "Platform");
    }

    //region default urls from strings.xml

    private String defaultRedeemCodePageUrl;
    /**
     * Each page has a production default and a sandbox value; the matching getter returns the
     * sandbox one whenever the environment is not production, even after a download.
     */
    private String sandboxRedeemCodePageUrl;

    private String defaultTopUpPageUrl;
    private String sandboxTopUpPageUrl;

    private String defaultTransactionRecordPageUrl;
    private String sandboxTransactionRecordPageUrl;

    private String defaultNotificationPageUrl;
    private String sandboxNotificationPageUrl;

    private String defaultWebSiteUrl;
    private String sandboxWebSiteUrl;

    /**
     * These three defaults have no sandbox counterpart, and their getters ignore the environment.
     */
    private String defaultFaqPageUrl;
    private String defaultNoticePageUrl;
    private String defaultAdsPageUrl;

    private String defaultContactUsEmail;

    //endregion

    //region latest urls from sdkConfigUrls

    private String latestConfigUrl = "";
    /**
     * These fields start empty so the getters fall back to defaults until a download fills them; a
     * parse writes the resource default into a field when its JSON key is missing or empty.
     */
    private String latestRedeemCodePageUrl = "";
    private String latestTopUpPageUrl = "";
    private String latestTransactionRecordPageUrl = "";
    private String latestNotificationPageUrl = "";
    private String latestWebSiteUrl = "";
    private String latestAdsPageUrl = "";

    private String latestContactUsEmail = "";

    /**
     * Keyed by game key; each parse replaces the whole map with a new HashMap or a Gson result, so
     * the initial LinkedHashMap ordering does not survive a download.
     */
    private Map<String, String> latestFaqPageUrlMap = new LinkedHashMap<String, String>();

    private Map<String, String> latestNoticePageUrlMap = new  LinkedHashMap<String, String>();

    //endregion

    //region config settings

    private boolean appsflyerOn = true;
    //不啟用Appsflyer的APP清單
    private String[] appsflyerExcludeList;

    /**
     * Each feature flag starts true and is reset to true by every parse whose JSON lacks its key;
     * the matching exclude array switches it off for individual game keys only.
     */
    private boolean singularOn = true;
    //不啟用Singular的APP清單
    private String[] singularExcludeList;

    private boolean matomoOn = true;
    //不啟用Matomo的APP清單
    private String[] matomoExcludeList;

    private boolean customEventRecordOn = true;
    //不啟用CustomEvent Api的APP清單
    private String[] customEventRecordExcludeList;

    /**
     * True until the first parsed config; after that, a reply without an "adsOn" key sets it to
     * false, unlike the feature flags above, which default to true.
     */
    private boolean adsOn = true;

    //endregion

    private Map<String,String> languageMap = new LinkedHashMap<>();

    /**
     * Reads everything eagerly from the activity's resources and manifest, so the activity must be
     * non-null here; context is kept separately for preferences.
     */
    PlatformSDKConfig(PlatformConfig config, String environment, Activity activity, Context context) {
        this.config = config;
        this.environment = environment;
        this.activity = activity;

        this.context = context;

        //region sdk setting

        //預設config url清單(前面優先處理(Manifest))
        defaultConfigUrlList = new LinkedList<>();

        //先把sdk config url from Meta Data加入config url清單 預設排在第一
        String sdkConfigUrlFromManifest = getSDKConfigURLFromManifest();

        // An empty string means the meta-data was absent or unreadable; skipping it keeps every
        // list entry non-empty, and index 0 puts the manifest URL ahead of all resource URLs.
        if(!sdkConfigUrlFromManifest.isEmpty())
            defaultConfigUrlList.add(0, sdkConfigUrlFromManifest);

        //再把預設config url加入清單 排在sdk config url from Meta Data後面
        defaultConfigUrlList.addAll(Arrays.asList(this.activity.getResources().getStringArray(R.array.defaultSDKConfigUrls)));

        defaultRedeemCodePageUrl = this.activity.getResources().getString(R.string.defaultRedeemCodePageUrl);
        sandboxRedeemCodePageUrl = this.activity.getResources().getString(R.string.sandboxRedeemCodePageUrl);

        defaultTopUpPageUrl = this.activity.getResources().getString(R.string.defaultTopUpPageUrl);
        sandboxTopUpPageUrl = this.activity.getResources().getString(R.string.sandboxTopUpPageUrl);

        defaultTransactionRecordPageUrl = this.activity.getResources().getString(R.string.defaultTransactionRecordPageUrl);
        sandboxTransactionRecordPageUrl = this.activity.getResources().getString(R.string.sandboxTransactionRecordPageUrl);

        defaultNotificationPageUrl = this.activity.getResources().getString(R.string.defaultNotificationPageUrl);
        sandboxNotificationPageUrl = this.activity.getResources().getString(R.string.sandboxNotificationPageUrl);

        defaultWebSiteUrl = this.activity.getResources().getString(R.string.defaultWebSiteUrl);
        sandboxWebSiteUrl = this.activity.getResources().getString(R.string.sandboxWebSiteUrl);

        defaultFaqPageUrl = this.activity.getResources().getString(R.string.defaultFaqPageUrl);
        defaultNoticePageUrl = this.activity.getResources().getString(R.string.defaultNoticePageUrl);
        defaultAdsPageUrl = this.activity.getResources().getString(R.string.defaultAdsPageUrl);

        defaultContactUsEmail = this.activity.getResources().getString(R.string.defaultContactUsEmail);

        //endregion
    }

    /**
     * The caller's callback runs after all fields are updated, so getters called inside it already
     * see the new values; it receives null when every URL failed (fields unchanged) or at once in
     * sandbox, so callers must treat null as meaning the built-in values apply.
     */
    public void UpdateSDKConfig(final DownloadConfigCallback downloadConfigCallback) {

        Log.i(TAG , "environment : " + environment);

        if (environment.equals(PRODUCTION_ENVIRONMENT)){

            // An empty result here makes downloadLatestSDKConfig start from the head of the
            // default list.
            String cachedConfigUrl = readSavedConfigUrl();

            downloadLatestSDKConfig(cachedConfigUrl, new DownloadConfigCallback() {
                @Override
                public void onCallback(String configJson) {

                    // A null or empty reply skips parsing entirely, leaving all previously set
                    // values in place.
                    if (configJson != null && !configJson.isEmpty()) {
                        // Gson's JsonParser requires the reply to be a JSON object at its root for
                        // getAsJsonObject to succeed.
                        JsonObject jsonObject = new JsonParser().parse(configJson).getAsJsonObject();

                        adsOn = jsonObject.has("adsOn") ? jsonObject.get("adsOn").getAsBoolean() : false;

                        String configUrl = "";
                        if (jsonObject.has("configUrl")) {
                            configUrl = jsonObject.get("configUrl").getAsString();
                        }
                        latestConfigUrl = !configUrl.isEmpty() ? configUrl : (!defaultConfigUrlList.isEmpty() ? defaultConfigUrlList.get(0) : "");

                        // Only a URL named by the server is cached, so the next launch tries it
                        // before any default.
                        if (!configUrl.isEmpty())
                            setConfigUrlToPreference(latestConfigUrl);

                        String redeemCodePageUrl = "";
                        if (jsonObject.has("redeemCodePageUrl")) {
                            redeemCodePageUrl = jsonObject.get("redeemCodePageUrl").getAsString();
                        }
                        // An empty string in the JSON is treated the same as a missing key; the
                        // same pattern repeats for each URL and the email below.
                        latestRedeemCodePageUrl = redeemCodePageUrl.isEmpty() ? defaultRedeemCodePageUrl : redeemCodePageUrl;

                        String topUpPageUrl = "";
                        if (jsonObject.has("topUpPageUrl")) {
                            topUpPageUrl = jsonObject.get("topUpPageUrl").getAsString();
                        }
                        latestTopUpPageUrl = topUpPageUrl.isEmpty() ? defaultTopUpPageUrl : topUpPageUrl;

                        String transactionRecordPageUrl = "";
                        if (jsonObject.has("transactionRecordPageUrl")) {
                            transactionRecordPageUrl = jsonObject.get("transactionRecordPageUrl").getAsString();
                        }
                        latestTransactionRecordPageUrl = transactionRecordPageUrl.isEmpty() ? defaultTransactionRecordPageUrl : transactionRecordPageUrl;

                        String notificationPageUrl = "";
                        if (jsonObject.has("notificationPageUrl")) {
                            notificationPageUrl = jsonObject.get("notificationPageUrl").getAsString();
                        }
                        latestNotificationPageUrl = notificationPageUrl.isEmpty() ? defaultNotificationPageUrl : notificationPageUrl;

                        String webSiteUrl = "";
                        if (jsonObject.has("webSiteUrl")) {
                            webSiteUrl = jsonObject.get("webSiteUrl").getAsString();
                        }
                        latestWebSiteUrl = webSiteUrl.isEmpty() ? defaultWebSiteUrl : webSiteUrl;

                        String adsPageUrl = "";
                        if (jsonObject.has("adsPageUrl")) {
                            adsPageUrl = jsonObject.get("adsPageUrl").getAsString();
                        }
                        latestAdsPageUrl = adsPageUrl.isEmpty() ? defaultAdsPageUrl : adsPageUrl;

                        String contactUsEmail = "";
                        if (jsonObject.has("contactUsEmail")) {
                            contactUsEmail = jsonObject.get("contactUsEmail").getAsString();
                        }
                        latestContactUsEmail = contactUsEmail.isEmpty() ? defaultContactUsEmail : contactUsEmail;

                        Log.i(TAG, "adsOn : " + adsOn);
                        Log.i(TAG, latestConfigUrl);
                        Log.i(TAG, latestRedeemCodePageUrl);
                        Log.i(TAG, latestTopUpPageUrl);
                        Log.i(TAG, latestTransactionRecordPageUrl);
                        Log.i(TAG, latestNotificationPageUrl);
                        Log.i(TAG, latestWebSiteUrl);
                        Log.i(TAG, latestAdsPageUrl);
                        Log.i(TAG, latestContactUsEmail);

                        Gson gson = new Gson();

                        //languages
                        String languageJson = "";
                        if (jsonObject.has("languages")) {
                            languageJson = jsonObject.get("languages").toString();
                        }
                        // Cleared on every parse, so a reply without "languages" leaves an empty
                        // map and getSupportLanguageCode falls back to its built-in rules.
                        languageMap = new HashMap<>();
                        if (!languageJson.isEmpty()) {
                            // Gson maps the JSON object to a Map; the values are expected to be
                            // JSON strings, since callers receive them as String.
                            languageMap = gson.fromJson(languageJson, Map.class);

                            for (String languageMapKey : languageMap.keySet()) {
                                Log.i(TAG, "name : " + languageMapKey + " : " + languageMap.get(languageMapKey));
                            }
                        }

                        //faq page urls
                        String faqPageUrlsJson = "";
                        if (jsonObject.has("faqPageUrls")) {
                            faqPageUrlsJson = jsonObject.get("faqPageUrls").toString();
                        }
                        // Rebuilt on every parse, so a game key dropped from the server config
                        // falls back to defaultFaqPageUrl.
                        latestFaqPageUrlMap = new HashMap<>();
                        if (!faqPageUrlsJson.isEmpty()) {
                            latestFaqPageUrlMap = gson.fromJson(faqPageUrlsJson, Map.class);

                            for (String faqPageUrlMapKey : latestFaqPageUrlMap.keySet()) {
                                Log.i(TAG, "name : " + faqPageUrlMapKey + " : " + latestFaqPageUrlMap.get(faqPageUrlMapKey));
                            }
                        }

                        //notice page urls
                        String noticePageUrlsJson = "";
                        if (jsonObject.has("noticePageUrls")) {
                            noticePageUrlsJson = jsonObject.get("noticePageUrls").toString();
                        }
                        // Same replacement rule as the FAQ map: a missing key leaves an empty map
                        // and every game gets defaultNoticePageUrl.
                        latestNoticePageUrlMap = new HashMap<>();
                        if (!noticePageUrlsJson.isEmpty()) {
                            latestNoticePageUrlMap = gson.fromJson(noticePageUrlsJson, Map.class);

                            for (String noticePageUrlMapKey : latestNoticePageUrlMap.keySet()) {
                                Log.i(TAG, "name : " + noticePageUrlMapKey + " : " + latestNoticePageUrlMap.get(noticePageUrlMapKey));
                            }
                        }

                        //config settings
                        appsflyerOn = jsonObject.has("appsflyerOn") ? jsonObject.get("appsflyerOn").getAsBoolean() : true;
                        singularOn = jsonObject.has("singularOn") ? jsonObject.get("singularOn").getAsBoolean() : true;
                        matomoOn = jsonObject.has("matomoOn") ? jsonObject.get("matomoOn").getAsBoolean() : true;
                        customEventRecordOn = jsonObject.has("customEventRecordOn") ? jsonObject.get("customEventRecordOn").getAsBoolean() : true;

                        // Exclude arrays are replaced only when their key is present; if a later
                        // reply omits it, the array from an earlier parse, or null, stays. An
                        // empty JSON array yields an empty array, which excludes nothing.
                        if(jsonObject.has("appsflyerExcludeList")){
                            JsonArray array = jsonObject.getAsJsonArray("appsflyerExcludeList");
                            appsflyerExcludeList = new String[array.size()];
                            for (int i = 0; i < array.size(); i++) {
                                String appsflyerExcludeGameKey = array.get(i).getAsString();
                                appsflyerExcludeList[i] = appsflyerExcludeGameKey;
                            }
                        }

                        if(jsonObject.has("singularExcludeList")){
                            JsonArray array = jsonObject.getAsJsonArray("singularExcludeList");
                            singularExcludeList = new String[array.size()];
                            for (int i = 0; i < array.size(); i++) {
                                String singularExcludeGameKey = array.get(i).getAsString();
                                singularExcludeList[i] = singularExcludeGameKey;
                            }
                        }

                        if(jsonObject.has("matomoExcludeList")){
                            JsonArray array = jsonObject.getAsJsonArray("matomoExcludeList");
                            matomoExcludeList = new String[array.size()];
                            for (int i = 0; i < array.size(); i++) {
                                String matomoExcludeGameKey = array.get(i).getAsString();
                                matomoExcludeList[i] = matomoExcludeGameKey;
                            }
                        }

                        if(jsonObject.has("customEventRecordExcludeList")){
                            JsonArray array = jsonObject.getAsJsonArray("customEventRecordExcludeList");
                            customEventRecordExcludeList = new String[array.size()];
                            for (int i = 0; i < array.size(); i++) {
                                String customEventRecordExcludeGameKey = array.get(i).getAsString();
                                customEventRecordExcludeList[i] = customEventRecordExcludeGameKey;
                            }
                        }
                    }

                    // Reached for both parsed and empty replies, always after the fields above are
                    // set.
                    downloadConfigCallback.onCallback(configJson);
                }
            });
        }else if(environment.equals(SANDBOX_ENVIRONMENT)){
            // Sandbox never contacts the network; getters keep returning the sandbox resource
            // URLs.
            downloadConfigCallback.onCallback(null);
        }
    }

    /**
     * Tries the cached URL first and then each default URL in order. It calls back with the first
     * non-empty reply, or with null once every default has failed or none is left.
     */
    private void downloadLatestSDKConfig(String cachedConfigUrl, final DownloadConfigCallback downloadConfigCallback) {

        // An empty cached URL means the attempt comes from the default list, and this flag also
        // decides whether a failure removes the URL from that list.
        final boolean isDefaultConfigUrl = cachedConfigUrl.isEmpty();

        if (isDefaultConfigUrl && !defaultConfigUrlList.isEmpty())
            cachedConfigUrl = defaultConfigUrlList.get(0);

        final String configUrl = cachedConfigUrl;

        if (!configUrl.isEmpty()) {
            Log.i(TAG, (isDefaultConfigUrl ? "Check Default Config Url " : "Check Config Url ") + configUrl);

            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {

                    // Any of three conditions marks the URL dead: no result, an empty body, or a
                    // non-empty exception message.
                    if (result == null || result.data.isEmpty() || !result.exception.isEmpty()) {
                        Log.e(TAG, "Config Url " + configUrl + " 's Status : Dead");
                        if (result != null && !result.exception.isEmpty())
                            Log.e(TAG, result.exception);

                        // Trace with defaults [M, D1, D2]: M fails and is removed, then D1 is
                        // tried; D1 fails and is removed, then D2; D2 fails, the list is empty and
                        // the callback gets null. Removals last for this object's lifetime.
                        if (isDefaultConfigUrl) {
                            Log.i(TAG, "defaultConfigUrlList " + defaultConfigUrlList.size());
                            if (defaultConfigUrlList != null && defaultConfigUrlList.contains(configUrl))
                                defaultConfigUrlList.remove(configUrl);

                            if (!defaultConfigUrlList.isEmpty()) {
                                downloadLatestSDKConfig(defaultConfigUrlList.get(0), downloadConfigCallback);
                            } else {
                                Log.e(TAG, "All Default Config Urls Dead");
                                downloadConfigCallback.onCallback(null);
                            }
                        } else {
                            // A dead cached URL is not removed from preferences, so it is tried
                            // first again on the next call; passing "" moves on to the head of the
                            // default list.
                            downloadLatestSDKConfig("", downloadConfigCallback);
                        }
                    } else {
                        Log.i(TAG, "Config Url " + configUrl + " 's Status : Alive");

                        downloadConfigCallback.onCallback(result.data);
                    }
                }
            };

            // Plain GET with no body or headers; the retry recursion runs inside the callback, so
            // attempts are sequential and never overlap.
            ApiUtility.send(configUrl, "", null, null, null, ApiMethod.GET, httpCallback);
        } else {
            Log.e(TAG, "Config Url is empty");
            // Reached only when there is no cached URL and the default list is empty, e.g. after
            // all defaults were removed on an earlier call.
            downloadConfigCallback.onCallback(null);
        }
    }

    /**
     * Returns "" when the context is null or nothing is stored, which downloadLatestSDKConfig
     * reads as "start from defaults".
     */
    private String readSavedConfigUrl() {

        if(context != null){
            String savedConfigUrl = getConfigUrlFromPreference();

            if (!savedConfigUrl.isEmpty())
                return savedConfigUrl;
            else
                Log.i(TAG, "Cached config url is empty");

            return "";
        }

        return "";
    }

    //將config url儲存到preference上
    private void setConfigUrlToPreference(String configUrl) {
        Log.i(TAG, SDK_SETTINGS());
        Log.i(TAG, SAVED_CONFIG_URL());

        // commit() writes the preference synchronously on whatever thread delivers the download
        // callback.
        context.getSharedPreferences(SDK_SETTINGS(), Context.MODE_PRIVATE).edit().putString(SAVED_CONFIG_URL(), configUrl).commit();
        Log.i(TAG, configUrl + " Cached");
    }

    private String getConfigUrlFromPreference() {

        Log.i(TAG, SDK_SETTINGS());
        Log.i(TAG, SAVED_CONFIG_URL());

        return context.getSharedPreferences(SDK_SETTINGS(), Context.MODE_PRIVATE).getString(SAVED_CONFIG_URL(), "");
    }

    /**
     * Deleting the key makes the next readSavedConfigUrl return "", so the following download
     * starts from the default list.
     */
    private void removeConfigUrlToPreference() {
        Log.i(TAG, SDK_SETTINGS());
        Log.i(TAG, SAVED_CONFIG_URL());

        context.getSharedPreferences(SDK_SETTINGS(), Context.MODE_PRIVATE).edit().remove(SAVED_CONFIG_URL()).commit();
        Log.i(TAG, "ConfigUrl is removed from cache");
    }

    /**
     * Not tied to the environment; in sandbox no download happens, so this stays at its initial
     * true.
     */
    boolean isAdsOn() {
        return adsOn;
    }

    /**
     * Production prefers the downloaded URL and falls back to the resource default; any other
     * environment returns the sandbox string. The four getters below follow the same rule.
     */
    String redeemCodePageUrl() {
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT))
            return !latestRedeemCodePageUrl.isEmpty() ? latestRedeemCodePageUrl : defaultRedeemCodePageUrl;
        else
            return sandboxRedeemCodePageUrl;
    }

    String topUpPageUrl() {
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT))
            return !latestTopUpPageUrl.isEmpty() ? latestTopUpPageUrl : defaultTopUpPageUrl;
        else
            return sandboxTopUpPageUrl;
    }

    String transactionRecordPageUrl() {
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT))
            return !latestTransactionRecordPageUrl.isEmpty() ? latestTransactionRecordPageUrl : defaultTransactionRecordPageUrl;
        else
            return sandboxTransactionRecordPageUrl;
    }

    String notificationPageUrl() {
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT))
            return !latestNotificationPageUrl.isEmpty() ? latestNotificationPageUrl : defaultNotificationPageUrl;
        else
            return sandboxNotificationPageUrl;
    }

    String webSiteUrl() {
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT))
            return !latestWebSiteUrl.isEmpty() ? latestWebSiteUrl : defaultWebSiteUrl;
        else
            return sandboxWebSiteUrl;
    }

    /**
     * Looks up the game key in the server map; an empty map or a missing key returns
     * defaultFaqPageUrl, whatever the environment.
     */
    String faqPageUrl(String gameKey){
        return (!latestFaqPageUrlMap.isEmpty() && latestFaqPageUrlMap.size() > 0 && latestFaqPageUrlMap.containsKey(gameKey)) ? latestFaqPageUrlMap.get(gameKey) : defaultFaqPageUrl;
    }

    /**
     * Same lookup as faqPageUrl, falling back to defaultNoticePageUrl.
     */
    String noticePageUrl(String gameKey){
        return (!latestNoticePageUrlMap.isEmpty() && latestNoticePageUrlMap.size() > 0 && latestNoticePageUrlMap.containsKey(gameKey)) ? latestNoticePageUrlMap.get(gameKey) : defaultNoticePageUrl;
    }

    /**
     * No sandbox variant: the downloaded value wins whenever it is non-empty.
     */
    String adsPageUrl() {
        return !latestAdsPageUrl.isEmpty() ? latestAdsPageUrl : defaultAdsPageUrl;
    }

    /**
     * The parse already substitutes the default for a missing email, so the fallback here mainly
     * covers the time before any download.
     */
    String contactUsEmail() {
        return !latestContactUsEmail.isEmpty() ? latestContactUsEmail : defaultContactUsEmail;
    }

    /**
     * Builds "language-country", e.g. "zh-HK", and returns the mapped value on a map hit.
     * Otherwise it applies fixed rules: zh with TW or HK gives "zh-TW", other zh such as "zh","SG"
     * gives "zh-CN", en gives "en-US", ko gives "ko-KR", and anything else gives "en-US".
     * Comparisons are case-sensitive.
     */
    String getSupportLanguageCode(String language, String country) {

        String name = String.format("%s-%s", language, country);

        if(languageMap != null && languageMap.size() > 0 && languageMap.containsKey(name)) {
            return languageMap.get(name);
        }else {
            if(language.equals("zh")) {
                return country.equals("TW") || country.equals("HK") ? "zh-TW" : "zh-CN";
            }else if(language.equals("en")) {
                return "en-US";
            }else if(language.equals("ko")) {
                return "ko-KR";
            }else {
                Log.i(TAG, "Language code not found");
                return "en-US";
            }
        }
    }

    /**
     * Unlike the other overload, a map with entries but without the name gives "en-US", while an
     * empty map gives "zh-CN", e.g. in sandbox or before any download.
     */
    String getSupportLanguageCode(String name) {

        if(languageMap != null && languageMap.size() > 0) {
            if(languageMap.containsKey(name)) {
                return languageMap.get(name);
            }else {
                Log.i(TAG, "Language code not found");
                return "en-US";
            }
        }else {
            Log.i(TAG, "Language map is empty");
            return "zh-CN";
        }
    }

    /**
     * The global flag and exclusion must both allow it: with the flag true and exclusions ["g1"],
     * "g1" gives false and "g2" gives true; with the flag false, every key gives false.
     */
    boolean isAppsflyerOn(String gameKey) {

        if(appsflyerExcludeList != null){
            return appsflyerOn && !Arrays.asList(appsflyerExcludeList).contains(gameKey);
        }else{
            return appsflyerOn;
        }
    }

    /**
     * Same rule as isAppsflyerOn; a null array means no parse has supplied exclusions, so only the
     * flag counts.
     */
    boolean isSingularOn(String gameKey) {

        if(singularExcludeList != null){
            return singularOn && !Arrays.asList(singularExcludeList).contains(gameKey);
        }else{
            return singularOn;
        }
    }

    /**
     * Same combination of flag and exclusion array; game keys must match exactly, because
     * List.contains uses equals.
     */
    boolean isMatomoOn(String gameKey) {

        if(matomoExcludeList != null){
            return matomoOn && !Arrays.asList(matomoExcludeList).contains(gameKey);
        }else{
            return matomoOn;
        }
    }

    /**
     * Same rule applied to custom event recording; a null gameKey simply matches no excluded
     * entry.
     */
    boolean isCustomEventRecordOn(String gameKey) {

        if(customEventRecordExcludeList != null){
            return customEventRecordOn && !Arrays.asList(customEventRecordExcludeList).contains(gameKey);
        }else{
            return customEventRecordOn;
        }
    }

    //region SDK config manifest

    private String getSDKConfigURLFromManifest() {
        // Reads the "SDK_CONFIG_URL" meta-data from this app's own manifest; a missing metaData
        // bundle, a missing key or an empty value all return "", as does a NameNotFoundException.
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String sdkConfigURL = info.metaData == null ? null : info.metaData.getString("SDK_CONFIG_URL");
            if (sdkConfigURL != null && !sdkConfigURL.isEmpty()) {
                Log.i(TAG, "manifest's sdk config url : " + sdkConfigURL);
                return sdkConfigURL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's sdk config url is null");
        }
        return "";
    }

    //endregion
}
