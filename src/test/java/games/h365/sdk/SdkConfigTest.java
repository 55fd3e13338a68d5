/*
 * Covers PlatformSDKConfig loading: which URLs it tries and in what order, how the fetched JSON
 * sets its flags and page URLs, and what stays when keys are absent. It also covers the sandbox
 * path that downloads nothing, language-code fallback and SDK parts starting with no manifest
 * meta-data. config() builds a fresh PlatformSDKConfig for an environment. update() waits up to 20
 * seconds for UpdateSDKConfig's callback and turns a null answer into "null" so it compares as
 * text.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.galtevel.jlsh.h365.HostedTest;

import games.h365.sdk.dataanalyst.DataAnalystManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SDK config. */
public class SdkConfigTest extends HostedTest {
    /**
     * Game id passed into PlatformConfig and used as the key in faqPageUrls and matomoExcludeList.
     */
    private static final String GAME = "YOUR_GAME_ID";

    private PlatformSDKConfig config(String environment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new PlatformSDKConfig(new PlatformConfig("H365", "v", GAME, "c", false), environment, activity, app);
    }

    private String update(PlatformSDKConfig config) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        config.UpdateSDKConfig(json -> answer.complete(json == null ? "null" : json));
        return answer.get(20, TimeUnit.SECONDS);
    }

    private void cacheConfigUrl(String url) {
        // Writes the cached config URL into the SDK's settings preferences, the same key the first
        // test reads back afterwards.
        app.getSharedPreferences("H365SDKSettings", Context.MODE_PRIVATE).edit().putString("H365SDKSettings_config_url", url).commit();
    }

    @Test
    public void productionTriesCachedThenManifestUrlAndAppliesTheAnswer() throws Exception {
        // The cached URL points at a missing file, so the request log shows it tried first and the
        // manifest's sdk-config.json second.
        cacheConfigUrl(platform.base + "/gone.json");
        platform.sdkConfig = "{\"adsOn\":false,\"configUrl\":\"" + platform.sdkConfigUrl() + "\",\"redeemCodePageUrl\":\"https://r.example\","
                + "\"languages\":{\"zh-HK\":\"zh-HK\"},\"faqPageUrls\":{\"" + GAME + "\":\"https://faq.example\"},"
                + "\"singularOn\":false,\"matomoExcludeList\":[\"" + GAME + "\"]}";
        PlatformSDKConfig config = config(PlatformSDKConfig.PRODUCTION_ENVIRONMENT);
        // The update answers the raw JSON text that was served.
        assertEquals(platform.sdkConfig, update(config));
        assertTrue(platform.requests.get(0).startsWith("GET /gone.json"));
        assertTrue(platform.requests.get(1).startsWith("GET /sdk-config.json"));

        assertFalse(config.isAdsOn());
        assertEquals("https://r.example", config.redeemCodePageUrl());
        // topUpPageUrl is absent from the answer, so the default resource string is used.
        assertEquals(app.getString(R.string.defaultTopUpPageUrl), config.topUpPageUrl());
        assertEquals("https://faq.example", config.faqPageUrl(GAME));
        assertEquals(app.getString(R.string.defaultFaqPageUrl), config.faqPageUrl("other"));
        assertEquals("zh-HK", config.getSupportLanguageCode("zh", "HK"));
        assertFalse(config.isSingularOn(GAME));
        // A game on the exclude list has Matomo off while other games keep it on.
        assertFalse(config.isMatomoOn(GAME));
        assertTrue(config.isMatomoOn("other"));
        assertTrue(config.isCustomEventRecordOn(GAME));
        // The configUrl in the answer replaces the cached URL.
        assertEquals(platform.sdkConfigUrl(), app.getSharedPreferences("H365SDKSettings", Context.MODE_PRIVATE)
                .getString("H365SDKSettings_config_url", ""));

        // This answer holds only adsOn, so singularOn falls back to on.
        platform.sdkConfig = "{\"adsOn\":true}";
        update(config);
        assertTrue(config.isSingularOn(GAME));
        assertFalse("an exclude list stays when its key is absent", config.isMatomoOn(GAME));
        assertEquals("an absent language map falls back", "zh-TW", config.getSupportLanguageCode("zh", "HK"));
    }

    @Test
    public void deadUrlsAreDroppedInOrderUntilNoneIsLeft() throws Exception {
        // The manifest meta-data points at a dead URL; with nothing cached it is the only
        // candidate, giving one request, a null answer and default pages.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("SDK_CONFIG_URL", platform.base + "/dead.json");
        PlatformSDKConfig config = config(PlatformSDKConfig.PRODUCTION_ENVIRONMENT);
        assertEquals("null", update(config));
        assertEquals(1, platform.requests.size());
        assertTrue(platform.requests.get(0).startsWith("GET /dead.json"));
        assertEquals(app.getString(R.string.defaultRedeemCodePageUrl), config.redeemCodePageUrl());
        assertEquals("a later update with no URL left answers too", "null", update(config));
    }

    @Test
    public void sdkPartsStartWithoutManifestMetaData() throws Exception {
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        PlatformSDKConfig config = config(PlatformSDKConfig.PRODUCTION_ENVIRONMENT);
        assertEquals("null", update(config));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformConfig platformConfig = new PlatformConfig("H365", "v", GAME, "c", false);
        new DataAnalystManager(activity, app, platformConfig,
                new PlatformEnvironment(PlatformEnvironment.Environment.PRODUCTION, platform.base, platform.base + "/api/v1/", platform.base));
        CompletableFuture<Boolean> available = new CompletableFuture<>();
        // The domain listener is left empty because only CheckSavedDomainAvailable's answer is
        // checked.
        new PlatformDomain(platformConfig, PlatformSDKConfig.PRODUCTION_ENVIRONMENT, activity, app, domain -> { })
                .CheckSavedDomainAvailable(available::complete);
        assertFalse("no domain config URL answers", available.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void sandboxDownloadsNothingAndUsesSandboxPages() throws Exception {
        PlatformSDKConfig config = config(PlatformSDKConfig.SANDBOX_ENVIRONMENT);
        assertEquals("null", update(config));
        // Sandbox makes no request; its pages come from sandbox resources, except ads, which uses
        // the default.
        assertTrue(platform.requests.isEmpty());
        assertEquals(app.getString(R.string.sandboxRedeemCodePageUrl), config.redeemCodePageUrl());
        assertEquals(app.getString(R.string.sandboxWebSiteUrl), config.webSiteUrl());
        assertEquals(app.getString(R.string.defaultAdsPageUrl), config.adsPageUrl());
    }

    @Test
    public void languageCodesFallBack() throws Exception {
        PlatformSDKConfig config = config(PlatformSDKConfig.SANDBOX_ENVIRONMENT);
        // Traced fallbacks: zh-TW is kept, another zh region gives zh-CN, any en gives en-US,
        // ko-KR is kept and unsupported fr gives en-US; the single string fr-FR gives zh-CN here.
        assertEquals("zh-TW", config.getSupportLanguageCode("zh", "TW"));
        assertEquals("zh-CN", config.getSupportLanguageCode("zh", "SG"));
        assertEquals("en-US", config.getSupportLanguageCode("en", "GB"));
        assertEquals("ko-KR", config.getSupportLanguageCode("ko", "KR"));
        assertEquals("en-US", config.getSupportLanguageCode("fr", "FR"));
        assertEquals("zh-CN", config.getSupportLanguageCode("fr-FR"));
        // In production the served map sends ja-JP to ja, while fr-FR, which is not in the map,
        // gives en-US.
        platform.sdkConfig = "{\"languages\":{\"ja-JP\":\"ja\"}}";
        PlatformSDKConfig production = config(PlatformSDKConfig.PRODUCTION_ENVIRONMENT);
        update(production);
        assertEquals("ja", production.getSupportLanguageCode("ja-JP"));
        assertEquals("en-US", production.getSupportLanguageCode("fr-FR"));
    }

    @Test
    public void sdkTakesLanguageAndSwitchesFromTheConfig() {
        // Served before launch: the login URL carries language=en from the map, and singularOn
        // false adds no Singular events.
        platform.sdkConfig = "{\"languages\":{\"en-US\":\"en\"},\"singularOn\":false,\"matomoExcludeList\":[\"" + GAME + "\"]}";
        int singularEvents = com.singular.sdk.Singular.getEvents().size();
        launchToGame();
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("[浏览器] " + platform.base + "/login?") && l.contains("&language=en&")));
        assertEquals(singularEvents, com.singular.sdk.Singular.getEvents().size());
        host.run(300);
        // The game is on the Matomo exclude list, yet gameRegister is still posted to the
        // platform's track endpoint.
        assertTrue(platform.received("POST /api/v1/cps/track {\"eventName\":\"gameRegister\""));
    }
}
