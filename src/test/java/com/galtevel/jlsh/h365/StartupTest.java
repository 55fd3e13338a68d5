/*
 * Drives the startup activity end to end against the stubbed game server and then checks four
 * things: the log lines shown, the stored keys, the files under the external files directory and
 * the requests the server received. Each test sets server content or stored keys before
 * host.launch(), because startup reads them as soon as it begins. host.runUntil then runs the app
 * until a condition holds or its time budget runs out. The tests cover the normal pack-and-patch
 * path, mirror fallback and retry, and skipping work already stored. They also cover running
 * without sub-packs, refusing bad patch or zip entries, the apk-version prompt and the back key.
 */
package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galtevel.sgbl.StartupActivity;
import com.galtevel.sgbl.StoreUtils;
import com.galtevel.sgbl.SubPack;
import com.galtevel.sgbl.Version;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

/** Start and update. */
public class StartupTest extends HostedTest {

    /**
     * Root directory under which the tests expect the pack and patch folders and the downloaded
     * zip.
     */
    private String writePath() {
        return app.getExternalFilesDir(null).getPath();
    }

    /**
     * Startup counts as finished once the host holds an H365GameActivity, so this is the stop
     * condition given to runUntil.
     */
    private boolean gameStarted() {
        return host.find(H365GameActivity.class) != null;
    }

