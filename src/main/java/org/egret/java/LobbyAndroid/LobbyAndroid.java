/*
 * Boots an Egret game engine inside one full-screen activity and walks a startup chain: permission
 * check, domain test, activation by link ID when none is saved, app update and hot update, then
 * showing the engine view. Public methods such as completeDomain, updateLink, completeWeb,
 * loadApp, loadGame and runGameAfterHotUpdate are the points where that chain resumes, and each
 * step swaps in a fresh loading layout before handing its progress bar and tip text to a helper
 * object. Once the game runs, the script calls native code through the named runtime interfaces
 * registered in setInterfaces, and native code answers through callEgretInterface. Shared state
 * includes domainList, cdnList, linkID, the layout references and engineInited, which gates every
 * engine lifecycle call.
 */
package org.egret.java.LobbyAndroid;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.egret.egretframeworknative.engine.EgretGameEngine;

/**
 * Implements Runnable so that onPause can post the activity itself as the delayed engine-pause
 * task and onResume or onDestroy can cancel it.
 */
public class LobbyAndroid extends Activity implements Runnable{

    /**
     * Name of the engine data folder under the app files directory; clearGame builds the same path
     * with a literal "/egret/" segment.
     */
    private static final String EGRET_ROOT = "egret";
    //申请检测权限
    public static final int PERMISSIONS_INIT = 0;
    //申请相机权限
    public static final int PERMISSIONS_CAMERA = 1;
    /**
     * checkPermission tests these one by one, and the first missing item triggers a request for
     * the whole list.
     */
    public static final String[] PERMISSIONS_INIT_LIST = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Results for request code PERMISSIONS_CAMERA are handled in onRequestPermissionsResult, which
     * opens the camera only when every item is granted.
     */
    public static final String[] PERMISSIONS_CAMERA_LIST = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Static, so it is read from resources only on the first onCreate in a process and kept for
     * later instances; it is the loaderUrl when there is no update URL and is always passed as the
     * publishZip option.
     */
    private static String EGRET_PUBLISH_ZIP = null;

    /**
     * Default size when an operateDevice "photo" command has no size or an unparseable one;
     * beginCrop caps output at twice this, e.g. 120 gives at most 240x240.
     */
    private static final int PHOTO_SIZE = 120;

    public static final String TAG = "LobbyAndroid_Debug";

    /**
     * Preference file names: STORAGE keeps the server domain list, web URL and link ID, and
     * VERSION keeps the update entries that clearGame blanks.
     */
    public static final String STORAGE = "LobbyAndroid_Storage";
    public static final String STORAGE_DOMAIN = "server_url";
    public static final String STORAGE_WEB = "web_url";
    public static final String STORAGE_LINK = "link_id";
    public static final String VERSION = "LobbyAndroid_Version";
    public static final String VERSION_CODE = "code_url";
    public static final String VERSION_UPDATE = "update_url";

    private EgretGameEngine gameEngine;

    private PhotoPickManager photoPickManager;

    /**
     * Set to true only in runGameAfterHotUpdate, after options and interfaces are in place; before
     * that the lifecycle methods and exitGame leave the engine alone.
     */
    private boolean engineInited = false;
    private String gameId;
    private String egretRoot;
    private String loaderUrl;
    private String updateUrl;
    /**
     * Starts as the pipe-split configured domain string, then is replaced by the tested list on
     * success or by the list from completeWeb.
     */
    private String[] domainList;
    /**
     * Empty means no activation yet, so completeDomain goes to loadLink and the analytics channel
     * falls back to the app ID.
     */
    private String linkID = "";
    private String[] cdnList;

    /**
     * True while a page opened by loadWebURL covers the game; the back key then closes that page
     * instead of going to the script.
     */
    private boolean webOpend = false;
    private boolean gameOpend = false;

    private boolean UseCustomHotUpdate = true;
    private boolean UseAppUpdate = true;
    /**
     * Starts false so the first failed domain test falls back to a web update once; a second
     * failure only shows an error tip.
     */
    private boolean UseWebUpdate = false;

    private TestDomain domainTest = null;
    private GameActivateView activateView;

