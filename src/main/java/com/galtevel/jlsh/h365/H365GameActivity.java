/*
 * Connects the shared WebView game shell to the H365 SDK for login, logout, payment and analytics
 * events. On create it adds a hidden options overlay, builds the SDK and starts login. A
 * successful SDK login passes its token to onLogin, which asks the game server to check it, and
 * the server's signed reply goes to enterGameBySign to load the game page. Any server-side login
 * error shows a toast and starts login again, so the activity keeps retrying. Payments take a
 * PayParams from the page, convert the amount, and open the SDK payment page once the SDK reports
 * a pending payment.
 */
package com.galtevel.jlsh.h365;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galtevel.sgbl.GameActivity;
import com.galtevel.sgbl.Httpc;
import com.galtevel.sgbl.PayParams;
import com.galtevel.sgbl.Version;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H365GameActivity extends GameActivity {

    /**
     * Sent as the pf parameter on both the login request and the payment callback URL; CHANNEL
     * goes out beside it as channel.
     */
    public static final String PF = "h365";
    public static final String CHANNEL = "h365";

    /**
     * Overlay holding the logout and group-link buttons; hidden until a login succeeds, then shown
     * or hidden by onViewLoadVisible.
     */
    private View optionsView;
    private H365SDK sdk;
    /**
     * Token from the last SDK login; pay hands it to the SDK, so it is null if pay runs before any
     * login has succeeded.
     */
    private String sdkToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent and added after super.onCreate has added the WebView, so the
        // overlay sits above the game page.
        this.optionsView = inflater.inflate(R.layout.bl_h365_options_view, null);
        addContentView(this.optionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.optionsView.setVisibility(View.GONE);

        View logoutBtn = this.optionsView.findViewById(R.id.logoutBtn);
        View discordGroupView = this.optionsView.findViewById(R.id.discordGroup);

        logoutBtn.setOnClickListener((v)->{ logout(); });
        discordGroupView.setOnClickListener((v)->{ openBrowser("https://discord.gg/EXAMPLE"); });

        // Must be built before startLogin runs below, because startLogin calls into it.
        sdk = new H365SDK(this, "YOUR_VENDOR_ID", "YOUR_GAME_ID", "production");

        startLogin();
    }

    private void startLogin() {
        // Success forwards the token to onLogin; failure is only logged, so a failed SDK login
        // leaves the activity waiting with no retry.
        sdk.login(new LoginCallback() {
            @Override
            public void onSuccess(String token, boolean isNewUser) {
                onLogin(token);
            }

            @Override
            public void onFailure(String error) {
                Log.i(TAG, "login onFailure:" + error);
            }
        });
    }

    /**
     * Reached both from the SDK login callback and from the page through the JavaScript bridge;
     * either way the token is sent to the server for checking.
     */
    @Override
    protected void onLogin(String sdkToken) {
        super.onLogin(sdkToken);
        Log.i(TAG, "onLogin:" + sdkToken);
        this.sdkToken = sdkToken;
        // Httpc delivers onRes on the UI thread; a network failure or any status other than 200
        // arrives as r.err and leads to a retry.
        Httpc.get(this, Version.Inst().webcdn + "/api2/h365_sdk.php?act=login&token=" + this.sdkToken + "&pf=" + PF + "&channel=" + CHANNEL, new Httpc.Back() {
            @Override
            public void onRes(Httpc.Res r) {
                Log.i(TAG, "onLogin:" + r.body);
                if (r.err != null) {
                    onLoginError(r.err);
                    return;
                }
                runOnUiThread(()->{ onLoginSuc(r.body); });
            }
        });
    }

    /**
     * Expects JSON with ret equal to "ok" and a data object holding openId, userOpenId, tt, noce
     * and sign. A missing key throws, and the catch turns that into a login error and a fresh
     * login.
     */
    private void onLoginSuc(String resText) {
        try {
            JSONObject res = new JSONObject(resText);
            String ret = res.getString("ret");
            if (!"ok".equals(ret)) {
                onLoginError(ret);
                return;
            }
            JSONObject data = res.getJSONObject("data");
            this.openId = data.getString("openId");
            this.userOpenId = data.getString("userOpenId");
            String tt = data.getString("tt");
            String noce = data.getString("noce");
            String sign = data.getString("sign");
            // The signed values are passed unchanged into the game page URL.
            enterGameBySign(PF, CHANNEL, this.openId, tt, noce, sign);
            this.optionsView.setVisibility(View.VISIBLE);
            // Sent on every successful login, not only for new accounts.
            sdk.getDataAnalystManager().completedRegistrationEvent();
        }
        catch (Exception e) {
            onLoginError(e.getMessage());
        }
    }

    /**
     * Posted to the UI thread because it shows a Toast and starts the SDK login; each error
     * restarts login, so repeated failures loop back through it.
     */
    private void onLoginError(String msg) {
        runOnUiThread(()->{
            Toast.makeText(this, "登錄失敗:" + msg, Toast.LENGTH_SHORT).show();
            startLogin();
        });
    }

    @Override
    public String getCurrencyName() {
        return "H幣";
    }

    @Override
    public boolean isShowLogout() {
        return false;
    }

    /**
     * Asks for confirmation first; cancelling closes the dialog and keeps the session.
     */
    @Override
    public void logout() {
        new AlertDialog.Builder(this)
                .setTitle("注销确认")
                .setMessage("是否注销当前账号？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doLogout();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The game page is swapped for the empty asset page before the SDK logout, so the game stops
     * whatever the SDK reports; success and failure both end in a new login.
     */
    private void doLogout() {
        gameWebView.loadUrl(ASSETS_URL + "/empty.html");
        sdk.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(()->{ onLogoutSuc(); });
            }
            @Override
            public void onFailure(String error) {
                runOnUiThread(()->{ startLogin(); });
            }
        });
    }

    private void onLogoutSuc() {
        Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show();
        startLogin();
    }

    /**
     * params.money must be a decimal integer string, or Long.parseLong throws
     * NumberFormatException. The callback URL is where the payment result is reported to the game
     * server.
     */
    @Override
    public void pay(PayParams params) {
        long money = Long.parseLong(params.money);
        // The multiply is done in long and the divide in double, so money 50 gives 700 / 100.0 =
        // 7.0.
        double price = money * 14 / 100.0;
        String callback = ver.webcdn + "/api2/h365_sdk.php?act=pay&pf=" + PF + "&channel=" + CHANNEL;
        Log.i(TAG, "pay callback:" + callback);
        // One unit of the product, with its name used for both name and description.
        PaymentItem item = new PaymentItem(params.pid, params.pname, price, 1, null, params.pname);
        PaymentData data = new PaymentData(params.orderId, callback, "", item);
    
        sdk.pay(data, sdkToken, new HttpCallback() {
            @Override
            public void onCallback(HttpResult res) {
                Log.i(TAG, "pay callback:" + res.statusCode + " " + res.data);
                // Only statuses 200 to 205 go on to onPayRes; any other status is logged and the
                // payment ends there with no message.
                if (res.statusCode >= 200 && res.statusCode <= 205) {
                    runOnUiThread(()->{ onPayRes(res.data); });
                }
            }
        });
    }

    /**
     * Opens the payment page only when code is 1 and paymentStatus is 0; other values return
     * quietly, and a malformed reply is only logged.
     */
    private void onPayRes(String res) {
        try {
            JSONObject json = new JSONObject(res);
            int code = json.getInt("code");
            if (code != 1) return;

            JSONObject data = json.getJSONObject("data");
            int paymentStatus = data.getInt("paymentStatus");
            if (paymentStatus != 0) return;

            String paymentId = data.getString("paymentId");
            String transactionUrl = data.getString("transactionUrl");
            sdk.openPaymentURL(transactionUrl, paymentId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onPayResError:" + e.getMessage());
        }
    }

    /**
     * Called from the page through the bridge, which has already moved the call onto the UI
     * thread.
     */
    @Override
    public void onViewLoadVisible(boolean visible) {
        this.optionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * data is a JSON array whose first element is the chapter, and only type 1 is handled. Chapter
     * 0 or a missing first element sends a registration event, any other value a login event, and
     * other types are ignored. Invalid JSON is rethrown as an unchecked exception.
     */
    @Override
    public void uploadUserData(long type, String data) {
        try {
            JSONArray json = new JSONArray(data);
            if (type == 1) {
                int roleChapter = json.optInt(0, 0);
                if (roleChapter == 0) {
                    sdk.getDataAnalystManager().completedRegistrationEvent();
                }
                else {
                    sdk.getDataAnalystManager().loginEvent();
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Amounts the page asks about are multiplied by 14, so 5 becomes 70.
     */
    @Override
    public long getPayMoney(long money) {
        return money * 14;
    }

}
