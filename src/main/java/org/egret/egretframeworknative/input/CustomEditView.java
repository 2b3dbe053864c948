/*
 * An EditText that sits in a FrameLayout, placed by left and top margins and sized by its layout
 * params. setTextInputConfig copies text, hint, colour, font size, gravity, length limit, position
 * and size from a TextInputOperator.TextInputConfig. show then focuses the view and asks the input
 * method service for the soft keyboard. setPosition and setSize both cast getLayoutParams to
 * FrameLayout.LayoutParams, so they rely on the params the constructor installs.
 */
package org.egret.egretframeworknative.input;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * The edit box that InputViewAttacher places in the engine's container for an input with a
 * position; it is placed and sized through its FrameLayout layout params.
 */
public class CustomEditView extends EditText {

    /**
     * Held weakly, so this view does not by itself keep the container from being collected.
     */
    private WeakReference<FrameLayout> containLayoutRef;

    public CustomEditView(Context context) {
        super(context);
        // Installed up front because setPosition and setSize cast and change getLayoutParams;
        // without params set here those calls would get null before the view is attached.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void setTextInputConfig(TextInputOperator.TextInputConfig config) {
        setText(config.text);
        setHint(config.prompt);
        setTextColor(config.fontColor);
        // Integer.MIN_VALUE marks a font size that was not given, so the current size is kept;
        // otherwise the value is raw pixels, so 18 gives an 18 px text size.
        if (config.fontSize != Integer.MIN_VALUE) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, config.fontSize);
        }
        setGravity(config.gravity);
        // A positive maxLength installs one LengthFilter; for example, 8 cuts "A very long name"
        // to "A very l". Zero or less installs an empty array, which also drops a filter left by
        // an earlier config.
        setFilters(config.maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(config.maxLength)} : new InputFilter[0]);
        // A coordinate given as Integer.MIN_VALUE becomes 0, which puts the view at the
        // container's left or top edge.
        setPosition(config.x == Integer.MIN_VALUE ? 0 : config.x, config.y == Integer.MIN_VALUE ? 0 : config.y);
        setSize(config.width, config.height);
    }

    void setContainLayout(FrameLayout containLayout) {
        containLayoutRef = new WeakReference<FrameLayout>(containLayout);
    }

    /**
     * Focusable in touch mode is set before requestFocus, since a view without it can be refused
     * focus while the device is in touch mode.
     */
    void show() {
        setFocusableInTouchMode(true);
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The margins are pixels from the container's top-left corner; setLayoutParams is called again
     * so that the changed params trigger a new layout.
     */
    void setPosition(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        setLayoutParams(params);
    }

    /** A size of -1 leaves that side to wrap its content. */
    void setSize(int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Any negative value maps to WRAP_CONTENT, not only -1, while 0 gives a zero-sized side.
        params.width = width < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
        params.height = height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
        setLayoutParams(params);
    }

    void setInputSize(int width, int height) {
        setSize(width, height);
    }
}
