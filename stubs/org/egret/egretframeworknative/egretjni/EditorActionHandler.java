/*
 * Stand-in for the Egret engine's editor listener: it hands the edit text's changes and its done
 * action on to the engine (EGTJniShell).
 */
package org.egret.egretframeworknative.egretjni;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.egret.egretframeworknative.EGTJniShell;

public class EditorActionHandler implements TextView.OnEditorActionListener, TextWatcher {

    private String currentText = "";

    public void setCurrentText(String text) {
        currentText = text == null ? "" : text;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            EGTJniShell.handleKeyboardFinish();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int same = 0;
        while (same < text.length() && same < currentText.length() && text.charAt(same) == currentText.charAt(same)) {
            same++;
        }
        for (int i = currentText.length(); i > same; i--) {
            EGTJniShell.deleteBackward();
        }
        if (same < text.length()) {
            EGTJniShell.insertText(text.substring(same));
        }
        currentText = text;
    }
}
