/*
 * Gives each test its own answer folder, served by a LobbyServer that rereads files on each
 * request. Helpers let a test rewrite answers, set or read SharedPreferences, start LobbyAndroid
 * through LobbyHost, and wait for a tip, the game or the engine's options line. Setup stores the
 * domain and link id after the server starts and before any activity is built, so the app's first
 * start already finds them.
 */
package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lobby.LobbyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the lobby server stand-in on port 80 over a copy of stubs/lobby/sample that each test may
 * change, with a stored domain (localhost) and link id (10001), and starts LobbyAndroid against it.
 */
public abstract class LobbyServerTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected LobbyServer server;
    protected Context context;

    @Before
    public void startServer() throws IOException {
        // Only the folder's top-level entries are copied, since Files.copy does not copy a
        // directory's contents; if the folder is missing, listFiles gives null and the loop
        // throws.
        for (File file : new File("stubs/lobby/sample").listFiles()) {
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        }
        ToolsUtil.hideHUD();
        ToolsUtil.hideToast();
        server = new LobbyServer(80, folder.getRoot());
        server.start();
        context = RuntimeEnvironment.getApplication();
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "localhost");
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_LINK, "10001");
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        LobbyHost.awaitTasks();
    }

    protected void answer(String name, String text) throws IOException {
        // Overwrites or creates the answer, and LobbyServer reads the file again on each request,
        // so the change applies to the next one.
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected void store(String name, String key, String value) {
        // commit writes synchronously, so the value is in place before the next activity reads it.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected String stored(String name, String key) {
        // A missing key reads as "", which the tests use for values never stored.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    protected LobbyHost start(Intent intent) {
        LobbyHost host = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class, intent).setup());
        host.answerInitPermissions(true);
        return host;
    }

    protected LobbyHost startUntilTip(int tip) throws InterruptedException {
        LobbyHost host = start(null);
        String text = context.getString(tip);
        assertTrue("tip never showed: " + text + ", last: " + host.tip(), host.runUntil(() -> text.equals(host.tip())));
        return host;
    }

    protected LobbyHost startGame(Intent intent) throws Exception {
        LobbyHost host = start(intent);
        assertTrue("the game never showed, last tip: " + host.tip(), host.runUntil(host::gameShown));
        return host;
    }

    protected File gameFolder() {
        return new File(context.getFilesDir(), "egret/local/game");
    }

    protected String options() {
        // reduce keeps the last matching line, so after two starts in one test the later start's
        // options are returned, or "" if there are none.
        return LobbyHost.engineLog().stream().filter(line -> line.startsWith("options:")).reduce((a, b) -> b).orElse("");
    }
}
