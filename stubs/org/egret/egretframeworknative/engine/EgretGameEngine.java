/*
 * Stand-in for the Egret runtime's game engine (a whole engine that can't be had here). It keeps
 * what the app hands it, logs every message the app sends to the game under the tag
 * "EgretGameEngine", and lets a caller play the game through callRuntimeInterface.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.egret.egretframeworknative.GL2JNIView;
import org.egret.java.LobbyAndroid.LobbyAndroid;

public class EgretGameEngine {

    public static final String TAG = "EgretGameEngine";

    private Context context;
    private final Map<String, LobbyAndroid.IRuntimeInterface> interfaces = new HashMap<String, LobbyAndroid.IRuntimeInterface>();

    public void game_engine_init(Context context) {
        this.context = context;
        Log.i(TAG, "game_engine_init");
    }

    public void game_engine_set_options(HashMap<String, Object> options) {
        Log.i(TAG, "options:" + options);
    }

    public void setRuntimeInterface(String name, LobbyAndroid.IRuntimeInterface runtimeInterface) {
        interfaces.put(name, runtimeInterface);
    }

    /** Plays the game: calls the interface the app registered under name, as the game's code does. */
    public boolean callRuntimeInterface(String name, String message) {
        LobbyAndroid.IRuntimeInterface runtimeInterface = interfaces.get(name);
        if (runtimeInterface == null) {
            Log.w(TAG, "no runtime interface " + name);
            return false;
        }
        runtimeInterface.callback(message);
        return true;
    }

    public void callEgretInterface(String name, String message) {
        Log.i(TAG, name + "|" + message);
    }

    public View game_engine_get_view() {
        return new GL2JNIView(context);
    }

    public void game_engine_onPause() {
        Log.i(TAG, "game_engine_onPause");
    }

    public void game_engine_onResume() {
        Log.i(TAG, "game_engine_onResume");
    }

    public void game_engine_destory() {
        Log.i(TAG, "game_engine_destory");
    }
}
