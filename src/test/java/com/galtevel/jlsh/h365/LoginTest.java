/*
 * Covers sign-in and the way into the game: the login page, a saved token, skipping dead domains,
 * giving up when no domain works, and a refused game login. Tests that call packAndPatchStored
 * begin with a pack name and patch level already recorded.
 */
package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.galtevel.sgbl.StoreUtils;

import com.singular.sdk.Singular;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Login and entering the game. */
public class LoginTest extends HostedTest {

    /**
     * Records the pack name and patch level through StoreUtils and serves an empty zip under that
     * pack name.
     */
    private void packAndPatchStored() {
        StoreUtils.putString(app, "snk.subPack", "pack1");
        StoreUtils.putlong(app, "bl.localPatch", 2);
        game.put("/cdn/pack/pack1.zip", "");
    }

    private String gameUrl() {
        List<String> urls = host.lines.stream().filter(l -> l.startsWith("[WebView] http://game.local/index.html"))
                .collect(Collectors.toList());
        return urls.get(urls.size() - 1).substring("[WebView] ".length()).split(" -> ")[0];
    }

    @Test
    public void signsInOnTheLoginPageAndEntersTheGame() {
        launchToGame();
        assertTrue(shown("[浏览器] 输入用户名 player1 并提交"));
        Uri url = Uri.parse(gameUrl());
        assertEquals("android", url.getQueryParameter("plat"));
        assertEquals("h365", url.getQueryParameter("pf"));
        assertEquals("h365", url.getQueryParameter("channel"));
        H365GameActivity activity = host.find(H365GameActivity.class);
        assertEquals(activity.openId, url.getQueryParameter("openId"));
        // tt, noce and sign are not compared to fixed values; only their presence and the
        // signature's length are checked.
        assertFalse(url.getQueryParameter("tt").isEmpty());
        assertFalse(url.getQueryParameter("noce").isEmpty());
        assertEquals(64, url.getQueryParameter("sign").length());
        assertEquals(game.base + "/gm", url.getQueryParameter("gmcdn"));
        assertEquals("1", url.getQueryParameter("beauty"));
        assertEquals(200, (int) host.served.get("game.local/index.html"));
        assertTrue(activity.findViewById(R.id.logoutBtn).isShown());
        assertTrue(Singular.getEvents().contains("Registration [registration_method, H365]"));
        // The Registration event is seen first; the gameRegister tracking call reaches the
        // platform only after the 300 ms run.
        host.run(300);
        assertTrue(platform.received("POST /api/v1/cps/track {\"eventName\":\"gameRegister\""));
        assertFalse(app.getSharedPreferences("H365", Context.MODE_PRIVATE).getString("H365_token", "").isEmpty());
    }

    @Test
    public void savedTokenSkipsTheLoginPage() {
        packAndPatchStored();
        // The token comes from the platform's own signIn, so launch can use it without a login
        // page.
        app.getSharedPreferences("H365", Context.MODE_PRIVATE).edit().putString("H365_token", platform.signIn("player2")).commit();
        launchToGame();
        assertFalse(platform.received("POST /login"));
        assertFalse(host.lines.stream().anyMatch(l -> l.startsWith("[AuthenticationActivity]")));
    }

    @Test
    public void deadLoginUrlAndApiDomainAreSkipped() {
        packAndPatchStored();
        // A dead entry at the front of each list forces the search past it.
        platform.loginUrls.add(0, platform.base + "/readiness");
        platform.apiDomains.add(0, platform.base + "/gone");
        launchToGame();
        // The dead API domain is probed with a readiness request before being passed over.
        assertTrue(platform.received("GET /gone/readiness"));
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("[浏览器] " + platform.base + "/login?login=true")));
        assertEquals(platform.base + "/login", app.getSharedPreferences("H365DomainSettings", Context.MODE_PRIVATE)
                .getString("H365DomainSettings_saved_login_url", ""));
        assertEquals(platform.base, app.getSharedPreferences("H365DomainSettings", Context.MODE_PRIVATE)
                .getString("H365DomainSettings_saved_api_domain", ""));
    }

    private long domainsUnavailable() {
        // Counts every "saved domain available : false" line from H365SDK; the shadow log keeps
        // lines from earlier launches in the same test.
        return ShadowLog.getLogsForTag("H365SDK").stream().filter(l -> l.msg.equals("saved domain available : false")).count();
    }

    @Test
    public void domainSearchEndsWhenNoConfigOrLoginUrlWorks() {
        packAndPatchStored();
        platform.loginUrls.set(0, platform.base + "/readiness");
        // Three failing configs: an HTML page, a JSON object with empty URL lists, and null.
        String[] configs = {"<html>error</html>", "{\"configUrls\":[],\"loginUrls\":[]}", null};
        for (int i = 0; i < configs.length; i++) {
            platform.domainConfig = configs[i];
            platform.requests.clear();
            // Declared inside the loop so the lambda captures a fixed value; each launch adds one
            // unavailable line, so launch i expects i + 1.
            long expected = i + 1;
            host.launch();
            assertTrue(configs[i], host.runUntil(() -> domainsUnavailable() == expected, 15000));
            host.closeAll();
            assertEquals("the config is downloaded again once", 2, platform.requests.stream().filter(r -> r.startsWith("GET /domain.json")).count());
            // Whenever a config was served, the saved domain config must stay empty.
            if (configs[i] != null) {
                assertEquals("", app.getSharedPreferences("H365DomainSettings", Context.MODE_PRIVATE)
                        .getString("H365DomainSettings_saved_domain_config", ""));
            }
        }
    }

    @Test
    public void refusedGameLoginToastsAndLogsInAgain() {
        packAndPatchStored();
        // Banning the user makes the game server refuse the login, and the toast shows its reason.
        game.bannedUsers.add("player1");
        host.launch();
        assertTrue(host.runUntil(() -> shown("[提示] 登錄失敗:banned"), 30000));
        // Once the ban is lifted, the repeated login must reach the game within 10000 ms.
        game.bannedUsers.clear();
        assertTrue(host.runUntil(this::gameServed, 10000));
    }
}