    @Test
    public void updatesPackAndPatchThenStartsTheGame() {
        H365StartupActivity startup = (H365StartupActivity) host.launch();
        // runUntil returns false if the game has not started within its budget, which fails the
        // test before any log checks run.
        assertTrue(host.runUntil(this::gameStarted, 20000));

        assertTrue(shown("[H365StartupActivity] 正在获取版本信息..."));
        assertTrue(shown("[H365StartupActivity] 获取版本信息成功"));
        // Download progress lines carry a changing amount, so only their prefix is matched.
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("[H365StartupActivity] 下载进度:")));
        assertTrue(shown("[H365StartupActivity] 解压进度: 1/1"));
        assertTrue(shown("[H365StartupActivity] 解压完成"));
        // The chosen sub-pack name is stored, the zip is unpacked into pack and the zip file
        // itself is gone afterwards.
        assertEquals("pack1", StoreUtils.getString(app, "snk.subPack"));
        assertTrue(new File(writePath() + "/pack/index.html.dat").exists());
        assertFalse(new File(writePath() + "/pack1.zip").exists());
        assertTrue(new File(writePath() + "/patch/old.js.dat").exists());
        assertTrue(new File(writePath() + "/patch/main.js.dat").exists());
        // bl.localPatch holds the newest patch applied: patch 1 (old.js) and patch 2 (main.js)
        // both ran, leaving 2.
        assertEquals(2L, (long) StoreUtils.getLong(app, "bl.localPatch", 0));
        // The startup activity finishes itself once the game activity is open.
        assertTrue(startup.isFinishing());
    }

    @Test
    public void deadMirrorIsSkippedAndFailedVersionJsonRetried() {
        // The first search URL is not served, so the mirror has to answer; its body, game.base +
        // "/cdn", becomes Version.Inst().cdnUrl.
        Version.cdnSearchUrls = new String[]{game.base + "/dead/url.txt", game.mirrorUrl()};
        // The first request for version.json fails once, which forces the retry message checked
        // below.
        game.failures.put("/cdn/version.json", 1);
        host.launch();
        assertTrue(host.runUntil(() -> shown("[H365StartupActivity] 获取版本信息成功"), 10000));
        assertTrue(shown("[H365StartupActivity] 获取版本信息失败，正在重试..."));
        assertTrue(game.received("GET /dead/url.txt"));
        assertEquals(game.base + "/cdn", Version.Inst().cdnUrl);
    }

    @Test
    public void storedPackIsNotDownloadedAndOnlyNewerPatchFilesAre() {
        // With pack1 already stored and patch 1 recorded, no pack is requested and only patch 2
        // files are fetched; patch 1's old.js is not fetched again.
        StoreUtils.putString(app, "snk.subPack", "pack1");
        StoreUtils.putlong(app, "bl.localPatch", 1);
        host.launch();
        assertTrue(host.runUntil(this::gameStarted, 20000));
        assertTrue(shown("[H365StartupActivity] 检查完成"));
        assertFalse(game.received("GET /cdn/pack/"));
        assertTrue(game.received("GET /cdn/patch/2/files/main.js.dat"));
        assertFalse(game.received("GET /cdn/patch/1/files/old.js.dat"));
    }

    @Test
    public void patchWithoutSubPackStillRuns() {
        // SUB_PACK is a static switch seen by every test, so the finally block restores it even
        // when the run fails.
        StartupActivity.SUB_PACK = false;
        try {
            host.launch();
            assertTrue(host.runUntil(this::gameStarted, 20000));
        } finally {
            StartupActivity.SUB_PACK = true;
        }
        // With sub-packs off, no pack is requested but the patches still run up to 2.
        assertFalse(game.received("GET /cdn/pack/"));
        assertEquals(2L, (long) StoreUtils.getLong(app, "bl.localPatch", 0));
    }

    @Test
    public void patchFileNotMatchingItsMd5IsRefused() {
        StoreUtils.putString(app, "snk.subPack", "pack1");
        // Serving content other than what patch 2 lists makes the md5 check fail.
        game.put("/cdn/patch/2/files/main.js.dat", "var patch = 3;");
        host.launch();
        assertTrue(host.runUntil(() -> shown("[H365StartupActivity] 更新出错，请稍后退出重试。。。"), 10000));
        // Running on after the error shows that the game does not start late.
        host.run(300);
        assertFalse(gameStarted());
        // The refused patch leaves localPatch at its default 0 and writes no main.js.dat.
        assertEquals(0L, (long) StoreUtils.getLong(app, "bl.localPatch", 0));
        assertFalse(new File(writePath() + "/patch/main.js.dat").exists());
    }

    @Test
    public void patchFileOutsideItsFolderIsRefused() throws Exception {
        StoreUtils.putString(app, "snk.subPack", "pack1");
        // Replaces patch 2's manifest with a single entry whose path starts with ../, so it points
        // above the patch folder.
        game.put("/cdn/patch/2/patch.json", new JSONObject().put("evil", new JSONObject()
                .put("file", "../evil.dat").put("md5", "").put("patch", 2).put("size", 1)).toString());
        host.launch();
        assertTrue(host.runUntil(() -> shown("[H365StartupActivity] 更新出错，请稍后退出重试。。。"), 10000));
        host.run(300);
        assertFalse(gameStarted());
        // ../evil.dat taken from the patch folder would land at writePath()/evil.dat; its absence
        // shows nothing was written.
        assertFalse(new File(writePath() + "/evil.dat").exists());
    }

    @Test
    public void zipEntryOutsideItsFolderIsRefused() throws Exception {
        // The pack zip holds one entry named ../evil.dat; the check below looks one level above
        // the external files directory.
        game.files.put("/cdn/pack/pack1.zip", GameServer.zip("../evil.dat", "x"));
        host.launch();
        assertTrue(host.runUntil(() -> shown("[H365StartupActivity] 解压文件出错，请重启游戏后重试"), 10000));
        assertFalse(new File(new File(writePath()).getParent(), "evil.dat").exists());
        assertFalse(gameStarted());
    }

    @Test
    public void olderApkAsksForTheUpdate() throws Exception {
        String apkUrl = game.base + "/apk/game-2.apk";
        // apkVersion.h365 is [2, url]; the test expects a prompt for this entry.
        game.put("/cdn/version.json", game.version().put("apkVersion",
                new JSONObject().put("h365", new JSONArray().put(2).put(apkUrl))).toString());
        H365StartupActivity startup = (H365StartupActivity) host.launch();
        assertTrue(host.runUntil(() -> shown("[对话框] 更新提示 你的游戏当前版本过低，是否前往下载？"), 10000));
        // Accepting sends the URL to the browser, which the host records in browserUrls, and
        // finishes startup without fetching the pack.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertEquals(apkUrl, host.browserUrls.get(0));
        assertTrue(startup.isFinishing());
        assertFalse(game.received("GET /cdn/pack/"));
    }

    @Test
    public void declinedApkUpdateCloses() throws Exception {
        game.put("/cdn/version.json", game.version().put("apkVersion",
                new JSONObject().put("h365", new JSONArray().put(2).put(game.base + "/apk/game-2.apk"))).toString());
        H365StartupActivity startup = (H365StartupActivity) host.launch();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining opens no browser but still finishes the startup activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(200);
        assertTrue(host.browserUrls.isEmpty());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void backIsIgnoredOnStartup() {
        H365StartupActivity startup = (H365StartupActivity) host.launch();
        // Back during startup neither finishes the activity nor opens a dialog.
        startup.onBackPressed();
        assertFalse(startup.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
