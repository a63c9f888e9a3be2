/*
 * Gets one image from the camera or the in-app picker, crops it, compresses it and sends it as a
 * Q&A message through the student control, then closes. The content source in the launching intent
 * picks the branch. onActivityResult chains the steps: a camera or gallery result leads to an
 * orientation fix and the crop, and a crop result leads to sendImage, which compresses with Luban
 * and sends. A cancel or failure along the way finishes the activity, unless a new intent arrived
 * meanwhile; in that case ignoreResult keeps the screen open for the new request. A Screenshot
 * source or a missing source finishes at once.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.Config;
import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.utils.FileManager;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Q&A功能处理流程
 */
public class QAActivity extends BaseActivity {

    /**
     * Intent extra holding a ContentSource value that selects the branch in handleIntent.
     */
    public static final String ARG_CONTENT_SOURCE = "content_source";
    /**
     * Set when a new intent restarts the flow; the next result that reaches the fallback clears it
     * instead of finishing, so an earlier request's result does not close the screen now serving
     * the new one.
     */
    private boolean ignoreResult;

    public enum ContentSource {
        Camera,
        Gallery,
        Screenshot
    }

    /**
     * Request codes dispatched in onActivityResult; they must differ from Crop.REQUEST_CROP.
     */
    private static final int FROM_CAMERA = 126;
    private static final int FROM_GALLERY = 127;

    /**
     * Current image: the camera target Uri, then possibly a rotated copy, or the Uri the picker
     * returned.
     */
    private Uri photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ignoreResult = true;
        handleIntent(intent);
    }

    private void handleIntent(Intent data) {
        Serializable s = data.getSerializableExtra(ARG_CONTENT_SOURCE);
        if (s != null) {
            switch ((ContentSource) s) {
                case Camera: {
                    // The returned Uri is kept as the file the camera result is read from in
                    // onActivityResult.
                    photo = CaptureActivityAnyOrientation.startCaptureActivityForResult(this, FROM_CAMERA);
                    break;
                }
                case Gallery: {
                    startActivityForResult(new Intent(this, ImagePicker.class), FROM_GALLERY);
                    break;
                }
                case Screenshot: {
                    finish();
                    break;
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Returns false only when the Crop folder cannot be created. Otherwise it launches the cropper
     * writing to a file named after the source's last path segment, so a source ending in
     * IMG_1.jpg targets Crop/IMG_1.jpg and a repeated name reuses that path.
     */
    private boolean crop(@NonNull Uri uri) {
        File cropDir = new File(Config.getAppFilesDir(), "Crop");
        if (!cropDir.exists()) {
            if (cropDir.mkdirs() == false) return false;
        }
        File filename = new File(cropDir, uri.getLastPathSegment());
        Uri target = Uri.fromFile(filename);
        Crop.of(uri, target).start(this);
        return true;
    }

    /**
     * Compresses the cropped file into the temp folder and sends the result; with ignoreBy(128),
     * Luban leaves files under 128 KB uncompressed.
     */
    private void sendImage(File photo) {
        final File photoDir = FileManager.DIR_TEMP;
        // If the temp folder cannot be created, nothing is sent and the screen closes.
        if (!photoDir.exists() && !photoDir.mkdirs()) {
            finish();
            return;
        }

        Luban.with(getApplicationContext())
                .load(photo)
                .ignoreBy(128)
                .setTargetDir(photoDir.getAbsolutePath())
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        // Sends action 2 carrying the compressed file's bytes and no text content;
                        // without a student control nothing is sent, but the screen still
                        // finishes.
                        IStudentControl control = App.getStudentControl();
                        if (control != null) {
                            MsgQA msgQA = new MsgQA();
                            msgQA.action = 2;
                            msgQA.content = null;
                            msgQA.setData(FileUtil.file2Bytes(file));
                            control.sendMsgAsync(null, msgQA);
                        }
                        finish();

                        // 如果应用不在前台，则打开主界面
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        // Only the single top task is checked, by comparing its top activity's
                        // package with this app's.
                        if (am != null) {
                            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
                            if ((taskList != null) && (taskList.size() == 1)) {
                                ActivityManager.RunningTaskInfo runningTask = taskList.get(0);
                                if (!getApplicationContext().getPackageName().equals(runningTask.topActivity.getPackageName())) {
                                    startActivity(new Intent(QAActivity.this, MainActivity.class));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Compression failed, so nothing is sent.
                        e.printStackTrace();
                        finish();
                    }
                }).launch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (FROM_CAMERA == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The captured file is scanned into the media store; if its orientation tag shows
                // a rotation, a rotated JPEG copy is saved under .temp, named by nanoTime, and
                // that copy is cropped instead.
                FileUtil.fileScan(this, photo);
                File f = new File(photo.getPath());
                if (f.exists()) {
                    // 修正被旋转的照片
                    int degree = BitmapUtil.getBitmapDegree(f.getAbsolutePath());
                    if (degree != 0) {
                        Log.e("图片旋转了", degree + "度");

                        Bitmap bmp = BitmapUtil.decodeFile(Config.getApp(), f);
                        if (bmp != null) {
                            Bitmap newBmp = BitmapUtil.rotateBitmapByDegree(bmp, degree);
                            // A rotation that returns null or the same bitmap gives no new image,
                            // so the original photo is cropped.
                            if (newBmp != null && newBmp != bmp) {
                                File file = BitmapUtil.saveBitmap(newBmp, new File(Config.getAppFilesDir(), ".temp"),
                                        String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                if ((file != null) && file.exists()) {
                                    photo = Uri.fromFile(file);
                                }
                            }
                            // Both bitmaps are released whether or not saving the copy worked.
                            BitmapUtil.recycle(newBmp);
                            BitmapUtil.recycle(bmp);
                        }
                    }
                    // When the crop starts, the flow waits for its result; otherwise it falls
                    // through to the fallback below.
                    if (crop(photo)) {
                        return;
                    }
                }
            }
        } else if (FROM_GALLERY == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The picker's result Uri becomes the crop source; a null Uri or a failed crop
                // falls through to the fallback.
                photo = data.getData();
                if (photo != null && crop(photo)) {
                    return;
                }
            }
        } else if (Crop.REQUEST_CROP == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The cropped file is scanned and sent; sendImage finishes the activity itself, so
                // the fallback is skipped.
                Uri output = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    Log.d("Crop photo", output.toString());
                    FileUtil.fileScan(Config.getApp(), new File(output.getPath()));
                    sendImage(new File(output.getPath()));
                    return;
                }
            }
        }

        // Fallback for cancels, failures and unmatched codes: the runnable either clears
        // ignoreResult after a new intent or finishes the activity.
        handleTaskInForeground(new Runnable() {
            @Override
            public void run() {
                if (ignoreResult) {
                    ignoreResult = false;
                } else {
                    finish();
                }
            }
        });
    }
}
