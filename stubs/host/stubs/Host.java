/*
 * The host's part of Android for the start and the tests, on top of Robolectric, which records
 * started activities and services but starts none. It launches the manifest's launcher activity,
 * starts the activities and services the app asks for (a VIEW intent routed by the manifest's
 * filters, onNewIntent for CLEAR_TOP, SINGLE_TOP and singleTask), answers a permission request as a
 * user would (grants it), runs the main looper with its clock moving, plays the browser on the
 * overlay page (fetches it, submits a user name, hands the redirect to the WebView's client) and
 * the game WebView's engine (asks its client for each page it loads), and gives a TextureView its
 * surface, with a media player that takes any source as one second of video. It prints each screen
 * text as it changes. It is not Android: nothing is drawn or decoded.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtevel.sgbl.Version;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class Host {
    private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Every screen text, dialog, toast, page and outside link, in order, as printed. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /** VIEW intents that no activity of the app takes (the system browser). */
    public final List<String> browserUrls = new ArrayList<>();
    /** The last page each game WebView was served, with its status. */
    public final Map<String, Integer> served = new HashMap<>();
    public String userName = "player1";
    public boolean signIn = true;

    private final PrintStream out;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<WebView, String> loaded = new IdentityHashMap<>();
    private int toasts = ShadowToast.shownToastCount();

    public Host(PrintStream out) {
        this.out = out;
        // Every source gets a 1000 ms length and a 0 ms prepare delay; a real MediaPlayer takes
        // both from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                watchTexts(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle state) { }
            @Override
            public void onActivityStarted(Activity activity) { }
            @Override
            public void onActivityResumed(Activity activity) { }
            @Override
            public void onActivityPaused(Activity activity) { }
            @Override
            public void onActivityStopped(Activity activity) { }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Points the app's settings at the stand-ins: the mirror list and the manifest's *_URL meta-data. */
    public void pointAt(GameServer game, PlatformServer platform) {
        Version.cdnSearchUrls = new String[]{game.mirrorUrl()};
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("SDK_CONFIG_URL", platform.sdkConfigUrl());
        meta.putString("DOMAIN_CONFIG_URL", platform.configUrls.get(0));
        meta.putString("EVENT_RECORD_DOMAIN_URL", platform.base + PlatformServer.API);
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        ActivityInfo info = found.get(0).activityInfo;
        main.setClassName(info.packageName, info.name);
        start(main);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : stack) {
            if (type.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    /** Runs the host until the condition holds; false when the time runs out first. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Runs the host for a while, as time passing with nothing to wait for. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) start(intent);
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        answerPermissions();
        removeFinished();
        watchScreens();
        playWebViews();
        giveSurfaces();
    }

    /** Ends every activity, as when the app's task is removed. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        PackageManager pm = app.getPackageManager();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog: answerPermissions answers it
        }
        if (intent.getComponent() == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                // Nothing is opened here: the link is only recorded and printed. Android would
                // hand it to another app, or throw ActivityNotFoundException when no app takes it.
                browserUrls.add(String.valueOf(intent.getData()));
                print("[浏览器] 打开 " + intent.getData());
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            int existing = indexOf(type);
            // Here CLEAR_TOP alone reuses the instance through onNewIntent, while Android finishes
            // and recreates a standard-mode activity unless SINGLE_TOP is set too. Only the flag
            // counts: the singleTop and singleInstance launch modes are never checked.
            boolean reuse = existing >= 0 && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && existing == stack.size() - 1));
            if (reuse) {
                while (stack.size() > existing + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> c = stack.get(existing);
                c.newIntent(intent);
                c.resume();
                return;
            }
            // The covered activity is only paused. On a device it would also be stopped, so here
            // it gets no onStop until it is finished or closed.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            stack.add(c);
            print("[" + type.getSimpleName() + "] 启动" + (intent.getData() != null ? " " + intent.getData() : ""));
            c.setup();
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
    }

    private int indexOf(Class<?> type) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type) return i;
        }
        return -1;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(type);
            if (c == null) {
                c = Robolectric.buildService(type, intent).create();
                services.put(type, c);
            }
            // One instance per service class is kept, and every start passes startId 1, where
            // Android counts up. A service that stops itself is never destroyed here, so later
            // starts reach the same instance.
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerPermissions() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request == null || !seen.add(request)) continue;
            // Every request is granted, as if the user always tapped allow. The array is all zeros
            // because PERMISSION_GRANTED is 0. No dialog appears, and a denial never happens.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private void removeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> c = stack.remove(i);
            if (!activity.isDestroyed()) c.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
        }
    }

    private void watchScreens() {
        for (ActivityController<? extends Activity> c : stack) {
            String name = c.get().getClass().getSimpleName();
            watchTexts(name, c.get().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !seen.add(dialog)) continue;
            if (dialog instanceof AlertDialog) {
                org.robolectric.shadows.ShadowAlertDialog shadow = Shadow.extract(dialog);
                String text = ((shadow.getTitle() == null ? "" : shadow.getTitle() + " ") + (shadow.getMessage() == null ? "" : shadow.getMessage())).trim();
                if (!text.isEmpty()) print("[对话框] " + text);
            }
        }
        int count = ShadowToast.shownToastCount();
        if (count != toasts) {
            toasts = count;
            print("[提示] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Every view of the given type in the tree under root. */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), type, found);
        }
        return found;
    }

    private void watchTexts(String screen, View root) {
        for (TextView text : views(root, TextView.class, new ArrayList<>())) {
            if (!seen.add(text)) continue;
            if (text.getText().length() > 0 && text.getId() != View.NO_ID) print("[" + screen + "] " + text.getText());
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    print("[" + screen + "] " + s);
                }
            });
        }
    }

    private void giveSurfaces() {
        for (ActivityController<? extends Activity> c : stack) {
            for (TextureView texture : views(c.get().getWindow().getDecorView(), TextureView.class, new ArrayList<>())) {
                if (texture.getSurfaceTextureListener() != null && seen.add(texture)) {
                    // The surface comes once per TextureView, as soon as its listener is set, and
                    // is always 1280 by 720. Android gives it only after layout, at the view's own
                    // size, and later reports resizes and destruction. Neither ever happens here.
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
                }
            }
        }
    }

    /** Every WebView on a screen or in a showing dialog. */
    public List<WebView> webViews() {
        List<WebView> found = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) views(c.get().getWindow().getDecorView(), WebView.class, found);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) views(dialog.getWindow().getDecorView(), WebView.class, found);
        }
        return found;
    }

    private void playWebViews() {
        for (WebView webView : webViews()) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url == null || url.equals(loaded.get(webView))) continue;
            loaded.put(webView, url);
            Uri uri = Uri.parse(url);
            // Only http pages on .local hosts are passed to the client's shouldInterceptRequest. A
            // real WebView asks the client about every request it makes.
            if ("http".equals(uri.getScheme()) && uri.getHost() != null && uri.getHost().endsWith(".local")) {
                serve(webView, uri);
            } else {
                browse(webView, url, shadowOf(webView).getLastAdditionalHttpHeaders());
            }
        }
    }

    /** The game WebView's engine: asks the page of the WebView's client. */
    public WebResourceResponse serve(WebView webView, Uri uri) {
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(uri));
        // A null response counts as 404 here. A real WebView would load the page from the network
        // itself when the client returns null.
        int status = response == null ? 404 : response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        String body = "";
        try {
            if (response != null && response.getData() != null) {
                body = new String(StubServer.readAll(response.getData()), StandardCharsets.UTF_8);
                response.setData(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            status = 500;
        }
        served.put(uri.getHost() + uri.getPath(), status);
        print("[WebView] " + uri + " -> " + status + " " + body);
        return response;
    }

    /** The overlay browser: fetches the page, signs in on a login form and follows its redirect. */
    private void browse(WebView webView, String url, Map<String, String> headers) {
        try {
            print("[浏览器] " + url + (headers == null || headers.isEmpty() ? "" : " " + headers));
            String[] page = StubServer.fetch(url, headers, null);
            print("[浏览器] " + page[0] + " " + page[1].replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            Matcher form = FORM.matcher(page[1]);
            if (!signIn || !form.find()) return;
            StringBuilder fields = new StringBuilder();
            Matcher input = INPUT.matcher(page[1]);
            while (input.find()) {
                Matcher name = NAME.matcher(input.group());
                Matcher value = VALUE.matcher(input.group());
                if (!name.find()) continue;
                String text = name.group(1).equals("username") ? userName
                        : value.find() ? value.group(1).replace("&quot;", "\"").replace("&amp;", "&") : "";
                fields.append(fields.length() == 0 ? "" : "&").append(name.group(1)).append('=')
                        .append(java.net.URLEncoder.encode(text, StandardCharsets.UTF_8));
            }
            print("[浏览器] 输入用户名 " + userName + " 并提交");
            String[] answer = StubServer.fetch(new URL(new URL(url), form.group(1)).toString(), null, fields.toString());
            if (answer[2] != null) {
                print("[浏览器] 跳转 " + answer[2]);
                // Only the redirect target is offered, and the request says it is no redirect. A
                // real WebView marks a server redirect with isRedirect true.
                if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(Uri.parse(answer[2])))) {
                    webView.loadUrl(answer[2]);
                }
            }
        } catch (IOException e) {
            print("[浏览器] " + url + " 打不开: " + e);
        }
    }

    private static WebResourceRequest request(Uri uri) {
        // The request is always for the main frame, is always a GET and carries no headers. A real
        // WebView reports each of these per request.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() { return uri; }
            @Override
            public boolean isForMainFrame() { return true; }
            @Override
            public boolean isRedirect() { return false; }
            @Override
            public boolean hasGesture() { return false; }
            @Override
            public String getMethod() { return "GET"; }
            @Override
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private void print(String line) {
        lines.add(line);
        out.println(line);
    }
}
