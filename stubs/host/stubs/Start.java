/*
 * The start: runs the app under Robolectric with the stand-in servers on loopback, as a user
 * would, twice: a first start (version, sub pack, patch, sign-in on the login page, the game page)
 * and a second one with the pack, the patch and the token stored, which goes straight to the game.
 * Run with the README's start command.
 */
package stubs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PlatformServer platform = new PlatformServer();
        GameServer game = new GameServer(platform);
        Host host = new Host(System.out);
        host.pointAt(game, platform);

        System.out.println("== 第一次启动 ==");
        host.launch();
        assertTrue("the game page was not served", host.runUntil(() -> host.served.containsKey("game.local/index.html"), 60000));
        host.closeAll();

        System.out.println("== 第二次启动 (分包、补丁和登录已保存) ==");
        host.served.clear();
        host.launch();
        assertTrue("the game page was not served", host.runUntil(() -> host.served.containsKey("game.local/index.html"), 60000));
        host.closeAll();
        game.stop();
        platform.stop();
    }
}
