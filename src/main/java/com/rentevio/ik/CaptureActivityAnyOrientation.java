/*
 * Forces the barcode scanner's capture screen into sensor-driven landscape, and offers two helpers
 * that launch the system camera to save a photo into the public Pictures directory. Both helpers
 * follow the same steps: ensure the directory exists, name a .jpg file, pick a content or file Uri
 * by platform level, start the camera for a result, and return the file's path Uri so the caller
 * can read the photo once the result arrives.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.rentevio.common.utils.Util;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;

public class CaptureActivityAnyOrientation extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 限定横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null when the Pictures directory is missing and cannot be created, or when no app
     * handles the capture intent; the photo exists only after a successful result for requestCode.
     */
    public static Uri startCaptureActivityForResult(Activity activity, int requestCode) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && (storageDir.isDirectory() || storageDir.mkdirs())) {
            File file = new File(storageDir, Util.addDateTime("Photo_") + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                // Above API 23 the camera gets a content Uri from the FileProvider whose authority
                // is the package name plus ".fileprovider", which must match the provider this app
                // declares; older levels pass the plain file Uri.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // 【在 targetSdk >= 24 且是拍照情况下, Android 7.0+ 需要使用 FileProvider 共享文件】
                    String authority = activity.getApplicationContext().getPackageName() + ".fileprovider";
                    uri = FileProvider.getUriForFile(activity, authority, file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    activity.startActivityForResult(intent, requestCode);
                    // The returned Uri is always the file form, even when the camera received a
                    // content Uri, so the caller gets a direct path to the saved image.
                    return Uri.fromFile(file);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
        }
        return null;
    }

    /**
     * Same flow as the Activity version, except the Fragment's context builds the FileProvider Uri
     * and the result is delivered to the Fragment.
     */
    public static Uri startCaptureActivityForResult(Fragment frags, int requestCode) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && (storageDir.isDirectory() || storageDir.mkdirs())) {
            File file = new File(storageDir, Util.addDateTime("Photo_") + ".jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // 【在 targetSdk >= 24 且是拍照情况下, Android 7.0+ 需要使用 FileProvider 共享文件】
                    Context context = frags.getContext();
                    String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
                    uri = FileProvider.getUriForFile(context, authority, file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    frags.startActivityForResult(intent, requestCode);
                    return Uri.fromFile(file);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
        }
        return null;
    }
}
