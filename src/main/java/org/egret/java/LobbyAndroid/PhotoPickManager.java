/*
 * Starts gallery or camera image picks for an Activity and turns a returned Bitmap into a base64
 * JPEG scaled to a set size. selectPhoto, uploadPhoto and selectCamera each record in code which
 * flow was started, and zoomImage reads it later. Only in the upload flow does an image already
 * within the size stay as it is. The camera flow checks storage and permissions, then has the
 * capture written to a new MediaStore entry whose Uri getCameraUri returns.
 */
package org.egret.java.LobbyAndroid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhotoPickManager {
    /** 拍照 */
    public static final  int CODE_CAMERA = 2;
    /** 上传 */
    public static final int CODE_UPLOAD = 3;

    private final Activity activity;

    /**
     * Last flow started; the initial Crop.REQUEST_CROP is treated by zoomImage like any non-upload
     * flow.
     */
    private int code = Crop.REQUEST_CROP;
    private Uri cameraUri;

    /**
     * Target long side in pixels used by base64Image; set it before encoding.
     */
    private int size;

    public PhotoPickManager(Activity activity) {
        this.activity = activity;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Picks an image from the gallery.
     */
    public void selectPhoto() {
        code = Crop.REQUEST_PICK;
        // The request code lets the Activity's result handler tell a plain pick from an upload.
        Crop.pickImage(activity, Crop.REQUEST_PICK);
    }

    public void uploadPhoto() {
        code = CODE_UPLOAD;
        Crop.pickImage(activity, CODE_UPLOAD);
    }

    /**
     * Scales the bitmap and encodes it as a base64 JPEG.
     *
     * @param avatar
     * @return
     */
    public String  base64Image(Bitmap avatar)
    {
        String value = null;
        if (avatar == null) {
            value = null;
        } else {
            // Scaled before compressing, so the encoded size follows the size field.
            avatar = zoomImage(avatar, size);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality is 100, and NO_WRAP keeps the base64 on one line without newlines.
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.w("LobbyAndroid_Debug", "PhotoPickManager.base64Image------->Exception:" + e.toString());
            }
        }
        return value;
    }

    /**
     * Scales the bitmap so that its longer side equals the given size;
     * uploads already within that size are kept as they are.
     *
     * @param bitmap
     * @param longSide
     * @return
     */
    public Bitmap zoomImage(Bitmap bitmap, float longSide)
    {
        float width = bitmap.getWidth();
        float imgHeight = bitmap.getHeight();

        // Non-upload images are always scaled, so small ones are enlarged; an upload is scaled
        // only when a side exceeds longSide.
        if(code != CODE_UPLOAD || width > longSide || imgHeight > longSide) {
            float widthSca;
            float heightSca = longSide;
            // For example, 800×600 with longSide 200 gives scale 0.75 and a 200×150 target, with
            // both factors 0.25. A square image takes the else branch and becomes longSide on both
            // sides.
            if (width > imgHeight) {
                float scale = imgHeight / width;
                widthSca = longSide;
                heightSca = longSide * scale;
            } else {
                float scale = width / imgHeight;
                widthSca = longSide * scale;
            }

            Matrix matrix = new Matrix();  //新建matrix
            float scaleWidth = widthSca / width;  //求出缩放比例
            float scaleHeight = heightSca / imgHeight;
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) imgHeight, matrix, true);
        }else{
            return bitmap;
        }
    }

    /**
     * intent
     * @param intent
     * @param code
     */
    private void showIntent(Intent intent, int code)
    {
        activity.startActivityForResult(intent, code);
    }

    /**
     * Takes a photo with the camera.
     */
    public void selectCamera()
    {
        code = CODE_CAMERA;
        String status = Environment.getExternalStorageState();
        // Without mounted external storage, only a toast is shown.
        if (status.equals(Environment.MEDIA_MOUNTED)) {

            boolean isAllGranted = true;
            // One missing permission is enough to request them all.
            for (String permission : LobbyAndroid.PERMISSIONS_CAMERA_LIST) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            // When a permission is missing, a request is made under
            // LobbyAndroid.PERMISSIONS_CAMERA and this call opens no camera.
            if (isAllGranted) {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    // An empty MediaStore row is inserted and its Uri passed as EXTRA_OUTPUT, so
                    // the camera writes the photo there for getCameraUri to return.
                    cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

                    showIntent(intent, CODE_CAMERA);
                } catch (Exception e) {
                    // Failing to insert the row or to start the camera shows the camera error
                    // toast.
                    Log.w("LobbyAndroid_Debug", "PhotoPickManager.selectCamera------->Exception:" + e.toString());
                    ToolsUtil.showToast(R.string.PhotoView_ErrorCamera);
                }
            } else {
                //6.0才用动态权限
                ActivityCompat.requestPermissions(activity, LobbyAndroid.PERMISSIONS_CAMERA_LIST, LobbyAndroid.PERMISSIONS_CAMERA);
            }

        } else {
            ToolsUtil.showToast(R.string.PhotoView_NoSDCard);
        }
    }
    public Uri getCameraUri() {
        return cameraUri;
    }
}
