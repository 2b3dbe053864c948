/*
 * Bridges the native engine's text-input requests to Android views. openKeyboard parses a JSON
 * config, replaces its text with the native side's current content, and takes one of three paths:
 * a hidden EgretEditText with the soft keyboard, a CustomEditView attached through
 * InputViewAttacher, or the system edit-box dialog. The position, size, text and hint setters
 * forward to the custom view on the UI thread. The context and the container layout are held
 * weakly, and setContainLayout must run before the custom view path can open. insertText and
 * deleteBackward pass edits straight to the native side.
 */
package org.egret.egretframeworknative.input;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.EgretLog;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.egretjni.EditorActionHandler;
import org.egret.egretframeworknative.egretjni.EgretEditText;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

public class TextInputOperator {

    /**
     * Hidden edit field used by the inputType 0 path; it stays null when the context was already
     * gone at construction.
     */
    public EgretEditText editText;
    /**
     * Package-private so InputViewAttacher can configure and attach it; every setter checks it for
     * null because createCustomEditView leaves it unset without a context.
     */
    CustomEditView customEditView;
    /**
     * One handler serves as both the editor-action listener and the text watcher of editText.
     */
    public EditorActionHandler editListener;
    /**
     * Held weakly, so the operator does not keep the context alive; each use fetches it again and
     * logs an error when it has been collected.
     */
    public WeakReference contextRef;
    /**
     * Weak reference to the layout the custom view goes into; openCustomizedEditDialog refuses to
     * open while it is unset or collected.
     */
    private WeakReference containLayoutRef;
    private int maxLength = -1;
    /**
     * Input type of the last successfully parsed open request; isKeyboardFullscreen treats 1 as
     * full screen.
     */
    private  int inputType = 0;

    /**
     * Decoded form of the JSON the native side passes to openKeyboard; Integer.MIN_VALUE in x, y
     * and fontSize marks an absent key.
     */
    static class TextInputConfig {
        public String text;
        public String title;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;

        public int x = Integer.MIN_VALUE;
        public int y = Integer.MIN_VALUE;
        //默认值 -1 表示未指定宽高
        public int width = -1;
        public  int height = -1;
        /**
         * parseJson overwrites this with Color.BLACK when font_color is absent, so -1 only
         * survives on an unparsed instance.
         */
        public  int fontColor = -1;
        public  int fontSize = Integer.MIN_VALUE;
        public  int gravity = Gravity.NO_GRAVITY;

        public String prompt;
        public  int inputType;


        public static String xKey =  "x";
        public static String yKey = "y";
        public static String widthKey =  "width";
        public static String heightKey = "height";
        public static String fontSizeKey = "font_size";
        public static String fontColorKey = "font_color";
        public static String textAlignKey = "textAlign";
        public static String verticalAlignKey =  "verticalAlign";

        public static String promptKey = "prompt";

        /**
         * Returns null instead of a half-filled object when any required key is missing or
         * malformed.
         */
        static TextInputConfig parse(String json) {
            TextInputConfig ret = new TextInputConfig();
            if (!ret.parseJson(json)) {
                return null;
            } else {
                return ret;
            }
        }

