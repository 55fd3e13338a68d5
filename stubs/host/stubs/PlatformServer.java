/*
 * Stand-in for the H365 platform (sign-in, user API and billing) on loopback. It is not the real
 * platform: it serves the domain config, the SDK config, a login page that signs in any user name,
 * the readiness check, the /api/v1/ endpoints the SDK calls, and a payment page. Tokens and
 * payments live in memory. A payment stays unpaid unless a test calls markPaid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer extends StubServer {
    public static final String API = "/api/v1/";

    /** The domain config it serves; tests may put dead entries first. */
    public final List<String> configUrls = new ArrayList<>();
    public final List<String> loginUrls = new ArrayList<>();
    public final List<String> apiDomains = new ArrayList<>();
    /** The domain config body it serves instead of the lists, when a test sets one. */
    public volatile String domainConfig;
    /** The SDK config JSON it serves. */
    public volatile String sdkConfig = "{\"adsOn\":true,\"languages\":{\"zh-TW\":\"zh-TW\",\"en-US\":\"en-US\"}}";

    private final Map<String, String> tokens = new ConcurrentHashMap<>();      // token -> user name
    private final Map<String, String> userIds = new ConcurrentHashMap<>();     // user name -> uuid
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>(); // paymentId -> payment
    private final Map<String, String> orders = new ConcurrentHashMap<>();      // orderId -> paymentId
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    public PlatformServer() {
        configUrls.add(base + "/domain.json");
        loginUrls.add(base + "/login");
        apiDomains.add(base);
    }

    public String sdkConfigUrl() {
        return base + "/sdk-config.json";
    }

    /** Issues a token for the user, making the user on first sign-in. */
    public String signIn(String userName) {
        userIds.computeIfAbsent(userName, n -> UUID.nameUUIDFromBytes(n.getBytes(StandardCharsets.UTF_8)).toString());
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userName);
        return token;
    }

    public void markPaid(String paymentId) {
        paid.add(paymentId);
    }

    @Override
    protected void handle(HttpExchange ex, String path, Map<String, String> query, String body) throws Exception {
        String method = ex.getRequestMethod();
        if (path.equals("/domain.json") && domainConfig != null) {
            send(ex, 200, "application/json", domainConfig);
        } else if (path.equals("/domain.json")) {
            send(ex, 200, "application/json", new JSONObject().put("configUrls", new JSONArray(configUrls))
                    .put("loginUrls", new JSONArray(loginUrls)).put("apiDomains", new JSONArray(apiDomains)).toString());
        } else if (path.equals("/sdk-config.json")) {
            send(ex, 200, "application/json", sdkConfig);
        } else if (path.equals("/readiness")) {
            send(ex, 200, "text/plain", "OK");
        } else if (path.equals("/login") && method.equals("GET")) {
            send(ex, 200, "text/html", loginPage(query.getOrDefault("callback", "")));
        } else if (path.equals("/login")) {
            Map<String, String> form = parseQuery(body);
            String user = form.getOrDefault("username", "");
            if (user.isEmpty()) {
                send(ex, 400, "text/html", loginPage(form.getOrDefault("callback", "")));
                return;
            }
            boolean isNew = !userIds.containsKey(user);
            String token = signIn(user);
            System.out.println("[H365 平台] " + user + " 登录, token " + token);
            String callback = form.get("callback");
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "token=" + token + "&newUserInService=" + isNew);
            send(ex, 302, "text/html", "");
        } else if (path.startsWith("/pay/")) {
            JSONObject payment = payments.get(path.substring(5));
            String id = ex.getRequestHeaders().getFirst("paymentId");
            if (payment == null || !path.substring(5).equals(id)) {
                send(ex, 404, "text/html", "<html><body>H365 付款：找不到订单</body></html>");
                return;
            }
            send(ex, 200, "text/html", "<html><body>H365 付款 " + payment.getString("orderId") + " "
                    + payment.getJSONObject("item").optDouble("price") + " 状态：" + (paid.contains(id) ? "已付款" : "未付款") + "</body></html>");
        } else if (path.startsWith(API)) {
            api(ex, path.substring(API.length()), method, query, body);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void api(HttpExchange ex, String endpoint, String method, Map<String, String> query, String body) throws Exception {
        if (endpoint.equals("cps/track") && method.equals("POST")) {
            json(ex, 200, new JSONObject().put("code", 0));
            return;
        }
        if (endpoint.equals("user/login") && method.equals("POST")) {
            String user = new JSONObject(body).optString("username");
            json(ex, 200, user.isEmpty() ? new JSONObject().put("code", 1).put("message", "username is required")
                    : new JSONObject().put("code", 0).put("data", signIn(user)));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String user = tokens.get(token);
        if (user == null) {
            json(ex, 401, new JSONObject().put("code", -4).put("message", "Invalid Token"));
            return;
        }
        String uuid = userIds.get(user);
        JSONObject profile = new JSONObject().put("uuid", uuid).put("userSn", "SN" + uuid.substring(0, 8)).put("name", user);
        switch (method + " " + endpoint) {
            case "GET user":
            case "GET user/get-user-info":
                json(ex, 200, new JSONObject().put("code", 0).put("data", profile));
                break;
            case "POST user/authentication":
                JSONObject params = new JSONObject(body);
                int code = params.optString("merchantId").isEmpty() ? -1 : params.optString("serviceId").isEmpty() ? -2 : 0;
                json(ex, 200, new JSONObject().put("code", code).put("data", code == 0 ? uuid : null));
                break;
            case "POST user/logout":
                tokens.remove(token);
                System.out.println("[H365 平台] " + user + " 注销");
                json(ex, 200, new JSONObject().put("code", 0));
                break;
            case "POST payment":
                JSONObject payment = new JSONObject(body);
                if (!payment.has("orderId") || !payment.has("item")) {
                    json(ex, 400, new JSONObject().put("code", -1).put("message", "orderId and item are required"));
                    break;
                }
                if (payment.getJSONObject("item").optDouble("price") <= 0) {
                    json(ex, 200, new JSONObject().put("code", -2).put("message", "price must be positive"));
                    break;
                }
                String orderId = payment.getString("orderId");
                String existing = orders.get(orderId);
                if (existing != null && paid.contains(existing)) {
                    json(ex, 200, new JSONObject().put("code", 1).put("data", new JSONObject().put("paymentId", existing).put("paymentStatus", 1)));
                    break;
                }
                String paymentId = "P" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                payments.put(paymentId, payment);
                orders.put(orderId, paymentId);
                json(ex, 200, new JSONObject().put("code", 1).put("data", new JSONObject().put("paymentId", paymentId)
                        .put("paymentStatus", 0).put("transactionUrl", base + "/pay/" + paymentId)));
                break;
            case "GET notification/unread/count":
                json(ex, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("count", 0)));
                break;
            default:
                json(ex, 404, new JSONObject().put("code", -1).put("message", "unknown endpoint " + endpoint));
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws Exception {
        send(ex, status, "application/json", body.toString());
    }

    private static String loginPage(String callback) throws Exception {
        return "<html><head><title>H365 登录</title></head><body><h1>H365</h1>"
                + "<form method=\"post\" action=\"/login\">"
                + "<input type=\"hidden\" name=\"callback\" value=\"" + callback.replace("\"", "&quot;") + "\">"
                + "<input type=\"text\" name=\"username\"><button type=\"submit\">登录</button>"
                + "</form></body></html>";
    }
}
