/*
 * A fragment with no view that asks an upgrade server whether a newer app version exists. The
 * static `checkUpdate(activity)` installs a fresh instance under its class-name tag.
 * `onActivityCreated` then sends an asynchronous GET request signed with a salted MD5 of the app
 * id and time. A successful JSON reply with a non-zero `forceType` is turned into an
 * `UpgradeInfo`, and the `ApkDownloader` dialog is shown on the foreground through
 * `handleTaskInForeground`. The offered uri is kept for the positive-button callback.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.BaseFragment;
import com.rentevio.ik.Config;
import com.rentevio.smartclass.teacher.utils.ApkDownloader;
import com.rentevio.smartclass.teacher.utils.FileManager;
import com.rentevio.smartclass.teacher.utils.WebAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 检测更新消息
 */
public class UpgradeFragment extends BaseFragment implements IPositiveButtonDialogListener {
    private static final String TAG = "检测更新";
    /**
     * Set in `showUpdateDialog` and read by `onPositiveButtonClicked`; it stays null until an
     * update has been offered.
     */
    private Uri uri;

    public static void checkUpdate(FragmentActivity activity) {
        final String TAG_CHECK_UPDATE = UpgradeFragment.class.getName();
        final FragmentManager fm = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Removing the old instance and adding a new one in the same transaction keeps at most one
        // checker, and each call runs the check again.
        Fragment f = fm.findFragmentByTag(TAG_CHECK_UPDATE);

        if (f != null) {
            ft.remove(f);
        }

        ft.add(new UpgradeFragment(), TAG_CHECK_UPDATE);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is sent every time the fragment's activity is created, including after a
        // configuration change.
        checkUpdate();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only request code 101 opens the download; other dialog buttons are ignored here.
        if (requestCode == 101) {
            toBrowser(getContext(), uri);
        }
    }

    private void showUpdateDialog(@NonNull UpgradeInfo info) {
        Activity activity = getActivity();
        // The HTTP reply can arrive after the fragment has been detached, in which case no dialog
        // is shown.
        if (activity == null) return;

        uri = Uri.parse(info.url);
        ApkDownloader.createBuilder(getActivity(), getFragmentManager())
                .setSource(uri, info.title, info.message)
                .setForceUpdate(info.forceUpdate)
                .show();
    }

    private void toBrowser(Context context, Uri uri) {
        // While attached, the download dialog is reused without a title or message. Otherwise a
        // browsable VIEW intent is tried, and if `startActivity` throws, `FileManager.openUri`
        // handles the uri instead.
        if (getActivity() != null) {
            ApkDownloader.createBuilder(getActivity(), getFragmentManager()).setSource(uri, null, null).show();
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                FileManager.openUri(context, uri);
            }
        }
    }

    private String getSafeKey(int appId, long timestamp) {
        // The app id and timestamp are appended as decimal text after the fixed prefix; for
        // example, appId 0 and time 123 give the prefix followed by "0123".
        final String key = "YOUR_SAFE_KEY_SALT" + String.valueOf(appId) + String.valueOf(timestamp);
        final String md5 = Util.stringToMD5(key);
        // Returns lowercase hex. A null digest would be concatenated into the query as the text
        // "null".
        return md5 != null ? md5.toLowerCase() : null;
    }

    private void checkUpdate() {
        final int appId = 0;
        // The same `time` is both hashed into `safeKey` and sent as a parameter, so the server can
        // recompute the key.
        final long time = System.currentTimeMillis();
        // The base address comes from the "upgrade_server" preference, falling back to the
        // built-in default; device type, identity, school id, app id and version follow as fixed
        // query parameters.
        final String url = Config.getPreferences().getString("upgrade_server", "https://school-api.example")
                + "/app-common-service/checkTPAppVersion.do?" +
                "deviceType=2" +
                "&identifyId=2" +
                "&schoolId=" + Config.SchoolId +
                "&appId=" + appId +
                "&version=" + "V5.2.1.0" +
                "&safeKey=" + getSafeKey(appId, time) +
                "&time=" + time;

        Log.i(TAG, url);

        Request request = new Request.Builder().url(url).build();
        WebAPI.getInstance().getHttpClient().newCall(request).enqueue(new Callback() {
            // Network failures are silently dropped: there is no retry and no message to the user.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp calls this on a background thread, so the dialog is posted to the
                // foreground below instead of being shown directly.
                ResponseBody body = response.body();
                if (body != null) {
                    // Parse errors, missing keys and body read errors all land in the empty catch,
                    // so a malformed reply shows nothing.
                    try {
                        String content = body.string();
                        Log.d(TAG, content);

                        JSONObject json = new JSONObject(content);
                        int result = json.getInt("result");
                        // A positive `result` means success. `forceType` 0 means no upgrade, 2
                        // means a forced upgrade, and any other non-zero value means an optional
                        // upgrade.
                        if (result > 0) {
                            json = json.getJSONObject("data");
                            final int forceType = json.getInt("forceType");
                            if (forceType == 0) {
                                Log.i(TAG, "无需升级");
                                return;
                            }

                            if (forceType == 2) {
                                Log.i(TAG, "强制升级");
                            } else {
                                Log.i(TAG, "普通升级");
                            }

                            String title = json.getString("title");
                            String msg = json.getString("message");
                            String apkUrl = json.getString("url");
                            final UpgradeInfo info = new UpgradeInfo();
                            info.url = apkUrl;
                            info.title = title;
                            info.message = msg;
                            // Only `forceType` 2 makes the dialog mandatory.
                            info.forceUpdate = forceType == 2;

                            handleTaskInForeground(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog(info);
                                }
                            });
                        } else {
                            // Logs the server's `msg` if it is present, otherwise the raw result
                            // code.
                            Log.e(TAG, json.has("msg") ? json.getString("msg") : String.valueOf(result));
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    /**
     * Carries the parsed reply fields from the network thread to the foreground runnable.
     */
    private static class UpgradeInfo {
        boolean forceUpdate;
        String title;
        String message;
        String url;
    }
}