    /**
     * Time of the last "press again to exit" tip; a second soft exit within 2000 ms closes the
     * app.
     */
    private long exitTime = 0;
    private RelativeLayout layoutLoading;
    private RelativeLayout layoutRoot;
    private FrameLayout layoutGame;
    private LinearLayout layoutWeb;
    private GameVideoView videoView;
    private GameWebView webView;

    /**
     * Created with the activity on the main thread; it runs this activity's run method 800 ms
     * after onPause unless onResume or onDestroy cancels it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolsUtil.activity(this);
        photoPickManager = new PhotoPickManager(this);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(EGRET_PUBLISH_ZIP == null){
            EGRET_PUBLISH_ZIP = this.getResources().getString(R.string.Config_PublishFile);
        }

        // requestWindowFeature has to come before any content view is set, and the first
        // setContentView happens later in checkPermission.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.e(TAG,ToolsUtil.deviceInfo());

        // A server URL the game saved through setServerUrl takes priority over the configured
        // default.
        String domainUrl = ToolsUtil.getSharedPreferences(STORAGE,STORAGE_DOMAIN);
        if(StringUtils.isEmpty(domainUrl)){
            domainUrl = getResources().getString(R.string.Config_DomainUrl);
        }
        Log.i(TAG,"LobbyAndroid------>[domainUrl:"+domainUrl+"]");
        linkID = ToolsUtil.getSharedPreferences(STORAGE,STORAGE_LINK);
        Log.i(TAG,"LobbyAndroid------>[linkID:"+linkID+"]");
        // For example "a.com|b.com" gives two entries; StringUtils.split skips empty tokens, so
        // "a.com||b.com" also gives two.
        domainList = StringUtils.split(domainUrl, '|');

        // The channel argument is the saved link ID, or the app ID when no link ID is stored.
        UMConfigure.init(this,
                getResources().getString(R.string.Config_UmengKey),
                StringUtils.isEmpty(linkID)?ToolsUtil.appID():linkID,
                UMConfigure.DEVICE_TYPE_PHONE,
                "");
        UMConfigure.setLogEnabled(false);

        // The engine object is created here, before the startup chain starts, and is configured
        // only later in runGameAfterHotUpdate.
        initGameEngine();
        checkPermission();
    }

    /**
     * Shows the loading layout on each call; a missing permission ends the call with a request
     * whose answer comes back through onRequestPermissionsResult, which calls this method again
     * after a full grant.
     */
    private void checkPermission(){
        setContentView(R.layout.loading_view);
        final TextView textView = (TextView) this.findViewById(R.id.tip);
        textView.setText(R.string.WebLoadingView_CheckPermission);

        for (String item:PERMISSIONS_INIT_LIST) {
            int result = ContextCompat.checkSelfPermission(this,item);
            if(result != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, PERMISSIONS_INIT_LIST, PERMISSIONS_INIT);
                return;
            }
        }
        // Without a network the chain stops at this tip and the domain test is not started.
        if(!ToolsUtil.networkConnected()){
            textView.setText(R.string.WebLoadingView_NetworkNoConnected);
        } else {
            testDomain();
        }
    }

    private void testDomain(){
        // The X5 setup is made only on the first test; a retry after completeWeb reuses the same
        // TestDomain and binds it to the loading view that the web update set.
        if(domainTest == null){
            try {
                QbSdk.initX5Environment(this.getApplicationContext(), null);
            } catch (Exception e){
                e.printStackTrace();
                Log.w(TAG,"LobbyAndroid.testDomain---->Exception:"+e.toString());
            }

            domainTest = new TestDomain(this);
        }
        // findViewById resolves against the current content view, which is the loading layout set
        // by checkPermission or by loadWeb.
        layoutLoading = (RelativeLayout) this.findViewById(R.id.layoutLoading);
        final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.bar);
        domainTest.setProgressBar(progressBar);
        final TextView textView = (TextView) this.findViewById(R.id.tip);
        domainTest.setTextView(textView);
        domainTest.test(domainList);
    }

    //域名测试完毕
    public void completeDomain(boolean success,String[] domains,String[] cdns){
        if(cdns == null){
            cdnList = new String[0];
        } else {
            cdnList = cdns;
        }
        if(success){
            domainList = domains;
            if(StringUtils.isEmpty(linkID)){
                loadLink();
            } else {
                loadApp();
            }
        } else {
            // The first failure switches to the web update path and sets UseWebUpdate so the next
            // failure stops with an error tip.
            if(!UseWebUpdate){
                UseWebUpdate = true;
                loadWeb();
            } else {
                final TextView textView = (TextView) this.findViewById(R.id.tip);
                textView.setText(R.string.WebLoadingView_TestDomainFailed);
            }
        }
    }

    ///////////////////// 验证APP ////////////////////

    private void loadLink(){
        final TextView textView = (TextView) this.findViewById(R.id.tip);
        textView.setText(R.string.WebLoadingView_ActivateApp);

        if(activateView == null){
            activateView = new GameActivateView(this);
        }
        activateView.load(domainList);
    }

    /**
     * On success the link ID is kept in memory and in preferences before the app update starts, so
     * later launches skip activation.
     */
    public void updateLink(boolean success, String linkID){
        Log.i(TAG,"updateLink------>success:"+success+";linkID:"+linkID);

        if(!success){
            final TextView textView = (TextView) this.findViewById(R.id.tip);
            // An ID equal to the text "null" counts as no ID, so the generic failure text is shown
            // instead of formatting it into the message.
            if(!StringUtils.isEmpty(linkID) && !"null".equals(linkID)){
                textView.setText(String.format(this.getResources().getString(R.string.WebLoadingView_ActivateAppError),linkID));
            } else {
                textView.setText(R.string.WebLoadingView_ActivateAppFailed);
            }
        } else {
            this.linkID = linkID;
            ToolsUtil.putSharedPreferences(STORAGE,STORAGE_LINK,this.linkID);
            loadApp();
        }
    }

    ///////////////////// 检测更新 ////////////////////

    private void loadWeb() {
        WebUpdate webUpdate = new WebUpdate(this);
        setContentView(R.layout.loading_view);
        final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.bar);
        webUpdate.setProgressBar(progressBar);
        final TextView textView = (TextView) this.findViewById(R.id.tip);
        webUpdate.setTextView(textView);

        webUpdate.doLoadWeb();
    }

    /**
     * Retries the domain test with the domain list supplied here.
     */
    public void completeWeb(String[] domains) {
        domainList = domains;
        testDomain();
    }

    /////////////////////客户端热更新////////////////////

    public void loadApp() {
        if(UseAppUpdate){
            AppUpdate appUpdate = new AppUpdate(this);
            setContentView(R.layout.loading_view);
            final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.bar);
            appUpdate.setProgressBar(progressBar);
            final TextView textView = (TextView) this.findViewById(R.id.tip);
            appUpdate.setTextView(textView);
            appUpdate.doLoadApp(domainList,cdnList);
        } else {
            loadGame();
        }
    }

    private void initGameEngine(){
        gameEngine = new EgretGameEngine();
        gameEngine.game_engine_init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission of the request must be granted; checkPermission re-checks every item afterwards.
        boolean agree = grantResults.length > 0;
        // For example [GRANTED, DENIED] yields false, and an empty result array, as for a
        // cancelled request, is false from the length check.
        for (int result : grantResults) {
            agree = agree && result == PackageManager.PERMISSION_GRANTED;
        }

        switch (requestCode){
            case PERMISSIONS_INIT:
                if(agree){
                    checkPermission();
                } else {
                    ToolsUtil.showToast(R.string.Permission_InitTip);
                    final TextView textView = (TextView) this.findViewById(R.id.tip);
                    // findViewById returns null when the current layout has no tip view, so the
                    // text is only set when one exists.
                    if(textView != null){
                        textView.setText(R.string.Permission_InitTip);
                    }
                }
                break;
            case PERMISSIONS_CAMERA:
                if(agree){
                    photoPickManager.selectCamera();
                } else {
                    ToolsUtil.showToast(R.string.Permission_CameraTip);
                }
                break;
        }
    }

    ///////////////////// 加载游戏 ////////////////////

    public void loadGame() {
        egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();
        gameId = "local";
        //加载游戏
        if(UseCustomHotUpdate){
            setContentView(R.layout.loading_view);
            HotUpdate hotUpdate = new HotUpdate(this, gameId);
            final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.bar);
            hotUpdate.setProgressBar(progressBar);
            final TextView textView = (TextView) this.findViewById(R.id.tip);
            hotUpdate.setTextView(textView);

            hotUpdate.doLoadGame(domainList,cdnList);
        } else {
            runGameAfterHotUpdateWithError();
        }
    }

    /**
     * Passing an empty URL makes runGameAfterHotUpdate start from the bundled publish file.
     */
    public void runGameAfterHotUpdateWithError() {
        Log.d(TAG,"LobbyAndroid.runGameAfterHotUpdateWithError");
        runGameAfterHotUpdate("");
    }

    /**
     * An empty URL sets loaderUrl to the publish file and clears updateUrl; a non-empty one clears
     * loaderUrl and uses it as updateUrl. Options and interfaces are given to the engine before
     * its view is fetched and attached.
     */
    public void runGameAfterHotUpdate(String _updateUrl) {
        if(StringUtils.isEmpty(_updateUrl)){
            loaderUrl = EGRET_PUBLISH_ZIP;
            updateUrl = "";
        } else {
            loaderUrl = "";
            updateUrl = _updateUrl;
        }

        HashMap<String, Object> options = getGameOptions();
        gameEngine.game_engine_set_options(options);
        Log.d(TAG,"LobbyAndroid.runGameAfterHotUpdate--------->options:"+options.toString());
        setInterfaces();
        engineInited = true;

        // activity_main holds game, web and loading layers; the web layer is detached here and
        // attached again when a page opens, while the loading layer stays until the initGame
        // callback removes it.
        View gameEngineView = gameEngine.game_engine_get_view();
        setContentView(R.layout.activity_main);
        layoutRoot = (RelativeLayout) this.findViewById(R.id.layoutRoot);
        layoutGame = (FrameLayout) this.findViewById(R.id.layoutGame);
        layoutWeb = (LinearLayout) this.findViewById(R.id.layoutWeb);
        layoutLoading = (RelativeLayout) this.findViewById(R.id.layoutLoading);

        layoutGame.addView(gameEngineView);
        videoView = new GameVideoView(this);
        webView = new GameWebView(this);
        layoutRoot.removeView(layoutWeb);
    }

    /**
     * Each registered name maps a call from the game script to one native handler; the handlers
     * share this activity's fields.
     */
    private void setInterfaces() {

        // >>>>>>>> initGame 游戏加载
        gameEngine.setRuntimeInterface("initGame", new IRuntimeInterface() {
            //加载游戏完毕
            @Override
            public void callback(String s) {
                // Runs when the game reports it has loaded: device and app values are pushed
                // first, then "initGame" with the debug flag, and only after that is the loading
                // cover removed.
                Log.d(TAG,"initGame>>>>>>>>"+s);
                ToolsUtil.clearHttpClient();

                //注册点击游戏 截图
                if(layoutGame != null){
                    // The context menu is registered on the game layer so pickPhoto can open the
                    // camera or album chooser on it.
                    LobbyAndroid.this.registerForContextMenu(layoutGame);
                }

                //友盟账号
                MobclickAgent.onProfileSignIn("uuid", ToolsUtil.deviceID());

                // >>>>>>>> callback
                gameEngine.callEgretInterface("setMachineID", ToolsUtil.deviceID());
                gameEngine.callEgretInterface("setAppVersion", ToolsUtil.appVersion());
                gameEngine.callEgretInterface("setAppID",  ToolsUtil.appID());
                gameEngine.callEgretInterface("setPlatform", linkID);
                gameEngine.callEgretInterface("setDeviceInfo", ToolsUtil.deviceInfo());
                gameEngine.callEgretInterface("setAppVideo", videoView.isPlayerSupport()?"true":"false");

                String intentData = ToolsUtil.intentData();
                if(!StringUtils.isEmpty(intentData)){
                    gameEngine.callEgretInterface("setIntentData", intentData);
                }

                gameEngine.callEgretInterface("initGame", ToolsUtil.debugable()?"true":"false");

                //remove loading
                layoutRoot.removeView(layoutLoading);

            }
        });

        // >>>>>>>> setServerUrl 服务器地址
        gameEngine.setRuntimeInterface("setServerUrl", new IRuntimeInterface() {
            @Override
            public void callback(String data) {
                Log.d(TAG,"setServerUrl>>>>>>>>"+data);
                // Empty values are ignored so a stored domain is not wiped; the saved value is
                // read in onCreate on the next launch.
                if(!StringUtils.isEmpty(data)){
                    ToolsUtil.putSharedPreferences(STORAGE,STORAGE_DOMAIN,data);
                }
            }
        });

        // >>>>>>>> setWebUrl 网站网址
        gameEngine.setRuntimeInterface("setWebUrl", new IRuntimeInterface() {
            @Override
            public void callback(String data) {
                Log.d(TAG,"setWebUrl>>>>>>>>"+data);
                if(!StringUtils.isEmpty(data)){
                    ToolsUtil.putSharedPreferences(STORAGE,STORAGE_WEB,data);
                }
            }
        });

        // >>>>>>>> setPayUrl 支付链接
        gameEngine.setRuntimeInterface("setPayUrl", new IRuntimeInterface() {
            @Override
            public void callback(String data) {
                Log.d(TAG,"setPayUrl>>>>>>>>"+data);
                if(!StringUtils.isEmpty(data)){
                    webView.setPayUrl(data);
                }
            }
        });

        //设置渠道号
        gameEngine.setRuntimeInterface("setLinkID", new IRuntimeInterface(){
            @Override
            public void callback(String data) {
                Log.d(TAG,"setLinkID>>>>>>>>"+data);
                if(!StringUtils.isEmpty(data)){
                    // The trimmed ID is persisted, and it is sent as the platform value the next
                    // time initGame runs.
                    linkID = data.trim();
                    ToolsUtil.putSharedPreferences(STORAGE,STORAGE_LINK,linkID);
                }
            }
        });

        //操作设备
        gameEngine.setRuntimeInterface("operateDevice", new IRuntimeInterface(){

            @Override
            public void callback(String operate) {
                Log.d(TAG,"operateDevice>>>>>>>>"+operate);
                if(operate == null || operate.isEmpty()){
                    return;
                }
                // Commands are pipe-separated ("func|arg1|arg2..."), and the pipe is escaped
                // because split takes a regex; e.g. "photo|200|1" asks for a 200-pixel camera
                // photo.
                final String[] arr = operate.split("\\|");
                final String func = arr[0];
                if(func.equals("shake")){
                    //震动手机
                    LobbyAndroid.this.shakeDevice();
                } else if(func.equals("clipboard")){
                    //复制粘贴
                    if(arr.length >= 2){
                        LobbyAndroid.this.clipboard(arr[1]);
                    }
                } else if(func.equals("exit")){
                    //退出游戏
                    if(arr.length == 1 || "true".equals(arr[1]) || "1".equals(arr[1])){
                        LobbyAndroid.this.exitGame();
                    } else {
                        if(System.currentTimeMillis() - exitTime > 2000){
                            // >>>>> 再按一次关闭应用
                            ToolsUtil.showToast(R.string.App_GameExitTip);
                            exitTime = System.currentTimeMillis();
                        } else {
                            LobbyAndroid.this.exitGame();
                        }
                    }
                } else if(func.equals("clear")){
                    //清理数据
                    LobbyAndroid.this.clearGame();
                } else if(func.equals("photo")){
                    //选择照片
                    int photoSize = PHOTO_SIZE;
                    // Unparseable arguments keep their defaults, e.g. "photo|abc|2" gives size 120
                    // with pick type 2.
                    int pickType = 0;
                    if(arr.length > 1){
                        try {
                            photoSize = Integer.parseInt(arr[1]);
                        }catch (Exception e){
                            Log.w(TAG,"LobbyAndroid.gameEngine.setRuntimeInterface.operateDevice------->Exception "+e.toString());
                        }
                        if(arr.length > 2){
                            try {
                                pickType = Integer.parseInt(arr[2]);
                            }catch (Exception e){
                                Log.w(TAG,"LobbyAndroid.gameEngine.setRuntimeInterface.operateDevice------->Exception "+e.toString());
                            }
                        }
                    }
                    LobbyAndroid.this.pickPhoto(photoSize, pickType);
                } else if(func.equals("game")){
                    //加载游戏
                    if(arr.length>= 2){
                        LobbyAndroid.this.loadGameURL(arr[1]);
                    }
                } else if(func.equals("video")){
                    //播放视频
                    if(arr.length>= 2){
                        LobbyAndroid.this.runVideo(arr[1],arr.length>2?arr[2]:"");
                    }
                } else {
                    //加载游戏等网页
                    if(arr.length>1){
                        String url = arr[1];
                        boolean hideTitleBar = false;
                        boolean customTitle = false;
                        boolean hideLoadBar = false;

                        if(arr.length>2){
                            hideTitleBar = "true".equals(arr[2])||"1".equals(arr[2]);
                            if(arr.length>3){
                                customTitle = "true".equals(arr[3])||"1".equals(arr[3]);
                                if(arr.length>4){
                                    hideLoadBar = "true".equals(arr[4])||"1".equals(arr[4]);
                                }
                            }
                        }
                        LobbyAndroid.this.loadWebURL(func, url, hideTitleBar, customTitle, hideLoadBar);
                    } else {
                        Log.d(TAG,"operateDevice>>>>>>>>else>>>>"+operate);
                    }

                }
            }
        });

    }

