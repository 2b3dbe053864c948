package org.egret.java.LobbyAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host around a started LobbyAndroid: answers the permission request as the user does,
 * runs the main looper while the tasks run, and loads the activate page that Robolectric's WebView
 * leaves unloaded.
 */
final class LobbyHost {

    final ActivityController<LobbyAndroid> controller;
    final LobbyAndroid activity;
    private WebView playedView;
    private String playedUrl;

    LobbyHost(ActivityController<LobbyAndroid> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Whether a view of the activity's window shows this text, as the loading tip or a HUD does. */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Answers the init permission request, if the activity made one, as the user does. */
    void answerInitPermissions(boolean grant) {
        if (shadowOf(activity).getLastRequestedPermission() == null) {
            return;
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(LobbyAndroid.PERMISSIONS_INIT_LIST);
        }
        int[] results = new int[LobbyAndroid.PERMISSIONS_INIT_LIST.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        activity.onRequestPermissionsResult(LobbyAndroid.PERMISSIONS_INIT, LobbyAndroid.PERMISSIONS_INIT_LIST, results);
    }

    /** Runs the main looper task by task, playing the activate page, until done holds or 20 s have passed. */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            playActivatePage();
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Fetches the URL last loaded in the activate WebView, following redirects, and finishes the page. */
    private void playActivatePage() {
        WebView view = activity.findViewById(R.id.activate);
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        if (url == null || (view == playedView && url.equals(playedUrl))) {
            return;
        }
        playedView = view;
        playedUrl = url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            String finalUrl = connection.getURL().toString();
            connection.disconnect();
            shadowOf(view).getWebViewClient().onPageFinished(view, finalUrl);
        } catch (Exception e) {
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, e.toString(), url);
        }
    }

    String tip() {
        TextView tip = activity.findViewById(R.id.tip);
        return tip == null ? null : tip.getText().toString();
    }

    boolean gameShown() {
        FrameLayout layoutGame = activity.findViewById(R.id.layoutGame);
        return layoutGame != null && layoutGame.getChildCount() > 0;
    }

    EgretGameEngine engine() {
        return (EgretGameEngine) field("gameEngine");
    }

    /** A private field of the activity, such as the domain and CDN lists it goes on with. */
    Object field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /** Waits for the app's background tasks, so that none of them reaches into the next test. */
    static void awaitTasks() throws InterruptedException {
        ToolsUtil.executorService().shutdown();
        ToolsUtil.executorService().awaitTermination(10, TimeUnit.SECONDS);
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && asyncTasks.getActiveCount() > 0; i++) {
            Thread.sleep(10);
        }
    }

    /** What the engine stand-in logged: the options it got and each "name|message" the app sent. */
    static List<String> engineLog() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EgretGameEngine.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
