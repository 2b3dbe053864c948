/*
 * Stand-in for the Egret engine's log and object registry.
 */
package org.egret.egretframeworknative;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EgretLog {

    private static final Map<String, Object> objects = new HashMap<String, Object>();

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static synchronized void setObject(String name, Object object) {
        objects.put(name, object);
    }

    public static synchronized Object getObject(String name) {
        return objects.get(name);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