//    >>>>>>>>>>>////////////////// 复制粘贴 //////////////////
    private void clipboard(String data){
        Log.d(TAG,"clipboard----->"+data);
        if(!StringUtils.isEmpty(data)){
            String message = ToolsUtil.decodeURIComponent(data);
            ClipboardManager cm = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(message);
        }
    }

//    >>>>>>>>>>>////////////////// 震动手机 //////////////////
    private void shakeDevice(){
        // Vibrates for 100 ms.
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }


//    >>>>>>>>>>>////////////////// 视频操作 //////////////////

    private void runVideo(String cmd,String data){
        String url = ToolsUtil.decodeURIComponent(data);
        Log.i(TAG,"runVideo----->cmd:"+cmd+";url:"+url);

        switch (cmd){
            case "load":
                videoView.load(url);
                break;
            case "play":
                videoView.play();
                break;
            case "pause":
                videoView.pause();
                break;
            case "stop":
                videoView.stop();
                break;
            case "clear":
                videoView.clear();
                break;
            default:
                Log.i(TAG,"runVideo----->else--->"+cmd);
                break;
        }
    }

    /**
     * The state is URI-encoded (a pipe in it becomes %7C) while the message is inserted as it is,
     * and the two are joined with one pipe.
     */
    public void callVideo(String state, String message) {
        Log.i(TAG,"callVideo----->url:"+state+";cmd:"+message);
        // >>>>> call video
        gameEngine.callEgretInterface("updateVideo", String.format("%s|%s",ToolsUtil.encodeURIComponent(state),message));
    }