        /**
         * Required keys are read with getInt and getString, which throw JSONException when a key
         * is missing or has the wrong type; that returns false and leaves any earlier fields set
         * on this object.
         */
        boolean parseJson(String json) {

            try {
                // Round-trips the string through UTF-8 bytes using the platform charset; the
                // checked exception from getBytes is caught below.
                json = new String(json.getBytes("utf-8"));
                JSONObject jsonObject = new JSONObject(json);
                this.inputType = jsonObject.getInt("inputType");
                this.text = jsonObject.getString("text");
                this.title = jsonObject.getString("title");
                this.inputMode = jsonObject.getInt("inputMode");

                this.inputFlag = jsonObject.getInt("inputFlag");
                this.returnType = jsonObject.getInt("returnType");
                this.maxLength = jsonObject.getInt("maxLength");

                // Optional keys fall back to the same sentinels as the field initialisers, so a
                // caller can tell an omitted x from x = 0.
                this.x = jsonObject.has(xKey)?jsonObject.getInt(xKey):Integer.MIN_VALUE;
                this.y = jsonObject.has(yKey)?jsonObject.getInt(yKey):Integer.MIN_VALUE;
                this.width = jsonObject.has(widthKey)?jsonObject.getInt(widthKey):-1;
                this.height = jsonObject.has(heightKey)?jsonObject.getInt(heightKey):-1;
                this.fontSize = jsonObject.has(fontSizeKey)?jsonObject.getInt(fontSizeKey):Integer.MIN_VALUE;
                this.fontColor = jsonObject.has(fontColorKey)?jsonObject.getInt(fontColorKey):Color.BLACK;
                // An absent or unrecognised alignment falls through to the else branches below,
                // giving LEFT and TOP.
                String txtAlign = jsonObject.has(textAlignKey)?jsonObject.getString(textAlignKey):"left1";
                String verticalAlign = jsonObject.has(verticalAlignKey)?jsonObject.getString(verticalAlignKey):"top1";
                // The horizontal gravity is chosen first and the vertical bit is ORed in; for
                // example, textAlign "right" with verticalAlign "middle" yields Gravity.RIGHT |
                // Gravity.CENTER_VERTICAL.
                if(txtAlign.equals("center"))
                    this.gravity = Gravity.CENTER_HORIZONTAL;
                else if (txtAlign.equals("right")) {
                    this.gravity = Gravity.RIGHT;
                }else {
                    this.gravity = Gravity.LEFT;
                }
                if(verticalAlign.equals("middle")){
                    this.gravity = this.gravity | Gravity.CENTER_VERTICAL;
                }else if (verticalAlign.equals("bottom")) {
                    this.gravity = this.gravity | Gravity.BOTTOM;
                }else {
                    this.gravity = this.gravity | Gravity.TOP;
                }

                // A missing prompt becomes an empty string rather than null.
                this.prompt = jsonObject.has(promptKey)?jsonObject.getString(promptKey):"";
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**
     * Both views are built at once from the context; if it is already null, either field stays
     * null and later calls must cope with that.
     */
    public TextInputOperator(Context context){
        contextRef = new WeakReference(context);
        createEditText();
        createCustomEditView();
    }

    public EgretEditText getEditText(){
        return editText;
    }

    /**
     * The geometry setters hop to the UI thread and cast floats to int, so 12.9 becomes 12; they
     * do nothing while the custom view is absent.
     */
    public void setX(float x){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setX((int)x);
            }
        });
    }

