/*
 * Stand-in for the SVProgressHUD library (not served by a registry): a plain overlay with the
 * status text over the activity's content. An info status goes away by itself after two seconds;
 * the Cancel mask types let a tap dismiss it.
 */
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SVProgressHUD {

    /**
     * This stub defines only the two Cancel mask types, while the SVProgressHUD library also has
     * None, Clear, Black, Gradient and ClearCancel.
     */
    public enum SVProgressHUDMaskType {
        BlackCancel, GradientCancel
    }

    private final Context context;
    private final TextView view;

    public SVProgressHUD(Context context) {
        this.context = context;
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        show(status, maskType);
    }

    public void showInfoWithStatus(String status, SVProgressHUDMaskType maskType) {
        show(status, maskType);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 2000);
    }

    private void show(String status, SVProgressHUDMaskType maskType) {
        view.setText(status);
        view.setBackgroundColor(maskType == SVProgressHUDMaskType.BlackCancel ? Color.argb(0xC0, 0, 0, 0) : Color.argb(0xC0, 0x30, 0x30, 0x50));
        if (view.getParent() == null) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public boolean isShowing() {
        return view.getParent() != null;
    }
}
