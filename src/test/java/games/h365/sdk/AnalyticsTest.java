/*
 * Checks the H365 SDK's DataAnalystManager: gameStart is sent once per user, the user id reaches
 * the tracker and Singular, track events are posted to the platform stub, and an empty config is
 * rejected. count() counts tracker events whose text starts with "ActivityTracking/<action>/".
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galtevel.jlsh.h365.H365GameActivity;
import com.galtevel.jlsh.h365.HostedTest;

import games.h365.sdk.auth.AuthProvider;
import games.h365.sdk.dataanalyst.DataAnalystManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.matomo.sdk.Tracker;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Analytics. */
public class AnalyticsTest extends HostedTest {

    private static long count(Tracker tracker, String action) {
        return tracker.getEvents().stream().filter(e -> e.startsWith("ActivityTracking/" + action + "/")).count();
    }

    @Test
    public void validateSetsTheUserAndSendsGameStartOnce() throws Exception {
        launchToGame();
        // sdk is a private field of the game activity, read by reflection.
        H365SDK sdk = ReflectionHelpers.getField(host.find(H365GameActivity.class), "sdk");
        DataAnalystManager analyst = sdk.getDataAnalystManager();
        // The wait's result is not asserted; the checks after it fail if gameStart never arrived.
        host.runUntil(() -> count(analyst.getTracker(), "gameStart") > 0, 5000);
        assertTrue(platform.received("GET /api/v1/user/get-user-info?"));
        assertTrue(analyst.getTracker().getUserId().startsWith("SN"));
        // The same "SN" user id is set as Singular's custom user id.
        assertEquals(analyst.getTracker().getUserId(), com.singular.sdk.Singular.getCustomUserId());

        AuthProvider auth = ReflectionHelpers.getField(sdk, "authProvider");
        CompletableFuture<HttpResult> again = new CompletableFuture<>();
        PlatformEnvironment environment = ReflectionHelpers.getField(sdk, "environment");
        // A second validation with the same token answers 200, yet gameStart stays at 1 and
        // get-user-info remains requested once.
        auth.validate(environment.getApiDomain(), auth.getToken(host.find(H365GameActivity.class)), again::complete);
        assertEquals(200, again.get(5, TimeUnit.SECONDS).statusCode);
        // Gives the asynchronous posts time to reach the stub before counting.
        host.run(300);
        assertEquals(1, count(analyst.getTracker(), "gameStart"));
        assertEquals(1, platform.requests.stream().filter(r -> r.startsWith("GET /api/v1/user/get-user-info?")).count());
        assertTrue(platform.received("POST /api/v1/cps/track {\"eventName\":\"gameStart\""));
    }

    @Test
    public void gameStartWaitsForAUserAndRecordsNeedADomain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformConfig config = new PlatformConfig("H365", "v", "g", "c", false);
        DataAnalystManager analyst = new DataAnalystManager(activity, app, config,
                new PlatformEnvironment(PlatformEnvironment.Environment.PRODUCTION, platform.base, platform.base + "/api/v1/", platform.base));
        analyst.gameStartEvent();
        // Before a user id is set, gameStart records nothing; after it, two calls give a single
        // event.
        assertEquals(0, count(analyst.getTracker(), "gameStart"));
        analyst.setCustomerUserId("SN1");
        analyst.gameStartEvent();
        analyst.gameStartEvent();
        assertEquals(1, count(analyst.getTracker(), "gameStart"));
        host.run(300);
        // Setting the user id also posts a setUserId event carrying that id.
        assertTrue(platform.received("POST /api/v1/cps/track {\"eventName\":\"setUserId\",\"eventValue\":\"SN1\""));

        // With an empty record domain, loginEvent still reaches the tracker but posts nothing to
        // the platform.
        analyst.SetEventRecordDomainURL("");
        analyst.loginEvent();
        host.run(300);
        assertEquals(1, count(analyst.getTracker(), "gameLogin"));
        assertFalse(platform.received("POST /api/v1/cps/track {\"eventName\":\"gameLogin\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyPlatformConfigIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DataAnalystManager(activity, app, new PlatformConfig("", "", "", "", false),
                new PlatformEnvironment(PlatformEnvironment.Environment.SANDBOX, "", "", ""));
    }
}
