/*
 * Finds a working production login URL and API domain, then reports them once through
 * PlatformDomainCallback and tells a waiting CheckSavedDomainAvailableCallback whether it
 * succeeded. The cached trio in SharedPreferences is probed first. Each failed probe is pruned,
 * and the search falls back through lists taken from a saved domain config, or from manifest and
 * resource defaults when none is saved. A fresh config is downloaded when the cache is invalid or
 * at least needUpdateDays old, or once when a list runs out. All probes are asynchronous
 * ApiUtility GETs chained through nested callbacks. The chains share configUrlList, loginUrlList,
 * apiDomainMap, currentDomain and the one-shot flags, and the constructor must load the defaults
 * before CheckSavedDomainAvailable starts a chain.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.api.ApiMethod;
import games.h365.sdk.api.ApiUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PlatformDomain {

    final private static String TAG = "PlatformDomain";

    /**
     * Holds a login URL, an API domain and the game domain derived from it; a new Domain() or a
     * cache with any key missing is invalid, because isValid needs all three non-empty.
     */
    static class Domain {
        private String loginUrl = "";
        private String apiDomain = "";
        private String domain = "";

        Domain() {
        }

        Domain(String loginUrl, String apiDomain, String domain) {
            this.loginUrl = loginUrl;
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        void setLoginUrl(String loginUrl) { this.loginUrl = loginUrl;}

        void setApiDomain(String apiDomain, String domain) {
            this.apiDomain = apiDomain;
            this.domain = domain;
        }

        Boolean isValid() {
            return !loginUrl.isEmpty() && !apiDomain.isEmpty() && !domain.isEmpty();
        }
    }

    /**
     * Parsed form of a domain config; the LinkedHashMap keeps insertion order, so API domains are
     * probed in the order the config lists them, each mapped to its www form.
     */
    static class DomainConfig {
        private String[] configUrlArray;
        private String[] loginUrlArray;
        private Map<String, String> apiDomainMap = new LinkedHashMap<>();
    }

    /**
     * Working fallback lists for the running search; failed entries are removed, and
     * initAllDomainList replaces all three at once.
     */
    private List<String> configUrlList = new LinkedList<>();
    private List<String> loginUrlList = new LinkedList<>();
    private Map<String, String> apiDomainMap = new LinkedHashMap<>();

    /**
     * Loaded from resources in the constructor and used only when no domain config is saved.
     */
    private String[] defaultConfigUrls;
    private String[] defaultLoginUrls;
    private String[] defaultApiDomains;

    interface PlatformDomainCallback {
        void onDomainReady(PlatformEnvironment domainEnv);
    }

    private Activity activity;
    private Context context;
    private PlatformDomainCallback domainCallback;
    private CheckSavedDomainAvailableCallback domainAvailableCallback;

    private String environment;

    /**
     * A saved config this many whole days old or older forces a fresh download before any probing.
     */
    private int needUpdateDays = 3;
    /**
     * Path appended to an API domain for the liveness probe, whose body must be exactly "OK".
     */
    private String checkAliveEndpoint = "readiness";
    private PlatformConfig config;

    /**
     * This timestamp key has no platform-name prefix, unlike the keys built by the helper methods
     * below.
     */
    private final static String UPDATED_DOMAIN_TIME_MILLIS = "UpdatedDomainTimeMillis";

    /**
     * Set once a pair is found; after that, CheckSavedDomainAvailable reports false at once
     * instead of searching again.
     */
    private boolean domainInitialChecked = false;
    // the domain config is downloaded again at most once when a list runs out
    private boolean domainConfigReloaded = false;
    
    /**
     * Filled in by the success callbacks as each probe passes; the constructor starts it empty.
     */
    private Domain currentDomain = null;
    /**
     * Guards postResult so domainCallback fires at most once per instance.
     */
    private boolean isDomainReady = false;

//    public using functions

    public void CheckSavedDomainAvailable(CheckSavedDomainAvailableCallback callback) {
        // Stored so whichever chain finishes first reports to it exactly once; every reporting
        // site clears it after calling.
        domainAvailableCallback = callback;
        // Searches only in production and only before a first success; any other case reports
        // false at once.
        if (environment.equals(PlatformSDKConfig.PRODUCTION_ENVIRONMENT) && !domainInitialChecked) {
            // Missing preference keys read as "", which makes the Domain invalid and sends the
            // search down the full refresh path.
            Domain savedDomain = getDomainFromPreference();
            prepareDomain(savedDomain);
        } else {
            postUnavailable();
        }
    }

    private void prepareDomain(Domain savedDomain) {

        // Fast path: the cached trio is complete and the saved config is younger than
        // needUpdateDays, so the cached entries are probed before the lists.
        if (savedDomain.isValid() && !needUpdateDomainConfig()) {
            // Loads the lists from the saved config, or from the defaults, so that a failed cached
            // entry can fall back to them.
            initSavedDomainList();

            // Four shared handlers: the ok ones record a passing value into currentDomain, and the
            // fail ones prune a failed value from the working list or map.
            final CheckDomainCallback checkApiDomainOkCallback = new CheckDomainCallback() {
                public void onCallback(String apiDomain) {
                    currentDomain.setApiDomain(apiDomain, apiDomainToF2eDomain(apiDomain));
            }};

            final CheckDomainCallback checkApiDomainFailCallback = new CheckDomainCallback() {
                public void onCallback(String apiDomain) {
                    if (apiDomainMap != null && apiDomainMap.containsKey(apiDomain)) {
                        apiDomainMap.remove(apiDomain);
                    }
            }};

            final CheckDomainCallback checkLoginUrlOkCallback = new CheckDomainCallback() {
                public void onCallback(String loginUrl) {
                    currentDomain.setLoginUrl(loginUrl);
            }};

            final CheckDomainCallback checkLoginUrlFailCallback = new CheckDomainCallback() {
                public void onCallback(String loginUrl) {
                    if (loginUrlList != null && loginUrlList.contains(loginUrl)) {
                        loginUrlList.remove(loginUrl);
                    }
            }};

            // Probes the cached login URL, then an API domain. The four nested outcomes combine
            // cached-or-list login with cached-or-list API, and each ends in postResult plus a
            // true report.
            checkLoginUrlAlive(savedDomain.loginUrl, new CheckDomainCallback() {
                public void onCallback(final String okLoginUrl) {
                    checkLoginUrlOkCallback.onCallback(okLoginUrl);
                    // The cached login URL passed, so the cached API domain is probed next;
                    // preferences already hold both values on this path.
                    checkApiDomainAlive(savedDomain.apiDomain, new CheckDomainCallback() {
                        public void onCallback(final String okApiDomain) {
                            checkApiDomainOkCallback.onCallback(okApiDomain);

                            domainInitialChecked = true;
                            postResult(okLoginUrl, okApiDomain, apiDomainToF2eDomain(okApiDomain));

                            if (domainAvailableCallback != null) {
                                domainAvailableCallback.onCallback(true);
                                domainAvailableCallback = null;
                            }
                    }}, new CheckDomainCallback() {
                        public void onCallback(String failedApiDomain) {
                            checkApiDomainFailCallback.onCallback(failedApiDomain);

                            // The cached API domain failed, so the walk goes through apiDomainMap,
                            // which the fail handler has just pruned.
                            checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                public void onCallback(final String okApiDomain) {
                                    checkApiDomainOkCallback.onCallback(okApiDomain);

                                    domainInitialChecked = true;
                                    postResult(okLoginUrl, okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                    if (domainAvailableCallback != null) {
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                    }});}});
            }}, new CheckDomainCallback() {
                public void onCallback(String failedLoginUrl) {
                    // The cached login URL failed; it is pruned, and the first live URL from the
                    // list is cached to preferences.
                    checkLoginUrlFailCallback.onCallback(failedLoginUrl);

                    checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                        public void onCallback(final String okLoginUrl) {
                            checkLoginUrlOkCallback.onCallback(okLoginUrl);
                            setLoginUrlToPreference(okLoginUrl);

                            // Even with a replacement login URL, the cached API domain is still
                            // tried before the list.
                            checkApiDomainAlive(savedDomain.apiDomain, new CheckDomainCallback() {
                                public void onCallback(final String okApiDomain) {
                                    checkApiDomainOkCallback.onCallback(okApiDomain);

                                    domainInitialChecked = true;
                                    postResult(okLoginUrl, okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                    if (domainAvailableCallback != null) {
                                        domainAvailableCallback.onCallback(true);
                                        domainAvailableCallback = null;
                                    }
                            }}, new CheckDomainCallback() {
                                public void onCallback(String failApiDomain) {
                                    checkApiDomainFailCallback.onCallback(failApiDomain);

                                    checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                                        public void onCallback(final String okApiDomain) {
                                            checkApiDomainOkCallback.onCallback(okApiDomain);

                                            // Both cached entries failed here, so the new API
                                            // domain and its www form are written back for the
                                            // next start.
                                            setApiDomainToPreference(okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                            domainInitialChecked = true;
                                            postResult(okLoginUrl, okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                            if (domainAvailableCallback != null) {
                                                domainAvailableCallback.onCallback(true);
                                                domainAvailableCallback = null;
                                            }
                                    }});}});
            }});}});
        } else {
            Log.e(TAG, "Cached Domain's Status : Invalid");
            // An invalid or stale cache skips probing cached values and re-downloads the config
            // first.
            updateSavedDomainConfig();
        }
    }

    private void updateSavedDomainConfig() {
        DomainConfig domainConfig = readSavedDomainConfig();
        if(domainConfig == null) return;
        // Seeds the lists from the saved config or the defaults first, so that the walks below
        // still have candidates if the download brings back unusable JSON.
        initAllDomainList(domainConfig);
        // The download callback first runs the shared downloadConfigCallback, which may save the
        // new config and replace the lists, then walks the login list and then the API map,
        // caching each choice.
        downloadLatestDomainConfig(Arrays.asList(domainConfig.configUrlArray), new DownloadConfigCallback() {
            public void onCallback(String latestConfig) {

                downloadConfigCallback.onCallback(latestConfig);
                checkLoginUrlFromList(loginUrlList, new CheckDomainCallback() {
                    public void onCallback(final String okLoginUrl) {
                        currentDomain.setLoginUrl(okLoginUrl);
                        setLoginUrlToPreference(okLoginUrl);

                        checkApiDomainFromList(apiDomainMap, new CheckDomainCallback() {
                            public void onCallback(final String okApiDomain) {
                                currentDomain.setApiDomain(okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                setApiDomainToPreference(okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                domainInitialChecked = true;
                                postResult(okLoginUrl, okApiDomain, apiDomainToF2eDomain(okApiDomain));

                                if (domainAvailableCallback != null) {
                                    domainAvailableCallback.onCallback(true);
                                    domainAvailableCallback = null;
                                }
                }});}});
    }});}

//    constructor
    PlatformDomain(
            PlatformConfig config,
            String env,
            Activity activity,
            Context context,
            PlatformDomainCallback domainCallback) {

        this.config = config;
        this.environment = env;
        this.activity = activity;
        this.context = context;
        this.domainCallback = domainCallback;

        // Starts empty so the success callbacks have an object to fill before any value is known.
        currentDomain = new Domain();

        // Resources are read through the activity, so a null activity fails construction here.
        defaultConfigUrls = this.activity.getResources().getStringArray(R.array.defaultDomainConfigUrls);
        defaultApiDomains = this.activity.getResources().getStringArray(R.array.defaultApiDomains);
        defaultLoginUrls = this.activity.getResources().getStringArray(R.array.defaultLoginUrls);
    }

//    inner help functions
    private String DOMAIN_SETTINGS() {
        // Preference names carry the platform name, so platforms in one app keep separate
        // settings; for a platform named X this gives "XDomainSettings", and a null config uses
        // "Platform".
        return String.format("%sDomainSettings",config != null ? config.getPlatformName() : "Platform");
    }
    private String SAVED_DOMAIN_CONFIG() {
        return String.format("%sDomainSettings_saved_domain_config",config != null ? config.getPlatformName() : "Platform");
    }
    private String SAVED_LOGIN_URL() {
        return String.format("%sDomainSettings_saved_login_url",config != null ? config.getPlatformName() : "Platform");
    }
    private String SAVED_API_DOMAIN() {
        return String.format("%sDomainSettings_saved_api_domain",config != null ? config.getPlatformName() : "Platform");
    }
    private String SAVED_DOMAIN() {
        return String.format("%sDomainSettings_saved_domain",config != null ? config.getPlatformName() : "Platform");
    }

    private void initSavedDomainList() {
        DomainConfig domainConfigFromPreference = readSavedDomainConfig();
        if (domainConfigFromPreference == null) return;
        initAllDomainList(domainConfigFromPreference);
    }
    private void initAllDomainList(DomainConfig domainConfig) {
        // The arrays are copied into LinkedLists so that remove works, since an Arrays.asList view
        // is fixed-size; the map is shared by reference, so pruning it changes the DomainConfig's
        // map too.
        configUrlList = new LinkedList<>(Arrays.asList(domainConfig.configUrlArray));
        loginUrlList = new LinkedList<>(Arrays.asList(domainConfig.loginUrlArray));
        apiDomainMap = domainConfig.apiDomainMap;
    }

// no working domain is left: tell the caller waiting for one
    private void postUnavailable() {
        // One-shot: the callback is cleared after a false report, so a later failure in another
        // branch cannot report again.
        if (domainAvailableCallback != null) {
            domainAvailableCallback.onCallback(false);
            domainAvailableCallback = null;
        }
    }

// ready target domain by posting callback
    private synchronized void postResult(String loginUrl, String apiDomain, String gameDomain) {
        // Synchronized with the flag, so the first chain to succeed wins and any later postResult
        // call returns without effect.
        if (isDomainReady) return;
        // For an API domain D, the platform API base becomes "D/api/v1/", and the game domain is
        // the www form passed in.
        PlatformEnvironment domainEnv = new PlatformEnvironment(
                PlatformEnvironment.Environment.PRODUCTION,
                gameDomain,
                apiDomainToPlatformApiDomain(apiDomain),
                loginUrl);
        domainCallback.onDomainReady(domainEnv);
        isDomainReady = true;
    }

 //handles a downloaded domain config: if it holds all three lists, store it and use them
    final DownloadConfigCallback downloadConfigCallback = new DownloadConfigCallback() {
        @Override
        public void onCallback(String configString) {
            Log.i(TAG, "Latest Domain Config :\n" + configString);
            // An empty body leaves the current lists and saved config unchanged.
            if (!configString.isEmpty()) {
                try {
                    // Non-object JSON throws during parsing; a missing key makes getAsJsonArray
                    // return null and size() throw; both land in the RuntimeException catch below.
                    JsonObject jsonObject = new JsonParser().parse(configString).getAsJsonObject();
                    if (jsonObject != null) {
                        // parse and apply as the current domain lists
                        JsonArray configJsonArray = jsonObject.getAsJsonArray("configUrls");
                        String[] configUrls = new String[configJsonArray.size()];
                        for (int i = 0; i < configJsonArray.size(); i++) {
                            configUrls[i] = configJsonArray.get(i).getAsString();
                        }

                        JsonArray loginUrlJsonArray = jsonObject.getAsJsonArray("loginUrls");
                        String[] loginUrls = new String[loginUrlJsonArray.size()];
                        for (int i = 0; i < loginUrlJsonArray.size(); i++) {
                            loginUrls[i] = loginUrlJsonArray.get(i).getAsString();
                        }

                        JsonArray apiDomainJsonArray = jsonObject.getAsJsonArray("apiDomains");
                        // A local map that shadows the field; the field is replaced only by
                        // initAllDomainList below.
                        Map<String, String> apiDomainMap = new LinkedHashMap<>();
                        for (int i = 0; i < apiDomainJsonArray.size(); i++) {
                            String key = apiDomainJsonArray.get(i).getAsString();
                            apiDomainMap.put(key, apiDomainToF2eDomain(key));
                        }

                        DomainConfig newDomainConfig = new DomainConfig();
                        newDomainConfig.configUrlArray = configUrls;
                        newDomainConfig.loginUrlArray = loginUrls;
                        newDomainConfig.apiDomainMap = apiDomainMap;

                        // Stores the raw string and a new timestamp, which restarts the
                        // needUpdateDays countdown.
                        saveToDomainConfig(configString);
                        // Replacing the lists discards earlier pruning, so the following walk
                        // starts again from the full refreshed lists.
                        initAllDomainList(newDomainConfig);
                    }
                } catch (RuntimeException e) {
                    // not a JSON object, or one of the lists is missing: nothing is saved
                    Log.e(TAG, "Domain Config Is Invalid : " + e.getMessage());
                }
            }
        }
    };

    private void downloadLatestDomainConfig(final List<String> configUrlList, final DownloadConfigCallback downloadConfigCallback) {

        // Tries the head of the list; on failure, it recurses on the rest in order. The list must
        // be non-empty, or get(0) throws.
        final String currentCheckConfigUrl = configUrlList.get(0);
        Log.i(TAG, "Check Config Url " + currentCheckConfigUrl);

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // A config URL counts as alive only when the body is non-empty and the
                    // exception text is empty.
                    if (!result.data.isEmpty() && result.exception.isEmpty()) {
                        Log.i(TAG, "Config Url " + currentCheckConfigUrl + " 's Status : Alive");
                        downloadConfigCallback.onCallback(result.data);
                    } else {
                        Log.e(TAG, "Config Url " + currentCheckConfigUrl + " 's Status : Dead");
                        // Copies every other URL, so duplicates of the dead URL are dropped too,
                        // and each recursion works on a strictly shorter list.
                        List<String> newUrlList = new LinkedList<>();
                        for (String url : configUrlList) {
                            if (!url.equals(currentCheckConfigUrl)) {
                                newUrlList.add(url);
                            }
                        }
                        if (!newUrlList.isEmpty()) {
                            downloadLatestDomainConfig(newUrlList, downloadConfigCallback);
                        } else {
                            Log.e(TAG, "All Config Urls Are Dead");
                            // Every config URL failed, so the success callback is never invoked
                            // and the waiting caller gets false.
                            postUnavailable();
                        }
                    }
                } else {
                    Log.e(TAG, "All Config Urls Are Dead And No Result");
                }
            }
        };
        // Plain GET on the full URL with an empty path.
        ApiUtility.send(currentCheckConfigUrl, "", null, null, null, ApiMethod.GET, httpCallback);
    }

    private void checkLoginUrlAlive(String url, final CheckDomainCallback okCallback, final CheckDomainCallback failCallback) {
        Log.i(TAG, "Check Login Url : " + url);
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    // A login page is alive only with status 1 to 399 and a body containing the
                    // platform name; for example, a 200 page without the name counts as dead.
                    if(result.statusCode > 0 && result.statusCode < 400) {
                        if (result.data.contains(config.getPlatformName())) {
                            Log.i(TAG, "Login Url " + url + " 's Status : Alive");
                            okCallback.onCallback(url);
                        } else {
                            Log.e(TAG, "Login Url " + url + " 's Status : Dead");
                            failCallback.onCallback(url);
                        }
                    } else {
                        Log.e(TAG, "Login Url " + url + " 's Status : Dead");
                        failCallback.onCallback(url);
                    }
                } else {
                    failCallback.onCallback(url);
                }
            }
        };
        ApiUtility.send(url, "", null, null, null, ApiMethod.GET, httpCallback);
    }

    /**
     * Walks the list head-first; the fail handler builds a pruned copy, so the list passed in is
     * never modified here.
     */
    private void checkLoginUrlFromList(final List<String> targetLoginUrlList, final CheckDomainCallback loginUrlReadyCallback) {
        if (!targetLoginUrlList.isEmpty()) {
            // The ready callback is passed straight through as the success handler, so the first
            // live URL ends the walk.
            checkLoginUrlAlive(targetLoginUrlList.get(0), loginUrlReadyCallback, new CheckDomainCallback() {
                @Override
                public void onCallback(String failedLoginUrl) {
                    List<String> newList = new LinkedList<>();
                    for (String s: targetLoginUrlList) {
                        if (!s.equals(failedLoginUrl)) {
                            newList.add(s);
                        }
                }
                    checkLoginUrlFromList(newList, loginUrlReadyCallback);
                }
            });
        } else {
            Log.e(TAG, "Login url list is empty");
            // The config is reloaded at most once per instance, shared by the login and API walks;
            // running out again after that reports false.
            if (domainConfigReloaded) {
                postUnavailable();
                return;
            }
            domainConfigReloaded = true;
            // After the download, the walk restarts on the loginUrlList field, which the download
            // may have replaced, not on the exhausted copy.
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String configString) {
                    downloadConfigCallback.onCallback(configString);
                    checkLoginUrlFromList(loginUrlList, loginUrlReadyCallback);
                }
            });
        }
    }

    /**
     * Checks only the body text; a probe counts as passing when the body is exactly "OK", whatever
     * the status code.
     */
    private void checkApiDomainAlive(final String domain, final CheckDomainCallback okCallback, final CheckDomainCallback failCallback) {
        Log.i(TAG, "Check API Domain : " + domain);
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    if (result.data.equals("OK")) {
                        Log.i(TAG, "API Domain " + domain + " 's Status : Alive");
                        okCallback.onCallback(domain);
                    } else {
                        Log.e(TAG, "API Domain " + domain + " 's Status : Dead");
                        failCallback.onCallback(domain);
                    }
                } else {
                    failCallback.onCallback(domain);
                }
            }
        };
        ApiUtility.send(domain, checkAliveEndpoint, null, null, null, ApiMethod.GET, httpCallback);
    }

    private void checkApiDomainFromList(final Map<String, String> targetApiDomainMap, final CheckDomainCallback apiDomainReadyCallback) {
        if (!targetApiDomainMap.isEmpty()) {
            // Probes the first key in insertion order.
            checkApiDomainAlive(targetApiDomainMap.keySet().toArray()[0].toString(), apiDomainReadyCallback, new CheckDomainCallback() {
                @Override
                public void onCallback(String failedApiDomain) {
                    // Unlike the login walk, this removes from the map it was given in place; when
                    // that is the apiDomainMap field, the field shrinks too.
                    if (targetApiDomainMap.containsKey(failedApiDomain)) targetApiDomainMap.remove(failedApiDomain);
                    checkApiDomainFromList(targetApiDomainMap, apiDomainReadyCallback);
                }
            });
        } else {
            Log.e(TAG, "API Domain list is empty");
            if (domainConfigReloaded) {
                postUnavailable();
                return;
            }
            domainConfigReloaded = true;
            downloadLatestDomainConfig(configUrlList, new DownloadConfigCallback() {
                @Override
                public void onCallback(String configString) {
                    downloadConfigCallback.onCallback(configString);
                    // Restarts on the apiDomainMap field, which the download has replaced if the
                    // config parsed.
                    checkApiDomainFromList(apiDomainMap, apiDomainReadyCallback);
                }
            });
        }
    }