//    >>>>>>>>>>>////////////////// 选择照片 //////////////////

    private void pickPhoto(int size, int type) {
        Log.i(TAG,"pickPhoto----->size:"+size);

        photoPickManager.setSize(size);

        switch (type){
            case 1://调用相机
                photoPickManager.selectCamera();
                break;
            case 2://选择图片
                photoPickManager.selectPhoto();
                break;
            case 3://上传图片
                photoPickManager.uploadPhoto();
                break;
            default:
                //弹出选择菜单
                this.openContextMenu(layoutGame);
                break;
        }
    }

    private void closeView(String view){
        gameEngine.callEgretInterface("closeView", view);
    }

    private void sendPhoto(String base64){
        // Sends the base64 image produced in handleCrop to the game.
        gameEngine.callEgretInterface("sendPhoto", base64);
    }

    /**
     * Reads egretRoot, gameId, loaderUrl and updateUrl, so it gives complete options only after
     * loadGame and runGameAfterHotUpdate have set them.
     */
    private HashMap<String, Object> getGameOptions() {

        HashMap<String, Object> options = new HashMap<String, Object>();

        options.put("egret.runtime.egretRoot", egretRoot);
        options.put("egret.runtime.gameId", gameId);
        options.put("egret.runtime.loaderUrl", loaderUrl);
        options.put("egret.runtime.updateUrl", updateUrl);
        options.put("egret.runtime.publishZip", EGRET_PUBLISH_ZIP);

        options.put("egret.runtime.gl2jniview", "true");

        return options;

    }

    /**
     * Mode 1 loads from the upgrade URL and leaves updateUrl unchanged, mode 2 clears both URLs,
     * and any other mode goes back to the publish file.
     */
    private void setLoaderUrl(int mode){
        switch (mode){
            case 1:
                loaderUrl = this.getResources().getString(R.string.Config_UpgradeUrl);
                break;
            case 2:
                loaderUrl = "";
                updateUrl = "";
                break;
            default:
                loaderUrl = EGRET_PUBLISH_ZIP;
                updateUrl = "";
                break;
        }
    }


