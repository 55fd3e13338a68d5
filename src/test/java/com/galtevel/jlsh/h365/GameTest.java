/*
 * Tests the running game screen: every test reaches the game through launchToGame, then drives
 * H365GameActivity and its first WebView. js calls the page's JavaScript bridge by reflection,
 * serve replays one URL through the WebView and returns its recorded status, and answer clicks the
 * newest alert dialog. Checks read host.lines for what was shown or logged, host.served for status
 * by path, and platform.requests for calls that reached the platform server.
 */
package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.singular.sdk.Singular;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import games.h365.sdk.activity.PaymentActivity;

/** Game files, JS bridge, logout, pay, options links, back. */
public class GameTest extends HostedTest {
    private H365GameActivity activity;
    private WebView gameView;

    @Before
    public void enterGame() {
        launchToGame();
        activity = host.find(H365GameActivity.class);
        // The game page is taken to be the first WebView the host created.
        gameView = host.webViews().get(0);
    }

    /**
     * Takes the first public method with that name, ignoring overloads and argument count;
     * arguments must match parameter types after unboxing, so getPayMoney needs 100L rather than
     * 100. An exception thrown by the bridge arrives wrapped in InvocationTargetException.
     */
    private Object js(String name, Object... args) throws Exception {
        Object bridge = shadowOf(gameView).getJavascriptInterface("android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private int serve(String url) {
        host.serve(gameView, Uri.parse(url));
        Uri uri = Uri.parse(url);
        return host.served.get(uri.getHost() + uri.getPath());
    }

    /**
     * Throws NullPointerException if no dialog has been shown yet.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void gameFilesComeFromPatchThenPackElse404() throws Exception {
        // The patch folder must already exist after launch, because FileOutputStream does not
        // create directories.
        File patch = new File(app.getExternalFilesDir(null), "patch/index.html.dat");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            out.write("patched".getBytes());
        }
        assertEquals(200, serve("http://game.local/index.html"));
        // The last line proves that the patched bytes were returned.
        assertTrue(host.lines.get(host.lines.size() - 1).endsWith("-> 200 patched"));
        assertEquals(200, serve("http://game.local/main.js"));
        assertEquals(404, serve("http://game.local/missing.js"));
        assertEquals(200, serve("http://assets.local/empty.html"));
        assertEquals(404, serve("http://assets.local/missing.html"));
    }

    @Test
    public void bridgeAnswersAndActs() throws Exception {
        JSONObject info = new JSONObject((String) js("getInfo"));
        assertEquals(2, info.getLong("patch"));
        assertEquals(game.base + "/cdn/patch", info.getString("patchUrl"));
        assertEquals(game.base + "/cdn/vd", info.getString("vdUrl"));
        assertEquals(game.base + "/web", info.getString("webcdn"));
        assertEquals(game.base + "/gm", info.getString("gmcdn"));
        assertEquals("http://game.local", info.getString("LOCAL_URL"));
        assertEquals("http://assets.local", info.getString("ASSETS_URL"));
        assertEquals("H幣", js("getCurrencyName"));
        assertEquals(1400L, js("getPayMoney", 100L));
        assertEquals(false, js("isShowLogout"));
        assertEquals(false, js("isShowService"));
        // The flag drives the native logout button, hiding and then showing it.
        js("onViewLoadVisible", false);
        assertFalse(activity.findViewById(R.id.logoutBtn).isShown());
        js("onViewLoadVisible", true);
        assertTrue(activity.findViewById(R.id.logoutBtn).isShown());
        // Counting first skips events recorded during launch, so the next two indexes belong to
        // these calls.
        int events = Singular.getEvents().size();
        // The array argument selects the event: [0] records Registration and [3] records Login.
        js("uploadUserData", 1L, "[0]");
        js("uploadUserData", 1L, "[3]");
        assertEquals("Registration [registration_method, H365]", Singular.getEvents().get(events));
        assertEquals("Login", Singular.getEvents().get(events + 1));
        // The tracking POST arrives later, so the host runs 300 ms before checking the platform.
        host.run(300);
        assertTrue(platform.received("POST /api/v1/cps/track {\"eventName\":\"gameLogin\""));
    }

    @Test
    public void logoutConfirmedSignsOutAndShowsTheLoginPage() {
        // Confirming must produce the success toast, swap the page to empty.html, call the
        // platform's logout and empty the stored token.
        activity.findViewById(R.id.logoutBtn).performClick();
        assertTrue(host.runUntil(() -> shown("[对话框] 注销确认 是否注销当前账号？"), 2000));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> shown("[提示] 注销成功"), 5000));
        assertEquals(200, (int) host.served.get("assets.local/empty.html"));
        assertTrue(platform.received("POST /api/v1/user/logout"));
        // This is UserProfileManager's token key for platform "H365", in the file of the same
        // name.
        assertEquals("", app.getSharedPreferences("H365", Context.MODE_PRIVATE).getString("H365_token", ""));
        assertTrue(host.runUntil(() -> host.find(games.h365.sdk.activity.AuthenticationActivity.class) != null, 5000));
    }

    @Test
    public void logoutCancelledOrWithoutTokenDoesNothing() throws Exception {
        // No run step separates js and answer, so the dialog must be showing as soon as the bridge
        // call returns.
        js("logout");
        answer(DialogInterface.BUTTON_NEGATIVE);
        host.run(300);
        assertFalse(platform.received("POST /api/v1/user/logout"));
        // Removing the token directly makes the second confirmation a logout with no token, which
        // must send nothing.
        app.getSharedPreferences("H365", Context.MODE_PRIVATE).edit().remove("H365_token").commit();
        js("logout");
        answer(DialogInterface.BUTTON_POSITIVE);
        host.run(500);
        assertFalse(platform.received("POST /api/v1/user/logout"));
        assertFalse(shown("[提示] 注销成功"));
    }

    private String payJson(String orderId, String money) throws Exception {
        return new JSONObject().put("zone", "1").put("zoneName", "S1").put("uid", "u1").put("roleName", "hero")
                .put("roleLevel", "10").put("roleCoin", "0").put("orderId", orderId).put("pname", "60 gems")
                .put("pid", "gem60").put("money", money).put("pf", "h365").toString();
    }

    @Test
    public void payOpensTheUnpaidTransactionPage() throws Exception {
        js("pay", payJson("order-1", "100"));
        assertTrue(host.runUntil(() -> host.find(PaymentActivity.class) != null, 5000));
        assertTrue(host.runUntil(() -> host.lines.stream().anyMatch(l -> l.contains("状态：未付款")), 5000));
        // Recorded requests read as "POST /api/v1/payment {json}", so the body starts at the first
        // brace.
        String body = platform.requests.stream().filter(r -> r.startsWith("POST /api/v1/payment")).findFirst().get();
        JSONObject payment = new JSONObject(body.substring(body.indexOf('{')));
        assertEquals("order-1", payment.getString("orderId"));
        assertEquals(game.base + "/web/api2/h365_sdk.php?act=pay&pf=h365&channel=h365", payment.getString("callbackUrl"));
        // An amount of "100" becomes an item price of 14.0.
        assertEquals(14.0, payment.getJSONObject("item").getDouble("price"), 0.001);
        // The browser URL must carry both the payment id and the service token.
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("[浏览器] " + platform.base + "/pay/") && l.contains("paymentId=")
                && l.contains("serviceToken=")));
    }

    @Test
    public void payAnswerWithAnotherCodeOrStatusOpensNothing() throws Exception {
        // An amount of "0" must open nothing; the final count of exactly one start depends on it.
        js("pay", payJson("order-2", "0"));
        host.run(500);
        js("pay", payJson("order-3", "100"));
        assertTrue(host.runUntil(() -> host.find(PaymentActivity.class) != null, 5000));
        host.find(PaymentActivity.class).finish();
        host.run(100);
        // The regex keeps the word characters after /pay/, so ".../pay/abc123?x=1" gives "abc123".
        String paymentId = host.lines.stream().filter(l -> l.startsWith("[浏览器] " + platform.base + "/pay/")).findFirst().get()
                .replaceAll(".*/pay/(\\w+).*", "$1");
        platform.markPaid(paymentId);
        // Paying the same order again once it is marked paid must not start a second page.
        js("pay", payJson("order-3", "100"));
        host.run(500);
        assertEquals(1, host.lines.stream().filter(l -> l.equals("[PaymentActivity] 启动")).count());
    }

    @Test
    public void discordButtonOpensTheBrowser() {
        activity.findViewById(R.id.discordGroup).performClick();
        host.run(100);
        assertEquals("https://discord.gg/EXAMPLE", host.browserUrls.get(0));
    }

    @Test
    public void backAsksBeforeLeaving() {
        // The back key asks first, and only the positive answer finishes the activity.
        activity.onBackPressed();
        host.run(50);
        assertTrue(shown("[对话框] 温馨提示 确定要退出游戏吗？"));
        answer(DialogInterface.BUTTON_POSITIVE);
        host.run(50);
        assertTrue(activity.isFinishing());
    }
}
