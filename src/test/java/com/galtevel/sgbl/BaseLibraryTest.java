/*
 * Checks base-library classes one at a time, each with its own Robolectric activity instead of the
 * full launch. They cover the game URL, the apk version check, StoreUtils defaults and round
 * trips, Httpc answers, PayParams parsing and the .mdat header transform.
 */
package com.galtevel.sgbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galtevel.jlsh.h365.H365StartupActivity;
import com.galtevel.jlsh.h365.HostedTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base library calls. */
public class BaseLibraryTest extends HostedTest {

    @Test
    public void enterGameByTestAndEnterEmptyLoadTheirPages() {
        // gmcdn must be set before the URL is built; it is URL-encoded into the gmcdn parameter.
        Version.Inst().gmcdn = game.base + "/gm";
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.enterGameByTest();
        assertEquals("http://game.local/index.html?plat=android&pf=developer&gmcdn=http%3A%2F%2F127.0.0.1%3A"
                + game.base.substring(game.base.lastIndexOf(':') + 1) + "%2Fgm&beauty=1", shadowOf(activity.gameWebView).getLastLoadedUrl());
        activity.enterEmpty();
        assertEquals("http://assets.local/empty.html", shadowOf(activity.gameWebView).getLastLoadedUrl());
    }

    @Test
    public void checkApkVersionAsksOnlyForANewerApkWithAUrl() throws Exception {
        H365StartupActivity activity = Robolectric.buildActivity(H365StartupActivity.class).create().get();
        // With the apkVersion loaded at creation, the check returns true, meaning startup may go
        // on without a prompt.
        assertTrue(activity.checkApkVersion("h365"));
        // h365 names version 5 with a URL, old names version 1, and nourl names version 5 with an
        // empty URL.
        activity.ver.apkVersion = new JSONObject("{\"h365\":[5,\"http://apk.example/a.apk\"],\"old\":[1,\"http://apk.example/b.apk\"],\"nourl\":[5,\"\"]}");
        // An unknown key, an older version and an empty URL each return true, and none of them
        // opens a dialog.
        assertTrue(activity.checkApkVersion("other"));
        assertTrue(activity.checkApkVersion("old"));
        assertTrue(activity.checkApkVersion("nourl"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only a newer version with a URL returns false and shows the update dialog.
        assertFalse(activity.checkApkVersion("h365"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void storeUtilsKeepValuesAndGiveDefaults() {
        // On unset keys each getter returns the default passed in, and getString returns "".
        assertEquals(5, StoreUtils.getInt(app, "i", 5));
        assertEquals(6L, (long) StoreUtils.getLong(app, "l", 6));
        assertEquals(1.5f, StoreUtils.getFloat(app, "f", 1.5f), 0);
        assertTrue(StoreUtils.getBoolean(app, "b", true));
        assertEquals("", StoreUtils.getString(app, "s"));
        StoreUtils.putInt(app, "i", 1);
        StoreUtils.putlong(app, "l", 2);
        StoreUtils.putFloat(app, "f", 3f);
        StoreUtils.putBoolean(app, "b", false);
        StoreUtils.putString(app, "s", "x");
        assertEquals(1, StoreUtils.getInt(app, "i", 5));
        assertEquals(2L, (long) StoreUtils.getLong(app, "l", 6));
        assertEquals(3f, StoreUtils.getFloat(app, "f", 1.5f), 0);
        assertFalse(StoreUtils.getBoolean(app, "b", true));
        assertEquals("x", StoreUtils.getString(app, "s"));
    }

    @Test
    public void httpcGetAnswersBodyOrError() {
        H365StartupActivity activity = Robolectric.buildActivity(H365StartupActivity.class).create().get();
        Httpc.Res[] answers = new Httpc.Res[2];
        // The mirror answers with the cdn address; runUntil waits for both callbacks because they
        // arrive asynchronously.
        Httpc.get(activity, game.mirrorUrl(), r -> answers[0] = r);
        Httpc.get(activity, game.base + "/missing", r -> answers[1] = r);
        assertTrue(host.runUntil(() -> answers[0] != null && answers[1] != null, 5000));
        assertNull(answers[0].err);
        assertEquals(game.base + "/cdn", answers[0].body);
        // A failed request carries the status text in err and leaves body null.
        assertEquals("Not Found", answers[1].err);
        assertNull(answers[1].body);
    }

    @Test
    public void payParamsParseStopsAtTheFirstMissingField() {
        // A full object fills every field, including orderId, money and pf.
        PayParams full = new PayParams().parse("{\"zone\":\"1\",\"zoneName\":\"S1\",\"uid\":\"u\",\"roleName\":\"r\",\"roleLevel\":\"2\","
                + "\"roleCoin\":\"3\",\"orderId\":\"o\",\"pname\":\"p\",\"pid\":\"id\",\"money\":\"100\",\"pf\":\"h365\"}");
        assertEquals("o", full.orderId);
        assertEquals("100", full.money);
        assertEquals("h365", full.pf);
        // Fields are read in order and parsing stops at the first absent one: uid is missing, so
        // orderId stays "" even though it is present, while zoneName, read earlier, is set.
        PayParams part = new PayParams().parse("{\"zone\":\"1\",\"zoneName\":\"S1\",\"orderId\":\"o\"}");
        assertEquals("S1", part.zoneName);
        assertEquals("", part.orderId);
        // Input that is not JSON leaves the fields at "".
        assertEquals("", new PayParams().parse("not json").zone);
    }

    @Test
    public void modifyFileHeaderTransformsAShortFileWholeAndSkipsAMissingOne() throws Exception {
        File missing = new File(app.getFilesDir(), "missing.mdat");
        // A missing file raises nothing and is not created.
        GameActivity.modifyFileHeader(missing.getPath());
        assertFalse(missing.exists());
        File small = new File(app.getFilesDir(), "small.mdat");
        // Ten zero bytes, fewer than the 4096 changed in VideoTest; every byte becomes non-zero
        // and the length stays 10.
        byte[] data = new byte[10];
        Files.write(small.toPath(), data);
        GameActivity.modifyFileHeader(small.getPath());
        byte[] changed = Files.readAllBytes(small.toPath());
        assertEquals(10, changed.length);
        for (byte b : changed) assertTrue(b != 0);
        assertFalse(Arrays.equals(data, changed));
    }
}
