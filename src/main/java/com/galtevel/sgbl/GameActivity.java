/*
 * Base activity that runs the game in a WebView and serves its files locally. Requests to the game
 * host are answered from patch, bundled or downloaded files after native decryption, and requests
 * to the assets host straight from the APK assets. Pages call the activity through the "android"
 * JavaScript bridge, which moves most calls to the UI thread and forwards them to hooks that
 * subclasses override, such as onLogin, logout and pay. Subclasses do the platform login and then
 * load the game with enterGameBySign, which reads CDN values from Version.Inst(), so that must be
 * filled first.
 */
package com.galtevel.sgbl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity {

    /**
     * Key cycled over the first bytes of each downloaded video by modifyFileHeader.
     */
    private static final String VIDEO_HEAD_KEY = "Kv2f+J!u=twBsSv}";

    public static final String TAG = "GameActivity";

    /**
     * Virtual hosts that are never fetched from the network; MyWebClient intercepts both and
     * answers from local files.
     */
    public static final String GAME_HOST = "game.local";
    public static final String GAME_URL = "http://" + GAME_HOST;

    public static final String ASSETS_HOST = "assets.local";
    public static final String ASSETS_URL = "http://" + ASSETS_HOST;

    /**
     * Sent to the page as beauty=1 or beauty=0 by getConfParams; it is static, so a change affects
     * every game URL built afterwards.
     */
    public static boolean CONF_BEAUTY = true;

    protected WebView gameWebView;
    protected Version ver;
    /**
     * Set by enterGameBySign and by subclasses after login.
     */
    public String openId;
    public String userOpenId;

    static {
        // Loaded when this class is first used, before any Adapter native method can run.
        System.loadLibrary("adapter");
    }

    // XORs the first 4 KB of the downloaded video with the header key, in place
    public static void modifyFileHeader(String path) {
        File file = new File(path);
        if (!file.exists()) return ;
        byte[] head = new byte[1024 * 4];
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // For a file shorter than the buffer, headLength is below 4096 and only that many
                // bytes change; an empty file reads -1 and is left as it is.
                int headLength = raf.read(head);
                if (headLength == -1) return;
                byte[] key = VIDEO_HEAD_KEY.getBytes();
                for (int i = 0; i < headLength; i++) {
                    // XOR with the same key undoes itself, so running this twice on one file
                    // restores its bytes.
                    head[i] ^= key[i % key.length];
                }
                // The read moved the file pointer past the header, so it has to go back to 0
                // before writing over the same bytes.
                raf.seek(0);
                raf.write(head, 0, headLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep-screen-on is cleared in onPause and onDestroy and added again in onResume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Native init runs before the WebView and its client are built, since the client calls
        // calcName and decrypt when serving pages.
        Adapter.init();
        this.gameWebView = createWebView();
        this.ver = Version.Inst();
    }

    public WebView createWebView() {
        WebView wv = new WebView(this);
        WebSettings wSet = wv.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setDomStorageEnabled(true);
        wSet.setAllowFileAccess(true);
        wSet.setDatabaseEnabled(true);
        wSet.setAllowFileAccessFromFileURLs(false);
        wSet.setAllowUniversalAccessFromFileURLs(false);
        wSet.setAllowContentAccess(true);
        // Page scripts see WebInterface as window.android.
        wv.addJavascriptInterface(new WebInterface(this), "android");
        wv.setWebViewClient(new MyWebClient(this));
        // Added on top of the activity content, so views a subclass adds after super.onCreate sit
        // above the WebView.
        addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return wv;
    }

    public void enterGameBySign(String pf, String channel, String openid, String tt, String noce, String sign) {
        this.openId = openid;
        // gmcdn is URL-encoded and getConfParams adds the beauty flag; with CONF_BEAUTY true the
        // URL ends in &beauty=1.
        String url = GAME_URL + "/index.html?plat=android&pf=" + pf + "&channel=" + channel + "&openId=" + openid + "&tt=" + tt + "&noce=" + noce + "&sign=" + sign + "&gmcdn=" + URLEncoder.encode(Version.Inst().gmcdn) + getConfParams();
        Log.i(TAG, "enterGameBySign:" + url);
        gameWebView.loadUrl(url);
    }

    public void enterGameByTest() {
        // Loads the game as the developer platform with no openId or signature.
        String url = GAME_URL + "/index.html?plat=android&pf=developer&gmcdn=" + URLEncoder.encode(Version.Inst().gmcdn) + getConfParams();
        Log.i(TAG, "enterGameByTest:" + url);
        gameWebView.loadUrl(url);
    }

    /**
     * Loads a page from the assets host, which is served from the APK assets folder.
     */
    public void enterEmpty() {
        gameWebView.loadUrl(ASSETS_URL + "/empty.html");
    }

    protected String getConfParams() {
        return "&beauty=" + (CONF_BEAUTY ? "1" : "0");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Asks before finishing; super is never called, so Back alone never closes the game.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Default hooks do nothing; subclasses override the ones their platform needs.
     */
    protected void onLogin(String sdkToken) { }
    protected void onLogout() { }

    public void openBrowser(String url) {
        runOnUiThread(()->{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });
    }

    public void logout() { }
    public void openService() { }
    public void pay(PayParams params) { }

    public boolean isShowLogout() { return false; }
    public boolean isShowService() { return false; }

    public void onViewLoadVisible(boolean visible) { }

    public void onCustomJSCall(String method, String data) { }

    /**
     * Default currency symbol and unchanged pay amount, used by subclasses that don't override
     * them.
     */
    public String getCurrencyName() { return "￥"; }

    public long getPayMoney(long money) { return money; }

    public long getAppVersion() {
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Default only logs; the bridge sends the page's first argument here as chapterId.
     */
    public void uploadUserData(long chapterId, String chapterName) {
        Log.i(TAG, "uploadUserData:" + chapterId + "  " + chapterName);
    }

    public void uploadActionData(long type, String data) {
    }

    /**
     * Static, so it holds the activity only through ctx; the writable path is looked up once, when
     * the client is built.
     */
    static class MyWebClient extends WebViewClient {

        Activity ctx;
        String writablePath;

        public MyWebClient(Activity ctx) {
            this.ctx = ctx;
            writablePath = SubPack.Inst().getWritePath(ctx);
        }

        // Game files are looked up in patch, then bundled assets, then downloaded packs, and decrypted
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String host = uri.getHost();
            // Drops the leading slash so the path is relative, as calcName and the assets folder
            // use it.
            String path = uri.getPath().substring(1);
            if (GAME_HOST.equals(host)) {
                try {
                    InputStream input = null;
                    // Every location stores the file under the calcName result plus .dat, so one
                    // name is checked in patch, assets and pack.
                    String asset = Adapter.calcName(path);
                    String writableFile = writablePath + "/pack/" + asset + ".dat";
                    String patchFile = writablePath + "/patch/" + asset + ".dat";
                    File patch = new File(patchFile);
                    if (patch.exists()) input = new FileInputStream(patch);
                    if (input == null) {
                        String assetFile = "pack/" + asset + ".dat";
                        try {
                            input = ctx.getAssets().open(assetFile);
                        } catch (IOException e) { }
                    }
                    if (input == null) {
                        File pack = new File(writableFile);
                        if (pack.exists()) input = new FileInputStream(pack);
                    }
                    if (input == null) {
                        // A file found nowhere gets a 404 instead of being fetched from the
                        // network.
                        return new WebResourceResponse("text/html", "UTF-8", 404, "404", null, null);
                    }
                    // The whole file is read and decrypted in memory, and the response is served
                    // from the resulting byte array.
                    byte[] data = new byte[input.available()];
                    input.read(data);
                    input.close();
                    data = Adapter.decrypt(data);
                    ByteArrayInputStream decryptStream = new ByteArrayInputStream(data);
                    // Every game file is served with the MIME type text/html, whatever its
                    // extension.
                    return new WebResourceResponse("text/html", "UTF-8", decryptStream);
                } catch (IOException e) {
                    return new WebResourceResponse("text/html", "UTF-8", 404, "404", null, null);
                }
            } else if (ASSETS_HOST.equals(host)) {
                try {
                    // Asset host files come straight from the APK assets with no decryption.
                    InputStream input = ctx.getAssets().open(path);
                    return new WebResourceResponse("text/html", "UTF-8", input);
                } catch (IOException e) {
                    return new WebResourceResponse("text/html", "UTF-8", 404, "404", null, null);
                }
            }
            // Any other host is left to load normally.
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Bridge methods run on a WebView background thread. Those that call hooks are posted to the
     * UI thread, while getters return at once on the calling thread.
     */
    class WebInterface {

        private GameActivity ctx;

        public WebInterface(GameActivity ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void onLogin(String token) {
            ctx.runOnUiThread(()->{ ctx.onLogin(token); });
        }

        @JavascriptInterface
        public void onLogout() {
            ctx.runOnUiThread(()->{ ctx.onLogout(); });
        }

        @JavascriptInterface
        public void logout() {
            ctx.runOnUiThread(()->{ ctx.logout(); });
        }

        @JavascriptInterface
        public void openService() {
            ctx.runOnUiThread(()->{ ctx.openService(); });
        }

        @JavascriptInterface
        public boolean isShowLogout() {
            // Runs on the bridge thread, so these overrides must not touch views.
            return ctx.isShowLogout();
        }

        @JavascriptInterface
        public boolean isShowService() {
            return ctx.isShowService();
        }

        @JavascriptInterface
        public void onViewLoadVisible(boolean loadView) {
            ctx.runOnUiThread(()->{ ctx.onViewLoadVisible(loadView); });
        }

        @JavascriptInterface
        public void onCustomJSCall(String method, String data) {
            ctx.runOnUiThread(()->{ ctx.onCustomJSCall(method, data); });
        }

        @JavascriptInterface
        public String getCurrencyName() {
            return ctx.getCurrencyName();
        }

        @JavascriptInterface
        public long getPayMoney(long money) {
            return ctx.getPayMoney(money);
        }

        @JavascriptInterface
        public void uploadUserData(long roleChapter, String chapterName) {
            ctx.runOnUiThread(()->{ ctx.uploadUserData(roleChapter, chapterName); });
        }

        @JavascriptInterface
        public void uploadActionData(long type, String content) {
            ctx.runOnUiThread(()->{ ctx.uploadActionData(type, content);});
        }

        @JavascriptInterface
        public void pay(String pps) {
            Log.i(TAG, "pay:" + pps);
            // Parsed on the bridge thread, then handed to pay on the UI thread.
            PayParams params = new PayParams().parse(pps);
            ctx.runOnUiThread(()->{ ctx.pay(params); });
        }

        @JavascriptInterface
        public String getInfo() {
            // Returns the version and CDN info plus both virtual host URLs as one JSON string for
            // the page.
            Version v = Version.Inst();
            JSONObject json = new JSONObject();
            try {
                json.put("patch", v.patch);
                json.put("patchUrl", v.patchUrl);
                json.put("vdUrl", v.vdUrl);
                json.put("webcdn", v.webcdn);
                json.put("gmcdn", v.gmcdn);
                json.put("LOCAL_URL", GAME_URL);
                json.put("ASSETS_URL", ASSETS_URL);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return json.toString();
        }

        @JavascriptInterface
        public void playVideo(String videoName) {
            // The video is fetched as videoName plus .mdat under vdUrl.
            String file = "/" + videoName + ".mdat";
            String url = Version.Inst().vdUrl + file;
            Log.i(TAG, "playVideo:" + url);
            VideoPlay.Setting setting = new VideoPlay.Setting();
            setting.closeBtn = 1;
            setting.pipeLine = new VideoPlay.PipeLine() {
                @Override
                public void OnStartPlay(VideoPlay.Video video) {
                }
                @Override
                public void OnStartDownload(VideoPlay.Video video) {
                }
                @Override
                public void OnComDownload(VideoPlay.Video video) {
                    // Changes the header of the downloaded file in place once the download has
                    // finished.
                    modifyFileHeader(video.filePath);
                }
            };
            VideoPlay.Inst().play(ctx, videoName, url, setting);
        }

    }
}
