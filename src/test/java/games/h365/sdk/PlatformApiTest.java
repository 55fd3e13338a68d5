/*
 * Calls PlatformAPI endpoints against the platform stub and checks the response parsers,
 * AuthProvider's token handling and the SDK screens for web pages, the login overlay and deep
 * links. call() turns a callback request into a blocking result. It passes a CompletableFuture's
 * complete as the HttpCallback and waits up to 10 seconds, so a request that never answers fails
 * with a timeout instead of hanging.
 */
package games.h365.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.galtevel.jlsh.h365.HostedTest;

import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.activity.OpenWebPageActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.auth.AuthProvider;
import games.h365.sdk.auth.AuthenticationResponse;
import games.h365.sdk.auth.LoginResponse;
import games.h365.sdk.dataanalyst.DataAnalystManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Platform API and SDK screens. */
public class PlatformApiTest extends HostedTest {

    private String api() {
        return platform.base + "/api/v1/";
    }

    private static HttpResult call(Consumer<HttpCallback> request) throws Exception {
        CompletableFuture<HttpResult> answer = new CompletableFuture<>();
        request.accept(answer::complete);
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void apiCallsReachTheirEndpoints() throws Exception {
        // A login with a username gives SUCCESS, and its data is the token used by every later
        // call; an empty body gives FAILURE.
        HttpResult login = call(cb -> PlatformAPI.login(api(), json("{\"username\":\"p1\"}"), cb));
        LoginResponse loginResponse = LoginResponse.parse(login.data);
        assertEquals(LoginResponse.LoginCode.SUCCESS, loginResponse.getCode());
        String token = loginResponse.getData();
        assertEquals(LoginResponse.LoginCode.FAILURE, LoginResponse.parse(call(cb -> PlatformAPI.login(api(), json("{}"), cb)).data).getCode());

        JSONObject ids = json("{\"merchantId\":\"v\",\"serviceId\":\"g\"}");
        // Authentication with both ids succeeds, and its data equals the user's uuid; leaving out
        // merchantId gives MERCHANT_ID_ERROR.
        AuthenticationResponse auth = AuthenticationResponse.parse(call(cb -> PlatformAPI.authentication(api(), ids, token, cb)).data);
        assertEquals(AuthenticationResponse.AuthenticationCode.SUCCESS, auth.getCode());
        assertEquals(AuthenticationResponse.AuthenticationCode.MERCHANT_ID_ERROR, AuthenticationResponse.parse(
                call(cb -> PlatformAPI.authentication(api(), json("{\"serviceId\":\"g\"}"), token, cb)).data).getCode());

        String uuid = new JSONObject(call(cb -> PlatformAPI.getUser(api(), token, cb)).data).getJSONObject("data").getString("uuid");
        assertEquals(auth.getData(), uuid);
        assertEquals(uuid, new JSONObject(call(cb -> PlatformAPI.getUserInfo(api(), token, ids, cb)).data)
                .getJSONObject("data").getString("uuid"));
        // getUserInfo reaches the get-user-info path with a query string.
        assertTrue(platform.received("GET /api/v1/user/get-user-info?"));
        // The stub answers code 1 for this payment.
        assertEquals(1, new JSONObject(call(cb -> PlatformAPI.createPayment(api(), token,
                json("{\"orderId\":\"o1\",\"item\":{\"price\":1.4}}"), cb)).data).getInt("code"));
        assertEquals(0, new JSONObject(call(cb -> PlatformAPI.getUserNotification(api(), token, cb)).data)
                .getJSONObject("data").getInt("count"));
        // eventRecord takes no callback, so its arrival is awaited through the server's request
        // log.
        PlatformAPI.eventRecord(api(), token, json("{\"eventName\":\"e1\"}"));
        assertTrue(host.runUntil(() -> platform.received("POST /api/v1/cps/track {\"eventName\":\"e1\"}"), 5000));

        // An empty exception means logout succeeded; the same token then gets 401 with exception
        // text set.
        assertTrue(call(cb -> PlatformAPI.logout(api(), json("{}"), token, cb)).exception.isEmpty());
        HttpResult after = call(cb -> PlatformAPI.getUser(api(), token, cb));
        assertEquals(401, after.statusCode);
        assertFalse(after.exception.isEmpty());
    }

    /**
     * Wraps the checked JSONException into an unchecked one, so the helper can be used inside
     * lambdas and field initialisers.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    public void responseCodesAreParsed() throws Exception {
        // An unknown code 7 maps to EXCEPTION, and code 0 with no message gives a null message.
        assertEquals(LoginResponse.LoginCode.EXCEPTION, LoginResponse.parse("{\"code\":7}").getCode());
        assertNull(LoginResponse.parse("{\"code\":0}").getMessage());
        AuthenticationResponse.AuthenticationCode[] codes = {
                AuthenticationResponse.AuthenticationCode.SERVICE_ID_ERROR, AuthenticationResponse.AuthenticationCode.UUID_ERROR,
                AuthenticationResponse.AuthenticationCode.SESSION_ERROR, AuthenticationResponse.AuthenticationCode.EXCEPTION};
        // Codes pair with entries by index: -2 SERVICE_ID_ERROR, -3 UUID_ERROR, -4 SESSION_ERROR,
        // 9 EXCEPTION; each keeps its message and has null data.
        int[] numbers = {-2, -3, -4, 9};
        for (int i = 0; i < codes.length; i++) {
            AuthenticationResponse response = AuthenticationResponse.parse("{\"code\":" + numbers[i] + ",\"message\":\"m\"}");
            assertEquals(codes[i], response.getCode());
            assertEquals("m", response.getMessage());
            assertNull(response.getData());
        }
    }

    @Test
    public void userAndNotificationNeedAToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformConfig config = new PlatformConfig("H365", "v", "g", "c", false);
        DataAnalystManager analyst = new DataAnalystManager(activity, app, config,
                new PlatformEnvironment(PlatformEnvironment.Environment.PRODUCTION, platform.base, api(), platform.base));
        AuthProvider auth = new AuthProvider(activity, analyst, config);
        // With no token in the "H365" preferences, both calls answer "Invalid Token".
        HttpResult noUser = call(cb -> auth.GetUser(api(), activity, cb));
        assertEquals("Invalid Token", noUser.exception);
        assertEquals("Invalid Token", call(cb -> auth.GetUserNotification(api(), activity, cb)).exception);

        // commit writes synchronously, so the next call reads the token signed in for p2.
        app.getSharedPreferences("H365", android.content.Context.MODE_PRIVATE).edit().putString("H365_token", platform.signIn("p2")).commit();
        assertEquals("p2", new JSONObject(call(cb -> auth.GetUser(api(), activity, cb)).data).getJSONObject("data").getString("name"));
        assertEquals(200, call(cb -> auth.GetUserNotification(api(), activity, cb)).statusCode);
    }

    @Test
    public void openWebPageShowsThePageWithTheServiceToken() {
        OpenWebPageActivity.openWebPage(Robolectric.buildActivity(Activity.class).setup().get(), Uri.parse(platform.base + "/readiness"), "tok-1");
        assertTrue(host.runUntil(() -> shown("[浏览器] 200 OK"), 5000));
        // The browser log shows the loaded URL together with a map holding serviceToken=tok-1.
        assertTrue(shown("[浏览器] " + platform.base + "/readiness {serviceToken=tok-1}"));
    }

    @Test
    public void backClosesTheLoginOverlayOnce() {
        // With host.signIn off, the test waits for the login WebView and drives it by hand.
        host.signIn = false;
        AuthenticationActivity.authenticate(Robolectric.buildActivity(Activity.class).setup().get(), Uri.parse(platform.base + "/login"));
        assertTrue(host.runUntil(() -> !host.webViews().isEmpty(), 5000));
        WebView page = host.webViews().get(0);
        // Back on the overlay dialog destroys the page's WebView; the activity is then finished
        // separately.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        host.step();
        assertTrue(shadowOf(page).wasDestroyCalled());
        host.find(AuthenticationActivity.class).finish();
        host.step();
        assertNull(host.find(AuthenticationActivity.class));
    }

    @Test
    public void authWithNoLoginPendingIsDropped() {
        // Clearing the static instance leaves no login pending; the test passes as long as
        // delivering the auth link throws nothing.
        ReflectionHelpers.setStaticField(AuthProvider.class, "authManagerInstance", null);
        AuthProvider.deliverAuthentication(new Intent(Intent.ACTION_VIEW, Uri.parse("h365sdk://" + app.getPackageName() + "/auth?token=t1")));
    }

    @Test
    public void deepLinksAreRoutedByTheirLastPathSegment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each link starts DeepLinkActivity, four times in all; it starts the activity named by
        // the last path segment, and unknown starts none, so there are three target launches.
        for (String path : new String[]{"payment", "openWebPage", "auth", "unknown"}) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("h365sdk://" + app.getPackageName() + "/" + path)));
            host.run(100);
        }
        assertTrue(shown("[PaymentActivity] 启动 h365sdk://com.galtevel.jlsh.h365/payment"));
        assertTrue(shown("[OpenWebPageActivity] 启动 h365sdk://com.galtevel.jlsh.h365/openWebPage"));
        assertTrue(shown("[AuthenticationActivity] 启动 h365sdk://com.galtevel.jlsh.h365/auth"));
        assertEquals(4, host.lines.stream().filter(l -> l.startsWith("[DeepLinkActivity] 启动")).count());
        assertEquals(3, host.lines.stream().filter(l -> l.matches("\\[(Payment|OpenWebPage|Authentication)Activity\\] 启动.*")).count());
    }
}
