/*
 * Stand-in for the Egret engine's JNI shell: it keeps the engine's text that the input calls edit.
 */
package org.egret.egretframeworknative;

public class EGTJniShell {

    private static final StringBuilder contentText = new StringBuilder();

    public static synchronized void insertText(String text) {
        contentText.append(text);
    }

    public static synchronized void deleteBackward() {
        if (contentText.length() > 0) {
            contentText.deleteCharAt(contentText.length() - 1);
        }
    }

    public static synchronized String getContentText() {
        return contentText.toString();
    }

    public static void handleKeyboardDidShow() {
        EgretLog.log("EGTJniShell", "handleKeyboardDidShow");
    }

    public static void handleKeyboardFinish() {
        EgretLog.log("EGTJniShell", "handleKeyboardFinish");
    }
}
