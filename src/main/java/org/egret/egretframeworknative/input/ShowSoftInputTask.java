/*
 * A Runnable that asks the input method service to show the soft keyboard for owner.editText with
 * SHOW_IMPLICIT. The field is read when run executes, not when the task is built, so the keyboard
 * targets whatever edit text the owner holds at that time.
 */
package org.egret.egretframeworknative.input;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowSoftInputTask implements Runnable {
    final TextInputOperator owner;
    final Context context;
    ShowSoftInputTask(final TextInputOperator owner, final Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(owner.editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
