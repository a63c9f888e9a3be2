/*
 * Walks the user through runtime permissions in a fixed order: storage, audio and camera first,
 * then the draw-over-apps permission. When everything is granted it finishes, shows the global
 * window for ExternalControlService's controller and notifies a static listener. Any denial shows
 * a toast, finishes and relaunches the activity a second later, so the requests repeat until
 * granted. Each new launch or new intent restarts the whole sequence from the runtime permissions.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.Config;

import java.util.ArrayList;
import java.util.List;

public class ExternalRequestPermissions extends BaseActivity {
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 998;
    private static final int REQUEST_CODE_PERMISSION = 999;
    /**
     * Static so it outlives the restarts, each of which creates a fresh activity instance. Only
     * one listener is kept, and setOnPermissionsGrantedListener replaces it.
     */
    private static OnPermissionsGrantedListener permissionsGrantedListener;
    /**
     * Collects only the permissions still missing. It is cleared right after being copied to an
     * array, so the next pass starts empty.
     */
    private final List<String> permissionList = new ArrayList<>(4);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAppPermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing instance that receives a new launch intent runs the whole sequence again.
        requestAppPermissions();
    }

    private void requestAppPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        // Example: if only the camera is missing, just the camera is requested. If nothing is
        // missing, the flow skips straight to the overlay step.
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            permissionList.clear();
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
        } else {
            requestOverlayPermission();
        }
    }

    private void requestOverlayPermission() {
        // Below Android M there is no overlay permission to ask for, so the flow goes directly to
        // the success steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
        } else {
            finish();
            Config.showGlobalWindow2(ExternalControlService.GWController);
            if (permissionsGrantedListener != null) {
                permissionsGrantedListener.onPermissionsGranted();
            }
        }
    }

    /**
     * Finishes now and relaunches 1000 ms later from the application context.
     * FLAG_ACTIVITY_NEW_TASK is needed because that context is not an activity.
     */
    private void restartActivity() {
        finish();
        App.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = App.getApp();
                Intent intent = new Intent(context, ExternalRequestPermissions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An interrupted request returns no results: it is asked again, as after a denial.
            if (grantResults.length == 0) {
                restartActivity();
                return;
            }
            // Results are checked in request order. The first denied permission picks the toast
            // and triggers the restart, and later entries are not looked at.
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // 权限被拒绝
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            Toast.makeText(this, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            Toast.makeText(this, R.string.toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.CAMERA:
                            Toast.makeText(this, R.string.toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    restartActivity();
                    return;
                }
            }
            requestOverlayPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            // The overlay result is judged by querying canDrawOverlays again, not by resultCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                // 权限被拒绝，重启Activity
                Toast.makeText(this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
                restartActivity();
                return;
            }
        }
        finish();
        Config.showGlobalWindow2(ExternalControlService.GWController);
        if (permissionsGrantedListener != null) {
            permissionsGrantedListener.onPermissionsGranted();
        }
    }

    static void setOnPermissionsGrantedListener(OnPermissionsGrantedListener l) {
        permissionsGrantedListener = l;
    }

    interface OnPermissionsGrantedListener {
        void onPermissionsGranted();
    }
}
