/*
 * Before each test this base class resets the app's static singletons, then starts the platform
 * and game servers and a host aimed at both. After each test it closes the app and stops both
 * servers. Subclasses use the host, servers and app through these fields.
 */
package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtevel.sgbl.PatchUpdate;
import com.galtevel.sgbl.StoreUtils;
import com.galtevel.sgbl.SubPack;
import com.galtevel.sgbl.Version;
import com.galtevel.sgbl.VideoPlay;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServer;
import stubs.Host;
import stubs.PlatformServer;

/** Runs the app as the start does, with fresh stand-in servers and app singletons for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected PlatformServer platform;
    protected GameServer game;
    protected Host host;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        // These statics outlive a test within the same class loader, so they are nulled before the
        // host runs code that would reuse them.
        for (Class<?> type : new Class<?>[]{Version.class, SubPack.class, PatchUpdate.class, VideoPlay.class}) {
            ReflectionHelpers.setStaticField(type, "_inst", null);
        }
        ReflectionHelpers.setStaticField(StoreUtils.class, "_sp", null);
        platform = new PlatformServer();
        game = new GameServer(platform);
        // Host output is discarded; assertions read host.lines instead.
        host = new Host(new PrintStream(OutputStream.nullOutputStream()));
        host.pointAt(game, platform);
        app = host.app;
    }

    @After
    public void stopHost() {
        host.closeAll();
        // The 100 ms run lets closing callbacks finish before the servers stop.
        host.run(100);
        game.stop();
        platform.stop();
    }

    protected boolean gameServed() {
        return host.served.containsKey("game.local/index.html");
    }

    protected void launchToGame() {
        host.launch();
        // On timeout the failure message lists every host line, showing how far launch got.
        assertTrue(String.join("\n", host.lines), host.runUntil(this::gameServed, 30000));
    }

    protected boolean shown(String line) {
        return host.lines.contains(line);
    }
}
