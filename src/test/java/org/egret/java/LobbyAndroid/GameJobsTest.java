/*
 * Starts a game through startGame, sends it "initGame" and then drives it with "operateDevice"
 * messages of the form name|argument|... Each test checks what the activity shows or starts, and
 * what it sends to the engine, read from the newest line of LobbyHost.engineLog. The tests cover
 * video states, shake, clipboard, exit and clear, web and pay pages, the back key, delayed pause,
 * and photo picking, cropping and camera permission. URL arguments are passed encoded with
 * ToolsUtil.encodeURIComponent, in the same form the reported video states carry them.
 */
package org.egret.java.LobbyAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

/** The game's calls, played through the engine stand-in on a started game. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends LobbyServerTestBase {

    private LobbyHost host;
    private LobbyAndroid activity;
    private EgretGameEngine engine;

    @Before
    public void startTheGame() throws Exception {
        host = startGame(null);
        activity = host.activity;
        engine = host.engine();
        engine.callRuntimeInterface("initGame", "");
        // Each getNextStartedActivity call removes one queued intent, so the empty loop drains
        // whatever the start launched, and later checks see only the activities the test itself
        // caused.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request of the start
        }
    }

    private void operate(String operate) {
        engine.callRuntimeInterface("operateDevice", operate);
    }

    private String lastSent() {
        // Throws if nothing has been logged yet, since it indexes size minus one.
        List<String> log = LobbyHost.engineLog();
        return log.get(log.size() - 1);
    }

    @Test
    public void videoCallsDrivePlayerAndStatesReachGame() throws Exception {
        String url = "http://localhost/intro.mp4";
        // Video states come back as "updateVideo|", the encoded URL, "|" and the state name.
        String reported = "updateVideo|" + ToolsUtil.encodeURIComponent(url) + "|";
        operate("video|load|" + ToolsUtil.encodeURIComponent(url));
        IjkVideoView video = activity.findViewById(R.id.videoView);
        assertNotNull(video);
        assertEquals(url, shadowOf(video).getVideoPath());
        // The info listener is read by reflection from the player's mOnInfoListener field and
        // called directly, to feed rendering-start and buffering-start events.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(reported + "playing", lastSent());
        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(reported + "buffer", lastSent());
        operate("video|pause");
        assertEquals(reported + "paused", lastSent());
        operate("video|play");
        // Play is checked through the shadow's video state, since the assertions expect no new
        // message for it.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(reported + "error", lastSent());
        operate("video|stop");
        assertEquals(reported + "stoped", lastSent());
        // clear removes the video view from the activity, so it can no longer be found by id.
        operate("video|clear");
        assertNull(activity.findViewById(R.id.videoView));
    }

    /** Exits are stopped by a security manager, so that the test sees exitGame without its JVM ending. */
    private void assertExits(String operate) {
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, including restoring the previous manager in finally;
        // only checkExit throws, so System.exit surfaces as a SecurityException reading "exit "
        // plus the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            operate(operate);
            // fail throws an AssertionError, which the catch for SecurityException does not take,
            // so an operation that does not exit fails the test.
            fail(operate + " did not exit");
        } catch (SecurityException e) {
            // Every exit is expected to end with status 0, whatever argument was passed.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void operateDeviceShakesCopiesAndExits() {
        operate("shake");
        // A shake vibrates for 100 ms, and the clipboard gets the decoded text, "&" included.
        assertEquals(100, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        operate("clipboard|" + ToolsUtil.encodeURIComponent("room 7 & friends"));
        assertEquals("room 7 & friends", activity.getSystemService(ClipboardManager.class).getText().toString());

        // The first exit only shows the exit tip; after that, each exit with argument 0, none or 1
        // calls System.exit(0).
        operate("exit|0");
        assertTrue(host.shows(activity.getString(R.string.App_GameExitTip)));
        assertExits("exit|0");
        assertExits("exit");
        assertExits("exit|1");
    }

    @Test
    public void clearDeletesGameAndStoredVersionsThenExits() {
        assertTrue(gameFolder().isDirectory());
        // clear deletes the game folder and empties the stored version code and update values
        // before exiting.
        assertExits("clear");
        assertFalse(gameFolder().exists());
        assertEquals("", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_CODE));
        assertEquals("", stored(LobbyAndroid.VERSION, LobbyAndroid.VERSION_UPDATE));
    }

    @Test
    public void operateDeviceIgnoresMissingArguments() throws Exception {
        int sent = LobbyHost.engineLog().size();
        // Each operation lacks its argument. None of them attaches the web layout, fills the
        // clipboard or sends anything to the engine.
        for (String operate : new String[]{"", "clipboard", "game", "video", "help"}) {
            operate(operate);
        }
        assertNull(((View) host.field("layoutWeb")).getParent());
        assertFalse(activity.getSystemService(ClipboardManager.class).hasText());
        assertEquals(sent, LobbyHost.engineLog().size());

        // A size that is not a number ("big") falls back to 120, and type "camera" still shows a
        // dialog.
        operate("photo|big|camera");
        assertEquals(120, ((PhotoPickManager) host.field("photoPickManager")).getSize());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    private ViewGroup layoutWeb() {
        return (ViewGroup) host.field("layoutWeb");
    }

    /** The system WebView that the X5 view falls back to under Robolectric. */
    private android.webkit.WebView page() {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) layoutWeb().findViewById(R.id.webView)).getView();
    }

    private String title() {
        return ((TextView) layoutWeb().findViewById(R.id.textTitle)).getText().toString();
    }

    private boolean titleBarShown() {
        return layoutWeb().findViewById(R.id.layoutTitleBar).getVisibility() == View.VISIBLE;
    }

    private boolean loadingShown() {
        // The loading layout counts as shown only while it is attached to a parent.
        return ((View) host.field("layoutLoading")).getParent() != null;
    }

    @Test
    public void webPagesOpenWithTitlesAndCloseBackToGame() throws Exception {
        String url = "http://localhost/help.html?tab=1&page=2";
        // help pauses the game with "pauseGame|help", attaches the web layout with the help title,
        // title bar, loading layout and page-loading tip, and loads the decoded URL.
        operate("help|" + ToolsUtil.encodeURIComponent(url));
        assertNotNull(layoutWeb().getParent());
        assertTrue(LobbyHost.engineLog().contains("pauseGame|help"));
        assertEquals(activity.getString(R.string.WebView_TitleHelp), title());
        assertTrue(titleBarShown());
        assertTrue(loadingShown());
        assertTrue(host.shows(activity.getString(R.string.WebView_PageLoading)));
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        // Finishing the page detaches the loading layout.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), url);
        assertFalse(loadingShown());
        // The back button detaches the web layout, sends "resumeGame|" and loads about:blank into
        // the page.
        layoutWeb().findViewById(R.id.buttonBack).performClick();
        assertNull(layoutWeb().getParent());
        assertEquals("resumeGame|", lastSent());
        assertEquals("about:blank", shadowOf(page()).getLastLoadedUrl());

        // activity with a trailing 1 opens with no title bar and no loading layout; the page's
        // "webkit" JavaScript interface can close it through LobbyBack.
        operate("activity|" + ToolsUtil.encodeURIComponent(url) + "|1");
        assertFalse(titleBarShown());
        assertFalse(loadingShown());
        ((GameWebView.WebViewJavascriptClient) shadowOf(page()).getJavascriptInterface("webkit")).LobbyBack();
        assertNull(layoutWeb().getParent());

        // notice starts with the notice title, which the page's own title then replaces once it is
        // received.
        operate("notice|" + ToolsUtil.encodeURIComponent(url) + "|0|1|1");
        assertEquals(activity.getString(R.string.WebView_TitleNotice), title());
        assertFalse(loadingShown());
        shadowOf(page()).getWebChromeClient().onReceivedTitle(page(), "Spring event");
        assertEquals("Spring event", title());
        activity.backGame();

        // rank shows the literal title "rank", and loadPayURL shows the pay title; backGame closes
        // each page before the next one opens.
        operate("rank|" + ToolsUtil.encodeURIComponent(url));
        assertEquals("rank", title());
        activity.backGame();
        activity.loadPayURL(ToolsUtil.encodeURIComponent(url));
        assertEquals(activity.getString(R.string.WebView_TitlePay), title());
        activity.backGame();

        // game hides the title bar and sets the loading text to the game-loading string, while
        // still loading the URL in the same page.
        operate("game|" + ToolsUtil.encodeURIComponent(url));
        assertFalse(titleBarShown());
        TextView textLoading = ((View) host.field("layoutLoading")).findViewById(R.id.textLoading);
        assertEquals(activity.getString(R.string.WebView_GameLoading), textLoading.getText().toString());
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void payPagesLoadHiddenOrLeaveAsIntents() throws Exception {
        String url = "http://localhost/pay.html";
        // With checkActivities on, Robolectric throws from startActivity when no activity resolves
        // the intent, so the alipays link ends in the intent-error message.
        shadowOf(activity.getApplication()).checkActivities(true);
        // pay with a trailing 1 loads the page without attaching the web layout and shows the pay
        // tip.
        operate("pay|" + ToolsUtil.encodeURIComponent(url) + "|1");
        assertNull(layoutWeb().getParent());
        assertTrue(host.shows(activity.getString(R.string.WebView_PayTip)));
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
        assertTrue(shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "alipays://platformapi/startapp"));
        assertTrue(host.shows(activity.getString(R.string.WebView_PayIntentError, "alipays")));

        shadowOf(activity.getApplication()).checkActivities(false);
        // With arguments 0 and 1, the pay URL leaves the app as an ACTION_VIEW intent instead.
        operate("pay|" + ToolsUtil.encodeURIComponent(url) + "|0|1");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        engine.callRuntimeInterface("setPayUrl", "weixin://");
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "weixin://wap/pay?id=1");
        assertEquals("weixin://wap/pay?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "alipays://platformapi/startapp");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("alipays://platformapi/startapp", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void backKeyHidesHudThenClosesWebThenGoesToGame() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        operate("help|" + ToolsUtil.encodeURIComponent("http://localhost/help.html"));
        ToolsUtil.showHUD("waiting");
        // The first back press only hides the HUD and keeps the web layout, the second closes the
        // web layout and sends "resumeGame|", and the third sends "backGame|".
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(ToolsUtil.showingHUD());
        assertNotNull(layoutWeb().getParent());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(layoutWeb().getParent());
        assertEquals("resumeGame|", lastSent());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("backGame|", lastSent());
    }

    @Test
    public void pauseReachesEngineAfter800msUnlessResumed() {
        // Pause sends "pauseGame|" at once but "game_engine_onPause" only after 800 ms of looper
        // time: at 799 ms nothing more has been sent, and the one further millisecond delivers it.
        host.controller.pause();
        assertEquals("pauseGame|", lastSent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertEquals("pauseGame|", lastSent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("game_engine_onPause", lastSent());
        host.controller.resume();
        assertEquals("resumeGame|", lastSent());

        // Resuming 500 ms into a pause means the delayed onPause never arrives; the log ends with
        // pauseGame, game_engine_onResume and resumeGame.
        host.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> log = LobbyHost.engineLog();
        assertEquals(List.of("pauseGame|", "game_engine_onResume", "resumeGame|"), log.subList(log.size() - 3, log.size()));
    }

    private Uri image(String name, int width, int height) throws Exception {
        // Writes a single-colour PNG of the given size into the cache directory and returns its
        // file Uri.
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Hands the picked image back, runs the crop stand-in's activity, hands its result back and returns it. */
    private Intent pick(int requestCode, Uri image) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop activity is built and set up from the crop intent; its result code and intent
        // are read from its shadow and passed back unchanged, whether they report success or an
        // error.
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Intent result = shadowOf(cropActivity).getResultIntent();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropActivity).getResultCode(), result);
        return result;
    }

    private void assertSentPhoto(int width, int height) {
        String sent = lastSent();
        assertTrue(sent, sent.startsWith("sendPhoto|"));
        // The payload is Base64 without line breaks; the first two bytes, 0xFF 0xD8, are the JPEG
        // start-of-image marker.
        byte[] jpeg = Base64.decode(sent.substring("sendPhoto|".length()), Base64.NO_WRAP);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertSize(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), width, height);
    }

    private static void assertSize(Bitmap bitmap, int width, int height) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void albumPhotoIsCroppedSquareAndSentAsJpegOfSize() throws Exception {
        // Type 2 picks from the album, and a 300x200 image ends up as a 100x100 square.
        operate("photo|100|2");
        pick(Crop.REQUEST_PICK, image("album.png", 300, 200));
        assertSentPhoto(100, 100);
    }

    @Test
    public void uploadWithinSizeKeepsItsSizeAndCropErrorShowsMessage() throws Exception {
        // Type 3 uploads, and a 60x80 image is cropped to a 60x60 square that is not enlarged to
        // the size of 100.
        operate("photo|100|3");
        pick(PhotoPickManager.CODE_UPLOAD, image("upload.png", 60, 80));
        assertSentPhoto(60, 60);

        int sent = LobbyHost.engineLog().size();
        operate("photo|100|2");
        // A file that does not exist makes the crop return an error; its message is shown and
        // nothing is sent to the engine.
        Intent error = pick(Crop.REQUEST_PICK, Uri.fromFile(new File(activity.getCacheDir(), "missing.png")));
        assertTrue(host.shows(Crop.getError(error).getMessage()));
        assertEquals(sent, LobbyHost.engineLog().size());
    }

    @Test
    public void cameraAsksForPermissionThenShootsIntoOutputUri() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        operate("photo|100|1");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LobbyAndroid.PERMISSIONS_CAMERA, request.requestCode);
        // Denied results (-1, -1) show the camera tip. Granted results (0, 0) start
        // ACTION_IMAGE_CAPTURE with CODE_CAMERA and an EXTRA_OUTPUT Uri, which the next started
        // activity receives as its data.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertTrue(host.shows(activity.getString(R.string.Permission_CameraTip)));

        shadowOf(activity.getApplication()).grantPermissions(LobbyAndroid.PERMISSIONS_CAMERA_LIST);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(PhotoPickManager.CODE_CAMERA, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(output, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void otherPhotoTypeShowsMenuWhoseAlbumItemPicks() {
        // Type 0 shows a three-item menu whose second item is the album; clicking it starts a pick
        // with REQUEST_PICK.
        operate("photo|100|0");
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals(activity.getString(R.string.PhotoView_ButtonAlbum), ((android.view.MenuItem) items.getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(1);
        assertEquals(Crop.REQUEST_PICK, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void zoomImageScalesLongerSideToSizeUnlessAnUploadFits() {
        // zoomImage scales the longer side to the size and keeps the ratio: 200x100 becomes 50x25,
        // 100x200 becomes 25x50, and 20x10 is enlarged to 50x25. After uploadPhoto, a 40x30 bitmap
        // that fits within 50 is returned as the same instance, while 200x100 is still shrunk.
        PhotoPickManager manager = new PhotoPickManager(activity);
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        assertSize(manager.zoomImage(wide, 50), 50, 25);
        assertSize(manager.zoomImage(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), 50), 25, 50);
        assertSize(manager.zoomImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 50), 50, 25);
        manager.uploadPhoto();
        Bitmap small = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertTrue(small == manager.zoomImage(small, 50));
        assertSize(manager.zoomImage(wide, 50), 50, 25);
    }
}
