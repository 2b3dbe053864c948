/*
 * Stand-in for the android-crop library's crop screen: it cuts the source image to a centred
 * square no larger than the maximum size, writes it to the destination as PNG or JPEG, and
 * returns RESULT_OK with the output URI, or Crop.RESULT_ERROR with the error.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crop runs entirely in onCreate and the activity finishes at once, whereas the
        // library's crop screen stays open until the user confirms or cancels.
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) {
                throw new IllegalArgumentException("The image could not be read: " + intent.getData());
            }
            int width = source.getWidth();
            int height = source.getHeight();
            if (intent.getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
                width = height = Math.min(width, height);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            int maxSize = intent.getIntExtra(Crop.EXTRA_MAX_SIZE, 0);
            if (maxSize > 0 && Math.max(width, height) > maxSize) {
                float scale = (float) maxSize / Math.max(width, height);
                cropped = Bitmap.createScaledBitmap(cropped, Math.round(width * scale), Math.round(height * scale), true);
            }
            boolean png = intent.getBooleanExtra(Crop.EXTRA_PNG, false);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }
}
