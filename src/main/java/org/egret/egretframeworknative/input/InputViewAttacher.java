/*
 * Runnable that is posted to the container's message queue and so runs on the UI thread. It
 * attaches the operator's CustomEditView to the container with the given config, shows it, and
 * tells the native side that the keyboard is shown.
 */
package org.egret.egretframeworknative.input;

import android.widget.FrameLayout;

import org.egret.egretframeworknative.EGTJniShell;

class InputViewAttacher implements Runnable {
    final TextInputOperator owner;
    final TextInputOperator.TextInputConfig config;
    final FrameLayout container;
    InputViewAttacher(final TextInputOperator owner, final TextInputOperator.TextInputConfig config, final FrameLayout container) {
        this.owner = owner;
        this.config = config;
        this.container = container;
    }

    @Override
    public void run() {
        // The check is repeated here because the post runs later, so a second open queued in the
        // meantime adds nothing.
        if(owner.customEditView.getParent() == null) {//If customEditView is not set in the container before, It will be set first
            owner.customEditView.setTextInputConfig(config);
            owner.customEditView.setContainLayout(container);
            container.addView(owner.customEditView);
            owner.customEditView.show();
            EGTJniShell.handleKeyboardDidShow();
        }
    }
}