    public void setPosition(float x,float y){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setPosition((int)x,(int)y);
            }
        });
    }

    /**
     * Unlike the view setters, this runs on the calling thread and goes straight to editText.
     */
    public void setMaxLength(int maxLength){
        this.maxLength = maxLength;
        editText.setTextMaxLength(maxLength);
    }

    public void setInputSize(int width,int height){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setInputSize(width,height);
            }
        });
    }

    /**
     * The custom view always receives the layout; the weak reference is only replaced when a
     * different layout is passed.
     */
    public void setContainLayout(final FrameLayout containLayout){
        if(customEditView!=null){
            customEditView.setContainLayout(containLayout);
        }
        if(containLayoutRef!=null &&containLayoutRef.get()!=null && containLayoutRef.get()==containLayout){
            return;
        }
        containLayoutRef = new WeakReference(containLayout);
    }

    /**
     * The argument is the JSON config, not the text to show; a parse failure makes the whole call
     * a no-op, and inputType stays unchanged.
     */
    public void openKeyboard(String text){
        EgretLog.log("TextInpuOperator","openIMEKeyboard()");

        TextInputConfig conf = TextInputConfig.parse(text);
        if (conf != null) {
            //从底层获取最新的文本
            conf.text = EGTJniShell.getContentText();
            // Stored before branching so that isKeyboardFullscreen reflects this request.
            inputType = conf.inputType;
            // Type 0 uses the hidden edit text and the soft keyboard; any other type uses the
            // custom view when x was given and the system edit-box dialog otherwise.
            if(conf.inputType ==0){
                showKeyboard(conf);
            }else {
                if(conf.x!=Integer.MIN_VALUE){
                    openCustomizedEditDialog(conf);
                }else {
                    openEditDialog(conf);
                }
            }

        }

    }


    /**
     * Only clears focusability, on the UI thread, and only when an object is registered under
     * "ui_handler"; the log line runs either way.
     */
    public void closeKeyboard(){
        EgretLog.log("TextInpuOperator","closeIMEKeyboard");

        if (this.editText != null) {
            GL2JNIView glSurfaceView = (GL2JNIView) EgretLog.getObject("ui_handler");
            if (glSurfaceView != null) {
                EgretNativeUI.runOnUIThread(() -> {
                    editText.setFocusable(false);

                });

            }
            EgretLog.log("TextInpuOperator","HideSoftInput");
        }
    }

    public void setY(float y){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setY((int)y);
            }
        });
    }

    public void setSize(float width,float height){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setSize((int)width,(int)height);
            }
        });
    }

    public void insertText(String text){
        EGTJniShell.insertText(text);
    }

    public void deleteBackward() {
        EGTJniShell.deleteBackward();
    }

    public void setText(String text){
        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setText(text);
            }
        });

    }

    public void setHint(String prompt){

        EgretNativeUI.runOnUIThread(() -> {
            if(customEditView!=null){
                customEditView.setHint(prompt);
            }
        });
    }

    /**
     * Type 1 counts as full screen without asking; otherwise the input method manager decides, and
     * false is returned when editText was never created.
     */
    public boolean isKeyboardFullscreen(){
        if(inputType==1){
            return true;
        }
        if(editText!=null){
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.isFullscreenMode();
        }
        return false;
    }

    public void finishKeyboard(){
        EGTJniShell.handleKeyboardFinish();
    }


    private void showKeyboard(TextInputConfig conf) {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            EgretLog.logError("TextInpuOperator","openIMEKeyboard(String):context is lost");
        } else {
            if (this.editText != null) {
                editText.setFocusable(false);
            }
            // The watcher is detached while the text is replaced, so clearing and appending are
            // not reported as edits; it is reattached after its current text is synced.
            if (this.editText != null && this.editText.requestFocus()) {
                editText.removeTextChangedListener(this.editListener);
                this.editText.setText("");

                this.editText.append(conf.text);
                this.editListener.setCurrentText(conf.text);
                this.editText.addTextChangedListener(this.editListener);

                // Showing the soft input is deferred to a posted task rather than done inline.
                EgretLog.post(new ShowSoftInputTask(this, context));
                EgretLog.log("GL2JNIView","showSoftInput");
            }
        }
    }

    private void openCustomizedEditDialog(TextInputConfig conf) {
        // Requires that setContainLayout has run with a layout that is still alive.
        if(this.containLayoutRef == null || this.containLayoutRef.get() == null){
            EgretLog.logError("TextInpuOperator","openCustomizedEditDialog : _containLayout is null. ");
           return;
        }
        FrameLayout containLayout = (FrameLayout)this.containLayoutRef.get();

        // The attach is posted to the layout's queue so it runs on the UI thread; the attacher
        // repeats the parent check because the post runs later.
        if(customEditView.getParent() == null) {//If customEditView is not set in the container before, It will be set first
            containLayout.post(new InputViewAttacher(this, conf, containLayout));
        }
    }

    private void openEditDialog(TextInputConfig conf) {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            EgretLog.logError("TextInpuOperator","openEditDialog : context is lost");
        } else {
            // In this branch x is always Integer.MIN_VALUE, because openKeyboard only calls here
            // when x is absent; the other absent values also arrive as their sentinels.
            EgretNativeUI.showEditBoxDialog(context, conf.title, conf.text, conf.inputMode, conf.inputFlag, conf.returnType, conf.maxLength,conf.x,conf.y,conf.width,conf.height,conf.fontSize);

            try{
                // Blocks the calling thread for 200 ms before telling the native side the keyboard
                // is shown; an interrupt only cuts the wait short.
                Thread.sleep(200);
            }catch (Exception e){
                e.printStackTrace();
            }
            EGTJniShell.handleKeyboardDidShow();
        }
    }

    private void createEditText() {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            EgretLog.logError("TextInpuOperator","createEditText:context is lost");
        } else {
            // Full width and wrap-content height; the field starts unfocusable, and showKeyboard
            // handles focus.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.editText = new EgretEditText(context);
            this.editText.setLayoutParams(params);
            this.editListener = new EditorActionHandler();
            this.editText.setOnEditorActionListener(this.editListener);
            this.editText.setFocusable(false);
        }
    }
    private void createCustomEditView() {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            EgretLog.logError("TextInpuOperator","createEditText:context is lost");
        } else {
            customEditView = new CustomEditView(context);

        }
    }




}
