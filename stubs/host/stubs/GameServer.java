/*
 * Stand-in for the game's CDN and game server on loopback. It is not the real server: it makes a
 * small sample release itself (version.json, a sub pack holding pack/index.html.dat, patches 1 and
 * 2, a video) and answers the H365 login (act=login) after checking the token with the platform
 * stand-in. Game files are plain: the libadapter stand-in passes them through.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends StubServer {
    public static final String INDEX_HTML = "<html><body>sgbl game index</body></html>";
    private static final String SIGN_KEY = "stub-sign-key";

    /** Files served by path. Tests may replace any of them. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Users (by name) the game server refuses to log in. */
    public final Set<String> bannedUsers = ConcurrentHashMap.newKeySet();
    /** Path -> how many more requests of it fail with 500. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final PlatformServer platform;

    public GameServer(PlatformServer platform) throws Exception {
        this.platform = platform;
        put("/mirror/url.txt", base + "/cdn");
        put("/cdn/version.json", version().toString());
        files.put("/cdn/pack/pack1.zip", zip("pack/index.html.dat", INDEX_HTML));
        patch(1, "old.js.dat", "var patch = 1;");
        patch(2, "main.js.dat", "var patch = 2;");
        put("/cdn/patch/2/patch.json", new JSONObject()
                .put("old", new JSONObject().put("file", "old.js.dat").put("md5", md5("var patch = 1;")).put("patch", 1).put("size", 14))
                .put("main", new JSONObject().put("file", "main.js.dat").put("md5", md5("var patch = 2;")).put("patch", 2).put("size", 14)).toString());
        byte[] video = new byte[6000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        files.put("/cdn/vd/intro.mdat", video);
    }

    public String mirrorUrl() {
        return base + "/mirror/url.txt";
    }

    /** The version.json it serves at first: pack1, patch 2, APK gate at versionCode 1. */
    public JSONObject version() throws Exception {
        return new JSONObject().put("webcdn", base + "/web").put("gmcdn", base + "/gm")
                .put("patch", 2).put("patchUrl", base + "/cdn/patch").put("vdUrl", base + "/cdn/vd")
                .put("packName", "pack1").put("packUrl", base + "/cdn/pack/pack1.zip").put("packUnzipCount", 1)
                .put("apkVersion", new JSONObject().put("h365", new JSONArray().put(1).put(base + "/apk/game.apk")));
    }

    public void put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private void patch(int number, String file, String content) {
        put("/cdn/patch/" + number + "/files/" + file, content);
    }

    public static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Override
    protected void handle(HttpExchange ex, String path, Map<String, String> query, String body) throws Exception {
        Integer failing = failures.get(path);
        if (failing != null && failing > 0) {
            failures.put(path, failing - 1);
            send(ex, 500, "text/plain", "failing");
        } else if (path.equals("/web/api2/h365_sdk.php") && "login".equals(query.get("act"))) {
            send(ex, 200, "application/json", login(query.getOrDefault("token", "")).toString());
        } else if (files.containsKey(path)) {
            send(ex, 200, "application/octet-stream", files.get(path));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** Asks the platform who holds the token, then signs the game login for that user. */
    private JSONObject login(String token) throws Exception {
        String[] user = fetch(platform.base + PlatformServer.API + "user", Map.of("Authorization", "Bearer " + token), null);
        if (!user[0].equals("200")) {
            return new JSONObject().put("ret", "token_invalid");
        }
        JSONObject profile = new JSONObject(user[1]).getJSONObject("data");
        if (bannedUsers.contains(profile.getString("name"))) {
            return new JSONObject().put("ret", "banned");
        }
        String openId = profile.getString("uuid");
        String tt = String.valueOf(System.currentTimeMillis() / 1000);
        String noce = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("[游戏服务器] " + profile.getString("name") + " 登录游戏, openId " + openId);
        return new JSONObject().put("ret", "ok").put("data", new JSONObject().put("openId", openId)
                .put("userOpenId", profile.getString("userSn")).put("tt", tt).put("noce", noce)
                .put("sign", sign(openId + tt + noce + SIGN_KEY)));
    }

    private static String sign(String text) throws Exception {
        return hex("SHA-256", text);
    }

    /** The checksum patch.json gives for a file with this content. */
    private static String md5(String content) throws Exception {
        return hex("MD5", content);
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
