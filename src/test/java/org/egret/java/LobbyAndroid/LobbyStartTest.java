/*
 * Each test shapes the server's answers by writing files into the temporary folder with answer, or
 * by deleting them so the server answers 404. It may also change the stored domain or link id,
 * then it starts the activity and waits for a tip or the game. Results are read from the
 * activity's fields through host.field, from SharedPreferences, from the intent handed on and from
 * the lines the engine logged.
 */
package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The start, from permissions to the game and its deep link, run against the lobby server stand-in on answers each test writes. */
@RunWith(RobolectricTestRunner.class)
public class LobbyStartTest extends LobbyServerTestBase {

    @Test
    public void initPermissionsGrantedTestDomainsAndRefusedShowTip() {
        // Built directly rather than through start, which would answer the permission request with
        // a grant.
        LobbyHost refused = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class).setup());
        refused.answerInitPermissions(false);
        assertEquals(context.getString(R.string.Permission_InitTip), refused.tip());
        assertTrue(ToolsUtil.showingToast());

        LobbyHost storageRefused = new LobbyHost(Robolectric.buildActivity(LobbyAndroid.class).setup());
        // The system has answered the request, so a new one would be shown again.
        ReflectionHelpers.setField(storageRefused.activity, "mHasCurrentPermissionsRequest", false);
        // The results grant the first three permissions and deny the fourth (-1 is
        // PackageManager.PERMISSION_DENIED), which assumes PERMISSIONS_INIT_LIST has four entries;
        // one denial already brings back the init tip.
        storageRefused.activity.onRequestPermissionsResult(LobbyAndroid.PERMISSIONS_INIT, LobbyAndroid.PERMISSIONS_INIT_LIST, new int[]{0, 0, 0, -1});
        assertEquals(context.getString(R.string.Permission_InitTip), storageRefused.tip());

        LobbyHost granted = start(null);
        // Checked right after start without runUntil, so the domain test tip must already show
        // once permissions are granted.
        assertEquals(context.getString(R.string.WebLoadingView_TestDomain), granted.tip());
    }

    @Test
    public void noNetworkShowsTip() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the shadowed ConnectivityManager reports no connection, and the
        // tip must show right after start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.WebLoadingView_NetworkNoConnected), start(null).tip());
    }

    @Test
    public void domainTestKeepsAnsweringDomainWithItsCdnList() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1|localhost");
        // cdnList is expected as {cdn-a, cdn-b}: the selected CDN first, then the rest of the list
        // without it again.
        answer("test", "{\"status\":0,\"select\":\"cdn-a\",\"list\":[\"cdn-b\",\"cdn-a\"]}");
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandApp);
        assertArrayEquals(new String[]{"localhost"}, (String[]) host.field("domainList"));
        assertArrayEquals(new String[]{"cdn-a", "cdn-b"}, (String[]) host.field("cdnList"));
    }

    @Test
    public void domainsWithNonZeroStatusFallBackToWebUpdate() throws Exception {
        // A non-zero status counts as a failed domain test, and with web.html gone the server
        // answers 404, so the web update fails too.
        answer("test", "{\"status\":1,\"select\":\"{host}\",\"list\":[]}");
        new File(folder.getRoot(), "web.html").delete();
        startUntilTip(R.string.WebLoadingView_DownLandWebFailed);
    }

    @Test
    public void webUpdateReadsEncodedDomainListAndTestsIt() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1");
        String key = context.getString(R.string.Config_DictKey);
        String value = context.getString(R.string.Config_DictChar);
        // Each plain character is replaced by the character at the same index in Config_DictChar
        // as it has in Config_DictKey, a mapping the app must undo; a character missing from the
        // key makes indexOf give -1 and charAt throw.
        StringBuilder encoded = new StringBuilder();
        for (char c : "##!localhost:80##127-0-0-1##localhost:8080##!".toCharArray()) {
            encoded.append(value.charAt(key.indexOf(c)));
        }
        answer("web.html", "<html><body>" + encoded + "</body></html>");
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandApp);
        // Compared as sets, so order and repeats in domainList don't matter; the expected entries
        // carry no port and no dashes.
        assertEquals(new HashSet<>(Arrays.asList("localhost", "127.0.0.1")), new HashSet<>(Arrays.asList((String[]) host.field("domainList"))));
    }

    @Test
    public void webUpdatePlainListFailingAgainShowsTestDomainFailed() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_DOMAIN, "127.0.0.1:1");
        answer("test", "{\"status\":1,\"select\":\"{host}\",\"list\":[]}");
        // A plain list inside an HTML comment; the expected domainList shows the entry
        // lower-cased, and the status-1 test answer makes it fail again.
        answer("web.html", "<html><!--##!LOCALHOST##!--></html>");
        LobbyHost host = startUntilTip(R.string.WebLoadingView_TestDomainFailed);
        assertArrayEquals(new String[]{"localhost"}, (String[]) host.field("domainList"));
    }

    @Test
    public void activationStoresLinkIdAndGoesOn() throws Exception {
        // An empty stored link id counts as none, so activation runs; LobbyServer redirects
        // /activate to a URL carrying activate.json as its data query.
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_LINK, "");
        answer("activate.json", "{\"status\":0,\"source\":\"20002\"}");
        startUntilTip(R.string.AppLoadingView_DownLandApp);
        assertEquals("20002", stored(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_LINK));
    }

    @Test
    public void activationErrorsShowTheirTips() throws Exception {
        store(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_LINK, "");
        // A non-zero status with a msg gives the ActivateAppError tip with the msg filled in.
        answer("activate.json", "{\"status\":3,\"msg\":\"device banned\"}");
        LobbyHost refused = start(null);
        String error = context.getString(R.string.WebLoadingView_ActivateAppError, "device banned");
        assertTrue(refused.runUntil(() -> error.equals(refused.tip())));

        // Without activate.json the redirect step answers 404, the activation fails and no link id
        // is stored.
        new File(folder.getRoot(), "activate.json").delete();
        startUntilTip(R.string.WebLoadingView_ActivateAppFailed);
        assertEquals("", stored(LobbyAndroid.STORAGE, LobbyAndroid.STORAGE_LINK));
    }

    @Test
    public void activatePageErrorUsesOneRetryPerLoad() {
        LobbyHost host = start(null);
        WebView view = host.activity.findViewById(R.id.activate);
        new GameActivateView(host.activity).load(new String[]{"127.0.0.1:1"});
        // Example: if maxReconnectCount() is 3, four loads happen, the first plus three retries,
        // each ended by an error and then onPageFinished.
        int loads = ToolsUtil.maxReconnectCount() + 1;
        for (int load = 0; load < loads; load++) {
            String url = shadowOf(view).getLastLoadedUrl();
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; the failing URL is the one last loaded, so
            // the error belongs to the current load.
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", url);
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        }
        // Each error must cause exactly one further loadUrl until the retries run out, and the
        // failure is reported only once, not once per error.
        assertEquals(loads, ShadowLog.getLogsForTag(LobbyAndroid.TAG).stream().filter(item -> item.msg.startsWith("GameActivateView.loadUrl")).count());
        assertEquals(1, ShadowLog.getLogsForTag(LobbyAndroid.TAG).stream().filter(item -> item.msg.equals("updateLink------>success:false;linkID:null")).count());
        assertEquals(context.getString(R.string.WebLoadingView_ActivateAppFailed), host.tip());
    }

    @Test
    public void storedLinkIdSkipsActivation() throws Exception {
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandApp);
        // With link id 10001 stored by setup, nothing is ever loaded into the activation view.
        assertNull(shadowOf((WebView) host.activity.findViewById(R.id.activate)).getLastLoadedUrl());
    }

    @Test
    public void newerAppIsDownloadedAndHandedToInstaller() throws Exception {
        // {host} in update_url becomes the request's Host header, so the APK is fetched from the
        // same server.
        answer("app", "{\"version\":54,\"source\":\"com.sbxgame.LobbyGame0\",\"update_url\":\"http://{host}/LobbyGame0.apk\"}");
        answer("LobbyGame0.apk", "new app");
        LobbyHost host = startUntilTip(R.string.AppLoadingView_DownLandInstall);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The name joins source and version: com.sbxgame.LobbyGame0 and 54 give
        // com.sbxgame.LobbyGame0_54.apk, served through the provider authority made of source plus
        // ".fileProvider".
        assertEquals("content://com.sbxgame.LobbyGame0.fileProvider/download/com.sbxgame.LobbyGame0_54.apk", uri.toString());
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), "com.sbxgame.LobbyGame0_54.apk");
        // The downloaded file holds exactly the bytes served for LobbyGame0.apk.
        assertEquals("new app", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingAppAnswerStillReachesGame() throws Exception {
        new File(folder.getRoot(), "app").delete();
        startGame(null);
        assertTrue(options().contains("egret.runtime.updateUrl=http://localhost/game/,"));
    }

    @Test
    public void newGamePackageIsDownloadedOverCdnUnzippedAndStarted() throws Exception {
        answer("test", "{\"status\":0,\"select\":\"127.0.0.1\",\"list\":[]}");
        answer("upgrade", "{\"code_url\":\"http://localhost:1/game.zip\",\"update_url\":\"http://localhost:1/game/\"}");
        startGame(null);
        // index.html comes from unpacking the downloaded game.zip into the game folder.
        assertTrue(new File(gameFolder(), "index.html").isFile());
        assertEquals("http://127.0.0.1/game.zip", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_CODE));
        assertEquals("http://127.0.0.1/game/", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_UPDATE));
        assertTrue(options().contains("egret.runtime.updateUrl=http://127.0.0.1/game/,"));
    }

    @Test
    public void unchangedAndEmptyAnswersStartWithoutDownload() throws Exception {
        store(LobbyAndroid.VERSION, LobbyAndroid.VERSION_CODE, "http://localhost/game.zip");
        store(LobbyAndroid.VERSION, LobbyAndroid.VERSION_UPDATE, "http://localhost/game/");
        // With stored URLs equal to the answered ones no download happens, so the game folder is
        // never created.
        startGame(null);
        assertTrue(options().contains("egret.runtime.updateUrl=http://localhost/game/,"));
        assertFalse(gameFolder().exists());

        // Empty URLs make loaderUrl publish.zip and leave updateUrl empty; the trailing comma
        // checks that the value is empty rather than just a prefix.
        answer("upgrade", "{\"code_url\":\"\",\"update_url\":\"\"}");
        // A second start in the same test; options() returns the last options line, so these
        // checks see this start.
        startGame(null);
        assertTrue(options().contains("egret.runtime.loaderUrl=publish.zip,"));
        assertTrue(options().contains("egret.runtime.updateUrl=,"));
    }

    @Test
    public void malformedUpgradeAnswerFailsTheUpdateCheck() throws Exception {
        // Without code_url the upgrade answer fails the update check, and the update URL is not
        // stored.
        answer("upgrade", "{\"update_url\":\"http://{host}/game/\"}");
        LobbyHost host = startUntilTip(R.string.HotLoadingView_DownLoadUpdateFailed);
        assertFalse(host.gameShown());
        assertEquals("", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_UPDATE));
    }

    @Test
    public void zipEntryOutsideGameFolderFailsUnpacking() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "game.zip")))) {
            // The escaping entry comes first, so unpacking must fail before js/main.js; this file
            // overwrites the sample's game.zip in the temporary folder.
            for (String name : new String[]{"../../escape.txt", "js/main.js"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        LobbyHost host = startUntilTip(R.string.HotLoadingView_UnZipFailed);
        assertFalse(host.gameShown());
        assertFalse(new File(gameFolder(), "../../escape.txt").exists());
        // A failed unpack leaves the code URL unstored.
        assertEquals("", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_CODE));
    }

    @Test
    public void versionStoreKeepsEachExtraPair() {
        start(null);
        // The arguments are read as key/value pairs: code_url=a.zip, update_url=b/, other=c; the
        // empty read of "b/" shows that values are never taken as keys.
        ToolsUtil.putSharedPreferences(LobbyAndroid.VERSION, "code_url", "a.zip", "update_url", "b/", "other", "c");
        assertEquals("b/", stored(LobbyAndroid.VERSION, "update_url"));
        assertEquals("c", stored(LobbyAndroid.VERSION, "other"));
        assertEquals("", stored(LobbyAndroid.VERSION, "b/"));
    }

    @Test
    public void failedDownloadShowsTipAndForcedUpgradeKeepsGameStopped() throws Exception {
        // Deleting game.zip makes the download get a 404.
        new File(folder.getRoot(), "game.zip").delete();
        LobbyHost host = startUntilTip(R.string.HotLoadingView_DownLoadZipFailed);
        assertFalse(host.gameShown());
    }

    @Test
    public void gameGetsOptionsAndInitGameMessagesThenLoadingGoes() throws Exception {
        LobbyHost host = startGame(null);
        String options = options();
        // Options are comma-separated, so "loaderUrl=," proves the loader URL is empty.
        for (String option : new String[]{"egretRoot=" + new File(context.getFilesDir(), "egret"), "gameId=local", "loaderUrl=,", "updateUrl=http://localhost/game/", "publishZip=publish.zip"}) {
            assertTrue(options, options.contains("egret.runtime." + option));
        }
        // Only the messages logged after this point are compared, so those from startup don't
        // count.
        int before = LobbyHost.engineLog().size();
        host.engine().callRuntimeInterface("initGame", "");
        List<String> sent = LobbyHost.engineLog().subList(before, LobbyHost.engineLog().size());
        // Order matters: setPlatform carries the link id 10001 stored in setup, and initGame|false
        // comes last.
        assertEquals(Arrays.asList("setMachineID|" + ToolsUtil.deviceID(), "setAppVersion|1.0.5", "setAppID|com.sbxgame.LobbyGame0",
                "setPlatform|10001", "setDeviceInfo|" + ToolsUtil.deviceInfo(), "setAppVideo|true", "initGame|false"), sent);
        // The loading layout is gone from the view tree once the game is shown.
        assertNull(host.activity.findViewById(R.id.layoutLoading));
    }

    @Test
    public void deepLinkReachesGameAsIntentData() throws Exception {
        LobbyHost host = startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("lobbygame0://open/room?id=7&from=share")));
        host.engine().callRuntimeInterface("initGame", "");
        // get throws NoSuchElementException if no setIntentData message was sent.
        String data = LobbyHost.engineLog().stream().filter(line -> line.startsWith("setIntentData|")).findFirst().get();
        org.json.JSONObject json = new org.json.JSONObject(data.substring("setIntentData|".length()));
        assertEquals("/room", json.getString("path"));
        assertEquals("7", json.getJSONObject("data").getString("id"));
        assertEquals("share", json.getJSONObject("data").getString("from"));
    }

    @Test
    public void settingsFromGameAreUsedOnNextStart() throws Exception {
        EgretGameEngine engine = startGame(null).engine();
        answer("other.html", "<!--##!127-0-0-1##!-->");
        // The game replaces the stored domain, the web page URL and the link id; " 30003 " has
        // spaces to check that they are trimmed.
        engine.callRuntimeInterface("setServerUrl", "127.0.0.1:1");
        engine.callRuntimeInterface("setWebUrl", "http://localhost/other.html");
        engine.callRuntimeInterface("setLinkID", " 30003 ");

        LobbyHost next = startGame(null);
        assertArrayEquals(new String[]{"127.0.0.1"}, (String[]) next.field("domainList"));
        next.engine().callRuntimeInterface("initGame", "");
        assertTrue(LobbyHost.engineLog().contains("setPlatform|30003"));
    }
}
