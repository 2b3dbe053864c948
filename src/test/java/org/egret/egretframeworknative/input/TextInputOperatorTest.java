/*
 * Each test starts a LobbyAndroid activity whose content is a FrameLayout holding a GL2JNIView,
 * and hands that container to a new TextInputOperator. EGTJniShell's content text is then reset to
 * "Bob". The first test checks how openKeyboard treats each kind of config. An incomplete config
 * or a string that is not JSON adds nothing and shows no keyboard, inputType 0 fills and focuses
 * the operator's edit text, inputType 1 with placement adds one CustomEditView, and inputType 1
 * without placement shows a dialog. The second test checks the operator's setters against the
 * custom view and the engine text.
 */
package org.egret.egretframeworknative.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.java.LobbyAndroid.LobbyAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's calls on TextInputOperator, played on a started activity with the engine's view. */
@RunWith(RobolectricTestRunner.class)
public class TextInputOperatorTest {

    /**
     * The assertions expect "Bob", the engine's content text, rather than this text value;
     * maxLength 8 is what later cuts a longer text to eight characters.
     */
    private static final String CONFIG = "{\"inputType\":%d,\"text\":\"ignored\",\"title\":\"Name\",\"inputMode\":0,"
            + "\"inputFlag\":0,\"returnType\":0,\"maxLength\":8%s}";
    /**
     * textAlign center and verticalAlign middle are expected to come out as CENTER_HORIZONTAL |
     * CENTER_VERTICAL gravity, and font_size 18 as an 18 px text size.
     */
    private static final String PLACED = ",\"x\":10,\"y\":20,\"width\":200,\"height\":40,\"font_size\":18,"
            + "\"font_color\":-65536,\"textAlign\":\"center\",\"verticalAlign\":\"middle\",\"prompt\":\"Your name\"";

    private Activity activity;
    private FrameLayout container;
    private TextInputOperator operator;

    @Before
    public void playEngine() {
        activity = Robolectric.buildActivity(LobbyAndroid.class).setup().get();
        container = new FrameLayout(activity);
        container.addView(new GL2JNIView(activity));
        activity.setContentView(container);
        operator = new TextInputOperator(activity);
        operator.setContainLayout(container);
        // EGTJniShell is called statically, so its text is emptied one deleteBackward at a time
        // before "Bob", the value the assertions expect, is inserted.
        while (!EGTJniShell.getContentText().isEmpty()) {
            EGTJniShell.deleteBackward();
        }
        EGTJniShell.insertText("Bob");
    }

    private boolean keyboardShown() {
        // Idles first, so that posted show or hide work has run before the shadow input method
        // manager's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void openKeyboardFocusesEditTextPlacesCustomViewOrShowsDialog() {
        operator.openKeyboard("{\"inputType\":1,\"text\":\"Bob\"}");
        // Neither call shows a dialog, adds a child beside the engine view or shows the keyboard.
        operator.openKeyboard("not json");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, container.getChildCount());
        assertFalse(keyboardShown());

        operator.openKeyboard(String.format(CONFIG, 0, ""));
        assertEquals("Bob", operator.getEditText().getText().toString());
        assertTrue(operator.getEditText().isFocused());
        assertTrue(keyboardShown());

        // Opening twice with placement still leaves two children, so the second open reuses the
        // same CustomEditView instead of adding another.
        operator.openKeyboard(String.format(CONFIG, 1, PLACED));
        operator.openKeyboard(String.format(CONFIG, 1, PLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, container.getChildCount());
        CustomEditView view = (CustomEditView) container.getChildAt(1);
        assertSame(operator.customEditView, view);
        assertEquals("Bob", view.getText().toString());
        assertEquals("Your name", view.getHint().toString());
        assertEquals(-65536, view.getCurrentTextColor());
        assertEquals(18f, view.getTextSize(), 0f);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, view.getGravity());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("10,20 200x40", params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
        // Setting a longer text afterwards checks that the maxLength 8 filter stayed on the view.
        view.setText("A very long name");
        assertEquals("A very l", view.getText().toString());
        assertTrue(view.isFocused());
        assertTrue(keyboardShown());
        assertTrue(operator.isKeyboardFullscreen());

        // inputType 1 without placement keys shows a dialog titled from "title", whose edit text
        // holds the engine text.
        operator.openKeyboard(String.format(CONFIG, 1, ""));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Name", dialog.getTitle().toString());
        assertEquals("Bob", ((EditText) dialog.getView()).getText().toString());
    }

    @Test
    public void callsChangeCustomViewAndEngineText() {
        operator.openKeyboard(String.format(CONFIG, 1, PLACED));
        shadowOf(Looper.getMainLooper()).idle();
        CustomEditView view = operator.customEditView;
        operator.setText("Ann");
        operator.setHint("Nickname");
        operator.setX(5);
        operator.setY(6);
        assertEquals("Ann", view.getText().toString());
        assertEquals("Nickname", view.getHint().toString());
        // View.getX and getY return floats, hence "5.0,6.0"; setPosition and setSize are checked
        // through the layout params instead.
        assertEquals("5.0,6.0", view.getX() + "," + view.getY());
        operator.setPosition(30, 40);
        operator.setSize(100, 50);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("30,40 100x50", params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
        operator.setInputSize(120, 60);
        assertEquals("120x60", view.getLayoutParams().width + "x" + view.getLayoutParams().height);

        operator.openKeyboard(String.format(CONFIG, 0, ""));
        // After reopening with inputType 0, a limit of 5 cuts "Bob" plus the appended "by Lee" to
        // "Bobby", and the engine text follows the edit text.
        operator.setMaxLength(5);
        operator.getEditText().append("by Lee");
        assertEquals("Bobby", operator.getEditText().getText().toString());
        assertEquals("Bobby", EGTJniShell.getContentText());
        operator.deleteBackward();
        // deleteBackward drops the last "y" and insertText adds "!", so "Bobby" becomes "Bobb!".
        operator.insertText("!");
        assertEquals("Bobb!", EGTJniShell.getContentText());
        operator.finishKeyboard();
        // finishKeyboard is checked only through the newest message logged under the EGTJniShell
        // tag.
        assertEquals("handleKeyboardFinish", ShadowLog.getLogsForTag("EGTJniShell").get(ShadowLog.getLogsForTag("EGTJniShell").size() - 1).msg);

        // The keyboard stays shown until closeKeyboard, which also makes the edit text
        // unfocusable.
        assertTrue(keyboardShown());
        operator.closeKeyboard();
        assertFalse(operator.getEditText().isFocusable());
        assertFalse(keyboardShown());
    }
}
