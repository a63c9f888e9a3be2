/*
 * Writes classroom event and reward text into `.lpc` files under `FileManager.DIR_EVENTS` and
 * uploads such files to a signed endpoint on a host read from preferences. The static `JID` and
 * `COURSE_ID` are shared state that callers set beforehand: uploads abort without `JID`, and
 * `COURSE_ID` is embedded in every file name. Uploads send the file as a multipart form and report
 * either the `attachUrl` returned in the JSON reply or null, exactly once, to a `StringCallback`.
 */
package com.rentevio.smartclass.teacher.utils;

import android.util.Log;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.teacher.App;
import com.etiantian.unite.utils.simple.UrlSigUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class EtiantianUtil {

    /**
     * Teacher id used in the signed query string; while it is null, `uploadFile` reports null
     * without sending anything.
     */
    public static String JID = null;

    /**
     * Embedded in file names after the courseId argument; a null value appears in the name as the
     * text "null".
     */
    public static String COURSE_ID = null;

    static {
        // The signing key is set once at class load and set again before each signature.
        UrlSigUtil.setKey("YOUR_URL_SIG_KEY");
    }

    /**
     * Returns null when any id is null or the write fails. For example, schoolId s1, courseId c2,
     * COURSE_ID k3, jid j4 and time 1234 give `zrt_s1_c2_k3_j4_event_1234.lpc`.
     */
    public static File createEventFile(String schoolId, String courseId, String jid, String events) {
        if (schoolId == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "school id为null");
            return null;
        }
        if (courseId == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "classroom id为null");
            return null;
        }
        if (jid == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "jid为null");
            return null;
        }
        String time = time();
        String fileName = "zrt_" + schoolId + "_" + courseId + "_" + COURSE_ID + "_" + jid + "_event_" + time + ".lpc";
        File file = new File(FileManager.DIR_EVENTS, fileName);
        // `events` must be non-null; the bytes use the platform default charset.
        byte[] bytes = events.getBytes();
        if (FileUtil.bytes2File(file, bytes)) return file;
        else Log.e(EtiantianUtil.class.getSimpleName(), "写文件出错");
        return null;
    }

    /**
     * Same naming, checks and directory as `createEventFile`, with `_reward_` in place of
     * `_event_` in the name.
     */
    public static File createRewardFile(String schoolId, String courseId, String jid, String rewards) {
        if (schoolId == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "school id为null");
            return null;
        }
        if (courseId == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "classroom id为null");
            return null;
        }
        if (jid == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "jid为null");
            return null;
        }
        String time = time();
        String fileName = "zrt_" + schoolId + "_" + courseId + "_" + COURSE_ID + "_" + jid + "_reward_" + time + ".lpc";
        File file = new File(FileManager.DIR_EVENTS, fileName);
        byte[] bytes = rewards.getBytes();
        if (FileUtil.bytes2File(file, bytes)) return file;
        else Log.e(EtiantianUtil.class.getSimpleName(), "写文件出错");
        return null;
    }

    public static void uploadFile(File file, StringCallback callback) {
        // The target host comes from the `events_server` preference, with a built-in default when
        // it is unset.
        uploadFile(file, App.getPreferences().getString("events_server", "10.20.30.254"), callback);
    }

    /**
     * Millisecond timestamp as a decimal string, giving file names their time part.
     */
    private static String time() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static void uploadFile(File file, String redisUrl, final StringCallback stringCallback) {
        // uploadfile-zrt.php?jid={$userID}&time={$time}&sign={$sign}
        // Without a teacher ID or the file nothing is sent; the callback hears null, as on a failure.
        String jid = JID;
        if (jid == null) {
            Log.e(EtiantianUtil.class.getSimpleName(), "教师ID为null");
            if (stringCallback != null) stringCallback.onResult(null);
            return;
        }
        if (!file.isFile()) {
            Log.e(EtiantianUtil.class.getSimpleName(), "上传的文件不存在：" + file.getAbsolutePath());
            if (stringCallback != null) stringCallback.onResult(null);
            return;
        }
        // The signature covers the api name plus the same `jid` and `time` values that are then
        // placed in the query string.
        String time = String.valueOf(System.currentTimeMillis());
        String api = "uploadfile-zrt.php";

        Map<String, String> args = new HashMap<>();
        args.put("jid", jid);
        args.put("time", time);

        UrlSigUtil.setKey("YOUR_URL_SIG_KEY");

        String sign = UrlSigUtil.makeSigSimple(api, args);
        String url = "http://" + redisUrl + "/ettschoolmitm/" + api + "?jid=" + jid + "&time=" + time + "&sign=" + sign;

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse("text/*"), file));
        WebAPI.getInstance().request(url, builder.build(), new WebAPI.OnSQListener() {
            @Override
            public void onRequestStart(Call call) {

            }

            @Override
            public void onResponse(Call call, String json) {
                // The value stays null unless the reply parses and `result` is 1; parse errors are
                // caught, so the callback still runs once.
                String attachUrl = null;
                try {
                    JSONObject obj = new JSONObject(json);
                    int result = obj.getInt("result");
                    if (result == 1) {
                        attachUrl = obj.getString("attachUrl");
                        Log.i(EtiantianUtil.class.getSimpleName(), "上传成功：" + attachUrl);
                    } else {
                        Log.e(EtiantianUtil.class.getSimpleName(), "上传失败：result=" + result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (stringCallback != null) stringCallback.onResult(attachUrl);
            }

            @Override
            public void onRequestError(Call call, String msg) {
                // A transport error is reported to the callback as null, the same value as any
                // other failure.
                Log.e("---上传文件出错---", "" + msg);
                if (stringCallback != null) stringCallback.onResult(null);
            }
        });
    }

    /** Hears the upload's end: the file's URL, or null when it failed. */
    public interface StringCallback {
        void onResult(String str);
    }
}
