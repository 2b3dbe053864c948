/*
 * Stand-in for the Egret runtime's native UI helpers (part of the engine that can't be had here).
 */
package org.egret.egretframeworknative.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

public class EgretNativeUI {

    /** A stable id of this device: a hash of its build fingerprint, model and hardware. */
    public static String getHashDeviceId() {
        String source = Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.HARDWARE;
        return String.format("%08x", source.hashCode());
    }

    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showEditBoxDialog(Context context, String title, String text, int inputMode, int inputFlag,
                                         int returnType, int maxLength, int x, int y, int width, int height, int fontSize) {
        EditText editText = new EditText(context);
        editText.setText(text);
        new AlertDialog.Builder(context).setTitle(title).setView(editText).show();
    }
}
