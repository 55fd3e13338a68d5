/*
 * Exercises video playback from the stubbed CDN through download into vd/<name>.mdat, the header
 * transform, JzvdStd playback, error text, retry after a failure and close-button timing.
 * playVideo first brings the game up with launchToGame and then calls the page's bridge. play on
 * its own reuses a game that is already running. The last test skips the download and drives
 * VideoPlay.playLocal directly.
 */
package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galtevel.sgbl.VideoActivity;
import com.galtevel.sgbl.VideoPlay;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

/** Video. */
public class VideoTest extends HostedTest {

    private void playVideo(String name) throws Exception {
        launchToGame();
        play(name);
    }

    private void play(String name) throws Exception {
        // The bridge is the object the first WebView registered under "android"; calling its
        // playVideo by reflection does what the page script would do.
        WebView gameView = host.webViews().get(0);
        Object bridge = shadowOf(gameView).getJavascriptInterface("android");
        Method play = bridge.getClass().getMethod("playVideo", String.class);
        // setAccessible lets the call through even if the bridge's class is not public.
        play.setAccessible(true);
        play.invoke(bridge, name);
    }


    @Test
    public void downloadsTransformsAndPlaysTheVideo() throws Exception {
        playVideo("intro");
        assertTrue(host.runUntil(() -> host.find(VideoActivity.class) != null, 5000));
        VideoActivity activity = host.find(VideoActivity.class);
        JzvdStd player = activity.findViewById(com.galtevel.sgbl.R.id.jz_video);
        // The host log is the failure message, so a timeout shows everything that was printed.
        assertTrue(String.join("\n", host.lines), host.runUntil(() -> player.getVisibility() == View.VISIBLE, 10000));
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("[VideoActivity] 视频下载进度:")));

        File file = new File(app.getExternalFilesDir(null), "vd/intro.mdat");
        // The player is given the local file path, not the CDN URL.
        assertEquals(file.getPath(), player.jzDataSource.getCurrentUrl().toString());
        assertTrue(host.runUntil(() -> player.state == Jzvd.STATE_AUTO_COMPLETE, 5000));
        byte[] served = game.files.get("/cdn/vd/intro.mdat");
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(served.length, saved.length);
        // The saved file keeps the served length, but only its first 4096 bytes differ; everything
        // after that is byte-for-byte the same.
        assertFalse(Arrays.equals(Arrays.copyOf(served, 4096), Arrays.copyOf(saved, 4096)));
        assertArrayEquals(Arrays.copyOfRange(served, 4096, served.length), Arrays.copyOfRange(saved, 4096, saved.length));

        View close = activity.findViewById(com.galtevel.sgbl.R.id.closeBtn);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadShowsTheErrorAndIsTriedAgain() throws Exception {
        playVideo("missing");
        assertTrue(host.runUntil(() -> shown("[VideoActivity] 视频下载出错"), 20000));
        // The failed activity is finished, and step lets the host process that before the retry.
        host.find(VideoActivity.class).finish();
        host.step();
        // The missing name now serves intro's bytes, so the second attempt downloads and plays to
        // completion, showing that the earlier failure is not kept.
        game.files.put("/cdn/vd/missing.mdat", game.files.get("/cdn/vd/intro.mdat"));
        play("missing");
        assertTrue(host.runUntil(() -> host.find(VideoActivity.class) != null, 5000));
        JzvdStd player = host.find(VideoActivity.class).findViewById(com.galtevel.sgbl.R.id.jz_video);
        assertTrue(host.runUntil(() -> player.state == Jzvd.STATE_AUTO_COMPLETE, 10000));
    }

    @Test
    public void unregisteredNameShowsTheError() {
        // An unregistered name reaches the error text in processText without any server request
        // being needed.
        Intent intent = new Intent(app, VideoActivity.class).putExtra("name", "unregistered");
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        TextView text = activity.findViewById(com.galtevel.sgbl.R.id.processText);
        assertEquals("视频下载出错", text.getText().toString());
    }

    @Test
    public void closeButtonFollowsItsDelay() {
        VideoPlay.Setting setting = VideoPlay.newSetting();
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        String path = new File(app.getFilesDir(), "local.mdat").getPath();
        // Each row is {closeBtn delay, visibility at start, visibility after 600}: 0 shows at
        // once, 500 appears within the 600 wait, -1 never shows.
        int[][] cases = {{0, View.VISIBLE, View.VISIBLE}, {500, View.GONE, View.VISIBLE}, {-1, View.GONE, View.GONE}};
        for (int[] c : cases) {
            setting.closeBtn = c[0];
            // The same setting object is reused, and only closeBtn changes between rows.
            VideoPlay.Inst().playLocal(context, path, setting);
            host.step();
            VideoActivity activity = (VideoActivity) host.top();
            View close = activity.findViewById(com.galtevel.sgbl.R.id.closeBtn);
            assertEquals("closeBtn " + c[0], c[1], close.getVisibility());
            host.run(600);
            assertEquals("closeBtn " + c[0], c[2], close.getVisibility());
            JzvdStd player = activity.findViewById(com.galtevel.sgbl.R.id.jz_video);
            assertEquals(path, player.jzDataSource.getCurrentUrl().toString());
            // Finishing and stepping makes host.top() return the new activity on the next row.
            activity.finish();
            host.step();
        }
    }
}