//    >>>>>>>>>>>////////////////// 游戏暂停恢复活动释放 //////////////////
    @Override
    public void onPause() {
        // The script is paused at once, while the engine pause waits 800 ms so that a quick return
        // through onResume can cancel it.
        Log.d(TAG,"LobbyAndroid.onPause");
        super.onPause();
        if(engineInited) {
            pauseGame("");
            handler.postDelayed(this,800);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        // Cancels any pending delayed pause before resuming the engine and then the script.
        Log.d(TAG,"LobbyAndroid.onResume");

        super.onResume();
        handler.removeCallbacks(this);
        if(engineInited) {
            gameEngine.game_engine_onResume();
            resumeGame("");
        }
        MobclickAgent.onResume(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is always consumed: an open HUD closes first, then an open web page, and
        // otherwise the script gets a backGame call; other keys get default handling.
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 拦截返回键，交给提示框、网页或游戏处理
            if(ToolsUtil.showingHUD()){
                ToolsUtil.hideHUD();
            } else if(webOpend){
                backGame();
            } else {
                backClient();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item IDs 0, 1 and 2 are the values onContextItemSelected switches on.
        menu.setHeaderTitle(R.string.PhotoView_TitleCustom);
        menu.add(0, 0, 0, R.string.PhotoView_ButtonCamera);
        menu.add(0, 1, 0, R.string.PhotoView_ButtonAlbum);
        menu.add(0, 2, 0, R.string.PhotoView_ButtonCancel);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                photoPickManager.selectCamera();
                break;
            case 1:
                photoPickManager.selectPhoto();
                break;
            case 2:
                LobbyAndroid.this.closeContextMenu();
                break;
        }
        return true;
    }

    private void clearGame(){
        // Deletes the cached game files under files/egret/<gameId>/game and blanks both version
        // entries, then ends the process through exitGame.
        String appPath = this.getApplicationContext().getFilesDir().getAbsolutePath();
        String gamePath = appPath+"/egret/"+gameId+"/game";
        File gameFile = new File(gamePath);
        ToolsUtil.clearCache(gameFile);
        ToolsUtil.putSharedPreferences(VERSION, VERSION_CODE, "");
        ToolsUtil.putSharedPreferences(VERSION, VERSION_UPDATE, "");

        exitGame();
    }

    private void exitGame() {
        // The engine is destroyed only if it was set up, and the activity is finished before the
        // process is killed.
        if(engineInited) {
            gameEngine.game_engine_destory();
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

//    >>>>>>>>>>>////////////////// 加载WEB网页 //////////////////

    private void loadWebURL(String type,String data,boolean hideTitleBar,boolean customTitle,boolean hideLoadBar){
        // Three outcomes: a pay page with hidden title bar shows a HUD and loads the web view
        // hidden without pausing the game; a pay page with custom title opens the system browser
        // and returns; anything else attaches the web layer, sets webOpend and pauses the game
        // with the type as key.
        final String url = ToolsUtil.decodeURIComponent(data);
        boolean hideWebView = false;
        Log.d(TAG,"loadWebURL>>>>>>>>type:"+type +" url:"+url+" hideTitleBar:"+hideTitleBar+" customTitle:"+customTitle+" hideLoadBar:"+hideLoadBar);

        if("pay".equalsIgnoreCase(type) && hideTitleBar){
            hideWebView = true;
            ToolsUtil.showHUD(R.string.WebView_PayTip);
        } else if ("pay".equalsIgnoreCase(type) && customTitle){
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return;
        } else {
            webOpend = true;
            pauseGame(type);
            layoutRoot.addView(layoutWeb);
        }

        webView.load(type,url,hideTitleBar,customTitle,hideLoadBar,hideWebView);
    }

    private void loadGameURL(String data){
        // Opens a game URL in the web layer with the title bar hidden and pauses the script with
        // key "game".
        final String url = ToolsUtil.decodeURIComponent(data);
        Log.d(TAG,"loadGameURL>>>>>>>>url:"+url);
        final String type = "game";
        gameOpend = true;
        pauseGame(type);
        layoutRoot.addView(layoutWeb);
        webView.load(type,url,true,false,false,false);
    }

    public void loadPayURL(String data){
        // Opens a pay page in the web layer with the title bar shown and pauses the script with
        // key "pay".
        final String url = ToolsUtil.decodeURIComponent(data);
        Log.d(TAG,"loadPayURL>>>>>>>>url:"+url);
        final String type = "pay";
        gameOpend = true;
        pauseGame(type);
        layoutRoot.addView(layoutWeb);
        webView.load(type,url,false,false,false,false);
    }

    public void backGame() {
        // Undoes loadWebURL: clears the flag, detaches and closes the web layer, then resumes the
        // script with an empty key.
        Log.d(TAG,"backGame>>>>>>>>");
        webOpend = false;
        layoutRoot.removeView(layoutWeb);
        webView.close();
        resumeGame("");
    }

    private void backClient(){
        // Hands the back key to the game script.
        gameEngine.callEgretInterface("backGame", "");
    }


    private void resumeGame(String key){
        // The key tells the script which page caused the pause or resume; lifecycle calls pass an
        // empty key.
        Log.d(TAG,"resumeGame>>>>>>>>key:"+key);
        gameEngine.callEgretInterface("resumeGame", key);
    }

    private void pauseGame(String key){
        Log.d(TAG,"pauseGame>>>>>>>>key:"+key);
        gameEngine.callEgretInterface("pauseGame", key);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A camera result uses the URI PhotoPickManager stored, while album and upload results use
        // the returned intent data; a crop result is handled whatever its result code so that crop
        // errors can be shown.
        Log.d(TAG,"onActivityResult>>>>>>requestCode:"+requestCode+"-->resultCode:"+resultCode+"-->data:"+result);

        if (resultCode == RESULT_OK) {
            if (requestCode == PhotoPickManager.CODE_CAMERA) {
                beginCrop(photoPickManager.getCameraUri());
            } else if (requestCode == Crop.REQUEST_PICK) {
                beginCrop(result.getData());
            } else if (requestCode == PhotoPickManager.CODE_UPLOAD) {
                beginPreview(result.getData());
            }
        }

        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        // Writes to a fixed "cropped" file in the cache, square and editable, capped at twice the
        // picked size, e.g. 120 gives 240x240.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination)
                .asPng(false)
                .asEdit(true)
                .withMaxSize(photoPickManager.getSize()*2, photoPickManager.getSize()*2)
                .asSquare()
                .start(this);
    }

    private void beginPreview(Uri source) {
        // Same destination and square shape as beginCrop, but without editing or a size cap.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination)
                .asPng(false)
                .asEdit(false)
                .asSquare()
                .start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        // The cropped image is decoded, turned into base64 and sent to the game, with the stream
        // closed by try-with-resources; decode or read failures are only logged, and a cancelled
        // crop does nothing.
        if (resultCode == RESULT_OK) {

            try (InputStream input = getContentResolver().openInputStream(Crop.getOutput(result))) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                String base64 = photoPickManager.base64Image(bitmap);
                sendPhoto(base64);
            } catch (Exception e) {
                Log.w(TAG,"LobbyAndroid.handleCrop------->Exception:"+e);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            ToolsUtil.showToast(Crop.getError(result).getMessage());
        }
    }

    @Override
    public void run() {
        // Runs from the handler 800 ms after onPause unless onResume removed it first.
        Log.d(TAG, "LobbyAndroid.run");
        if(engineInited){
            gameEngine.game_engine_onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Removes any pending delayed pause so it cannot run after the activity is gone.
        super.onDestroy();
        handler.removeCallbacks(this);
        Log.d(TAG, "LobbyAndroid.onDestroy");
    }

    /**
     * Handler shape for setRuntimeInterface; the message is the string the game script passed.
     */
    public interface IRuntimeInterface {
        void callback(String message);
    }
}
