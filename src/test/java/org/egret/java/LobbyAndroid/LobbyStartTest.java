package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lobby.LobbyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1-J8 and J16: the start, run against the lobby server stand-in on answers each test writes. */
@RunWith(RobolectricTestRunner.class)
public class LobbyStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LobbyServer server;
    private Context context;

    @Before
    public void startServer() throws IOException {
        for (File file : new File("stubs/lobby/sample").listFiles()) {
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        }
        ToolsUtil.clearHttpClient();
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

    private void answer(String name, String text) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void store(String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private String stored(String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    private LobbyHost start(Intent intent) {
        LobbyHost host = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class, intent).setup().get());
        host.answerInitPermissions(true);
        return host;
    }

    private LobbyHost startUntilTip(int tip) throws InterruptedException {
        LobbyHost host = start(null);
        String text = context.getString(tip);
        assertTrue("tip never showed: " + text + ", last: " + host.tip(), host.runUntil(() -> text.equals(host.tip())));
        return host;
    }

    private LobbyHost startGame(Intent intent) throws Exception {
        LobbyHost host = start(intent);
        assertTrue("the game never showed, last tip: " + host.tip(), host.runUntil(host::gameShown));
        return host;
    }

    private File gameFolder() {
        return new File(context.getFilesDir(), "egret/local/game");
    }

    @Test
    public void initPermissionsGrantedTestDomainsAndRefusedShowTip() {
        LobbyHost refused = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class).setup().get());
        refused.answerInitPermissions(false);
        assertEquals(context.getString(R.string.Permission_InitTip), refused.tip());
        assertTrue(ToolsUtil.showingToast());

        LobbyHost granted = start(null);
        assertEquals(context.getString(R.string.WebLoadingView_TestDomain), granted.tip());
    }

    @Test
    public void noNetworkShowsTip() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.WebLoadingView_NetworkNoConnected), start(null).tip());
    }

    @Test
    public void domainTestKeepsAnsweringDomainWithItsCdnList() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1|localhost");
        answer("test", "{\"status\":0,\"select\":\"cdn-a\",\"list\":[\"cdn-b\",\"cdn-a\"]}");
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandApp);
        assertArrayEquals(new String[]{"localhost"}, (String[]) host.field("domainList"));
        assertArrayEquals(new String[]{"cdn-a", "cdn-b"}, (String[]) host.field("cdnList"));
    }

    @Test
    public void domainsWithNonZeroStatusFallBackToWebUpdate() throws Exception {
        answer("test", "{\"status\":1,\"select\":\"{host}\",\"list\":[]}");
        new File(folder.getRoot(), "web.html").delete();
        startUntilTip(R.string.WebLoadingView_DownLandWebFailed);
    }

    @Test
    public void webUpdateReadsEncodedDomainListAndTestsIt() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1");
        String key = context.getString(R.string.Config_DictKey);
        String value = context.getString(R.string.Config_DictChar);
        StringBuilder encoded = new StringBuilder();
        for (char c : "##!localhost:80##127-0-0-1##localhost:8080##!".toCharArray()) {
            encoded.append(value.charAt(key.indexOf(c)));
        }
        answer("web.html", "<html><body>" + encoded + "</body></html>");
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandApp);
        assertEquals(new HashSet<>(Arrays.asList("localhost", "127.0.0.1")), new HashSet<>(Arrays.asList((String[]) host.field("domainList"))));
    }

    @Test
    public void webUpdatePlainListFailingAgainShowsTestDomainFailed() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1");
        answer("test", "{\"status\":1,\"select\":\"{host}\",\"list\":[]}");
        answer("web.html", "<html><!--##!LOCALHOST##!--></html>");
        LobbyHost host = startUntilTip(R.string.WebLoadingView_TestDomainFailed);
        assertArrayEquals(new String[]{"localhost"}, (String[]) host.field("domainList"));
    }
}