//________________ Mapping Functions _______________________
    private String apiDomainToF2eDomain(String apiDomain) {
        return apiDomain.replace("api","www");
    }
    private String apiDomainToPlatformApiDomain(String apiDomain) {
        // Plain concatenation, so the domain must lack a trailing slash; domain D gives
        // "D/api/v1/".
        return apiDomain + "/api/v1/";
    }

//________________ Domain Configs' Store/Remove/Read functions _______________________

    private DomainConfig readSavedDomainConfig() {
        DomainConfig domainConfig = new DomainConfig();
        if(context != null) {
            Log.i(TAG, DOMAIN_SETTINGS());
            SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);

            Log.i(TAG, SAVED_DOMAIN_CONFIG());
            String domainConfigString = dSettings.getString(SAVED_DOMAIN_CONFIG(), "");
            // No config is saved, so one is built from the manifest URL, the resource config URLs
            // and the default login and API lists.
            if (domainConfigString.isEmpty()) {

                List<String> saveDomainConfigURLArray = new LinkedList<>();

                String domainConfigURL = getDomainConfigURLFromManifest();
                if (!domainConfigURL.isEmpty()){
                    // The manifest config URL goes first, so it is downloaded before the resource
                    // defaults.
                    saveDomainConfigURLArray.add(0,domainConfigURL);
                }

                saveDomainConfigURLArray.addAll(Arrays.asList(defaultConfigUrls));

                domainConfig.configUrlArray = saveDomainConfigURLArray.toArray(new String[0]);
                domainConfig.loginUrlArray = defaultLoginUrls;
                for (String apiDomain : defaultApiDomains) {
                    domainConfig.apiDomainMap.put(apiDomain, apiDomainToF2eDomain(apiDomain));
                }
            } else {
                // Parsed without a catch; a config string is saved only after
                // downloadConfigCallback has parsed the same string.
                JsonObject jsonObject = new JsonParser().parse(domainConfigString).getAsJsonObject();

                JsonArray configJsonArray = jsonObject.getAsJsonArray("configUrls");
                domainConfig.configUrlArray = new String[configJsonArray.size()];
                for (int i = 0; i < configJsonArray.size(); i++) {
                    String url = configJsonArray.get(i).getAsString();
                    domainConfig.configUrlArray[i] = url;
                }

                JsonArray loginUrlJsonArray = jsonObject.getAsJsonArray("loginUrls");
                domainConfig.loginUrlArray = new String[loginUrlJsonArray.size()];
                for (int i = 0; i < loginUrlJsonArray.size(); i++) {
                    String url = loginUrlJsonArray.get(i).getAsString();
                    domainConfig.loginUrlArray[i] = url;
                }

                JsonArray apiDomainJsonArray = jsonObject.getAsJsonArray("apiDomains");
                for (int i = 0; i < apiDomainJsonArray.size(); i++) {
                    String key = apiDomainJsonArray.get(i).getAsString();
                    domainConfig.apiDomainMap.put(key, apiDomainToF2eDomain(key));
                }
            }
        }

        return domainConfig;
    }

    private void saveToDomainConfig(String configString) {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // Each value is committed in its own synchronous edit.
        dSettings.edit().putString(SAVED_DOMAIN_CONFIG(), configString).commit();
        String currentTime = String.valueOf(System.currentTimeMillis());
        // Stored as a string, and needUpdateDomainConfig reads it back with Long.parseLong.
        dSettings.edit().putString(UPDATED_DOMAIN_TIME_MILLIS, currentTime).commit();
    }

    private void removeSavedDomainConfig() {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        dSettings.edit().remove(SAVED_DOMAIN_CONFIG());
    }

    //spend more than [needUpdateDays] days since last config's update, need  to update config
    private boolean needUpdateDomainConfig() {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        // With no timestamp saved, "0" makes the elapsed time run from the epoch, so the day count
        // is far above the limit and a refresh is forced.
        String savedTime = dSettings.getString(UPDATED_DOMAIN_TIME_MILLIS, "0");
        long lastTimeSpendMillis = System.currentTimeMillis() - Long.parseLong(savedTime);
        // Integer division floors: 2.5 days is 216,000,000 ms, which gives 2, below the default 3,
        // so no refresh happens.
        long days = lastTimeSpendMillis/(1000 * 60 * 60 * 24);
        Log.i(TAG, "Updated Days : " + days + "/" + needUpdateDays);
        return days >= needUpdateDays;
    }

    //________________ Domain Preference cache functions _______________________

    private void setLoginUrlToPreference(String loginUrl) {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        dSettings.edit().putString(SAVED_LOGIN_URL(), loginUrl).commit();
        Log.i(TAG, loginUrl + " Cached");
    }

    private void setApiDomainToPreference(String apiDomain, String gameDomain) {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        dSettings.edit().putString(SAVED_API_DOMAIN(), apiDomain).commit();
        // The game domain is stored with the API domain, so getDomainFromPreference can rebuild a
        // valid trio.
        dSettings.edit().putString(SAVED_DOMAIN(), gameDomain).commit();
        Log.i(TAG, apiDomain + " Cached");
    }

    private Domain getDomainFromPreference() {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        String loginUrl = dSettings.getString(SAVED_LOGIN_URL(), "");
        String apiDomain = dSettings.getString(SAVED_API_DOMAIN(), "");
        String domain = dSettings.getString(SAVED_DOMAIN(), "");
        return new Domain(loginUrl, apiDomain, domain);
    }

    private void removeDomainFromPreference() {
        SharedPreferences dSettings = context.getSharedPreferences(DOMAIN_SETTINGS(), Context.MODE_PRIVATE);
        dSettings.edit().remove(SAVED_LOGIN_URL()).commit();
        dSettings.edit().remove(SAVED_API_DOMAIN()).commit();
        dSettings.edit().remove(SAVED_DOMAIN()).commit();
        Log.i(TAG, "All Domains & Urls are removed from cache");
    }

    private String getDomainConfigURLFromManifest() {
        String domainConfigURL = "";
        ApplicationInfo ai;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // Reads the DOMAIN_CONFIG_URL meta-data key; a missing bundle, missing key or empty
            // value all end as "", and the package-not-found case keeps the initial "".
            domainConfigURL = aBundle == null ? null : aBundle.getString("DOMAIN_CONFIG_URL");
            if (domainConfigURL != null && !domainConfigURL.isEmpty()) {
                Log.i(TAG, "manifest's domain config url : " + domainConfigURL);
            } else {
                domainConfigURL = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's domain config url is null");
        }
        return domainConfigURL;
    }
}
