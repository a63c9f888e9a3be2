/*
 * Resets the class state with no visible screen. It posts
 * ExternalControlService.setCanShare(false) to the app handler, finishes at once, and half a
 * second later uses SystemUtil to open another app by its package name.
 */
package com.rentevio.smartclass.teacher;

import android.os.Bundle;
import android.util.Log;

import com.rentevio.common.utils.SystemUtil;
import com.rentevio.ik.BaseActivity;

/**
 * 重置课堂状态
 */

public class ExternalResetSession extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ExternalResetSession", "重置状态");
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ExternalControlService.setCanShare(false);
            }
        });
        finish();
        // The application context is used because this activity has already finished by the time
        // the delayed launch runs.
        App.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemUtil.openApp(getApplicationContext(), "com.etiantian.pclass");
            }
        }, 500);
    }
}
