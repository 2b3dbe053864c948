/*
 * Stand-in for the Egret engine's hidden edit text that takes the soft keyboard's input.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EgretEditText extends EditText {

    public EgretEditText(Context context) {
        super(context);
    }

    public void setTextMaxLength(int maxLength) {
        setFilters(maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0]);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        if (!focusable) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        super.setFocusable(true);
        setFocusableInTouchMode(true);
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}
