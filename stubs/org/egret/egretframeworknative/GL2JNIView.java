/*
 * Stand-in for the Egret engine's GL view: a plain view of one colour where the game would draw.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GL2JNIView extends View {

    public GL2JNIView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x60, 0x40));
        EgretLog.setObject("ui_handler", this);
    }
}
