/*
 * Drives a TextInputOperator twice on a Robolectric activity whose content is a FrameLayout
 * holding a GL2JNIView. The first pass uses inputType 0, types "Hello" through the edit text's
 * input connection and prints the text EGTJniShell reports. The second pass uses inputType 1 plus
 * position, size, font and prompt keys, and prints where and how the CustomEditView ended up.
 * Results are printed, not asserted, so only an exception fails the run.
 */
package org.egret.egretframeworknative.input;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.GL2JNIView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Egret engine's part around the text input on an activity that holds the engine's view:
 * types into the engine's edit text, then places CustomEditView, and prints what the input classes
 * did. Run: mvn test -Dtest=StartTextInput
 */
@RunWith(RobolectricTestRunner.class)
public class StartTextInput {

    /**
     * The %d picks the input type and the %s appends further JSON keys after maxLength; an empty
     * string gives a config with no placement keys.
     */
    private static final String CONFIG = "{\"inputType\":%d,\"text\":\"\",\"title\":\"Name\",\"inputMode\":0,"
            + "\"inputFlag\":0,\"returnType\":0,\"maxLength\":20%s}";

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.addView(new GL2JNIView(activity));
        activity.setContentView(container);
        TextInputOperator operator = new TextInputOperator(activity);
        container.addView(operator.getEditText());
        operator.setContainLayout(container);

        operator.openKeyboard(String.format(CONFIG, 0, ""));
        // Idling the main looper runs whatever openKeyboard posted before any text is committed.
        shadowOf(Looper.getMainLooper()).idle();
        // Text goes in through an InputConnection, the way a keyboard types, rather than through
        // setText.
        operator.getEditText().onCreateInputConnection(new EditorInfo()).commitText("Hello", 1);
        System.out.println("engine text: " + EGTJniShell.getContentText());
        operator.closeKeyboard();

        operator.openKeyboard(String.format(CONFIG, 1, ",\"x\":10,\"y\":20,\"width\":200,\"height\":40,\"font_size\":18,"
                + "\"font_color\":-16776961,\"textAlign\":\"center\",\"prompt\":\"Your name\""));
        shadowOf(Looper.getMainLooper()).idle();
        CustomEditView view = operator.customEditView;
        // getLeft, getTop, getWidth and getHeight are laid-out values, not the layout params, so
        // they show only what layout has produced by this point.
        System.out.println("custom edit view at: " + view.getLeft() + "," + view.getTop());
        System.out.println("custom edit view size: " + view.getWidth() + "x" + view.getHeight());
        System.out.println("custom edit view hint: " + view.getHint());
        System.out.println("custom edit view text: " + view.getText());
    }
}
