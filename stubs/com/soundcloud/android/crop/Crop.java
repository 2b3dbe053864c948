/*
 * Stand-in for the android-crop library's Crop builder (the served 1.0.1 lacks asPng and asEdit).
 * start opens the stand-in's CropImageActivity, which cuts the image without a user interface.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Crop {

    public static final int REQUEST_CROP = 6709;
    public static final int REQUEST_PICK = 9162;
    public static final int RESULT_ERROR = 404;

    static final String EXTRA_MAX_SIZE = "max_size";
    static final String EXTRA_SQUARE = "square";
    static final String EXTRA_PNG = "png";
    static final String EXTRA_ERROR = "error";

    private final Intent cropIntent;

    private Crop(Uri source, Uri destination) {
        cropIntent = new Intent();
        cropIntent.setData(source);
        cropIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop asPng(boolean asPng) {
        cropIntent.putExtra(EXTRA_PNG, asPng);
        return this;
    }

    /** The stand-in has no editing screen: it crops at once whether or not editing is asked for. */
    public Crop asEdit(boolean asEdit) {
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE, Math.min(width, height));
        return this;
    }

    public Crop asSquare() {
        cropIntent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }
}
