/*
 * Keeps the signed-in teacher's session fields in an in-memory string map that is persisted as a
 * single JSON preference, and sends HTTP calls through one shared OkHttp client. Results from that
 * client are handed to listeners on the app's handler. The private setters only change the map, so
 * chains of them end with save() to write it out. login stores the credentials and requests the
 * user info. The caller then passes the response text to handleLoginResponse, which parses it and
 * fills the school, class, user and login fields. Cookies set by responses are kept per host by
 * the client's cookie jar and can be read back with getCookie.
 */
package com.rentevio.smartclass.teacher.utils;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.BuildConfig;
import com.rentevio.smartclass.teacher.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebAPI {
    public static final String PUBLIC_CLASS_ID = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";

    /**
     * Preference key under which the whole session map is stored as one JSON string; the other
     * KEY_ constants are keys inside that map, not separate preferences.
     */
    private static final String KEY_SESSION = "smartclass_session";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_SCHOOL_ID = "schoolID";
    private static final String KEY_SCHOOL_NAME = "schoolName";
    private static final String KEY_CLASS_ID = "classID";
    private static final String KEY_CLASS_NAME = "className";

    /**
     * Created on the first getInstance call and shared afterwards, so every caller sees the same
     * session map, cookie jar and client.
     */
    private static WebAPI webAPI;

    public static WebAPI getInstance() {
        if (webAPI == null) {
            synchronized (WebAPI.class) {
                if (webAPI == null) {
                    webAPI = new WebAPI();
                }
            }
        }
        return webAPI;
    }

    /**
     * Read on every call, so a changed "web_api_server" setting applies to the next login without
     * rebuilding the client.
     */
    private static String getServerAPI() {
        return App.getPreferences().getString("web_api_server", "http://api.school-service.example");
    }

    private final Handler handler;
    private final SessionHolder session;
    private final MyCookieJar cookieJar;
    private final OkHttpClient client;

    /**
     * The cookie jar is given to the client so cookies set by one response are sent with later
     * requests to the same host.
     */
    private WebAPI() {
        handler = App.getHandler();
        session = new SessionHolder(App.getPreferences());
        cookieJar = new MyCookieJar();
        client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).cookieJar(cookieJar).build();
    }

    /**
     * Joins each cookie's toString() with no separator between them; returns null when the URL is
     * malformed or no cookies are stored for its host.
     */
    public String getCookie(@NonNull String urlString) {
        List<Cookie> cookies = cookieJar.getCookies(urlString);
        if (cookies != null && cookies.size() > 0) {
            String str = "";
            for (Cookie cookie : cookies) {
                str += cookie.toString();
            }
            return str;
        }
        return null;
    }

    public String getAccount() {
        return session.getValue(KEY_ACCOUNT);
    }

    private WebAPI setAccount(String account) {
        session.setValue(KEY_ACCOUNT, account);
        return this;
    }

    public String getPassword() {
        return session.getValue(KEY_PASSWORD);
    }

    private WebAPI setPassword(String password) {
        session.setValue(KEY_PASSWORD, password);
        return this;
    }

    public String getAlias() {
        return session.getValue(KEY_ALIAS);
    }

    private WebAPI setAlias(String alias) {
        session.setValue(KEY_ALIAS, alias);
        return this;
    }

    public String getPhoto() {
        return session.getValue(KEY_PHOTO);
    }

    private WebAPI setPhoto(String photo) {
        session.setValue(KEY_PHOTO, photo);
        return this;
    }

    /**
     * The flag is stored as a string; a missing value gives false, and Boolean.valueOf gives true
     * only for "true" ignoring case.
     */
    public boolean isLogin() {
        String value = session.getValue(KEY_LOGIN);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    private WebAPI setLogin(boolean login) {
        session.setValue(KEY_LOGIN, String.valueOf(login));
        return this;
    }

    public String getUserID() {
        return session.getValue(KEY_USER_ID);
    }

    private WebAPI setUserID(String userID) {
        session.setValue(KEY_USER_ID, userID);
        return this;
    }

    public String getClassID() {
        return session.getValue(KEY_CLASS_ID);
    }

    private WebAPI setClassID(String classID) {
        session.setValue(KEY_CLASS_ID, classID);
        return this;
    }

    public String getClassName() {
        return session.getValue(KEY_CLASS_NAME);
    }

    private WebAPI setClassName(String className) {
        session.setValue(KEY_CLASS_NAME, className);
        return this;
    }

    public String getSchoolID() {
        return session.getValue(KEY_SCHOOL_ID);
    }

    private WebAPI setSchoolID(String schoolID) {
        session.setValue(KEY_SCHOOL_ID, schoolID);
        return this;
    }

    public String getSchoolName() {
        return session.getValue(KEY_SCHOOL_NAME);
    }

    private WebAPI setSchoolName(String schoolName) {
        session.setValue(KEY_SCHOOL_NAME, schoolName);
        return this;
    }

    public String getAccessToken() {
        return session.getValue(KEY_ACCESS_TOKEN);
    }

    private WebAPI setAccessToken(String token) {
        session.setValue(KEY_ACCESS_TOKEN, token);
        return this;
    }

    /**
     * Empties the map and writes it at once, so the stored session becomes an empty JSON object.
     */
    public void clear() {
        session.clear();
        session.flush();
    }

    /**
     * The external uid serves as both account and user ID, and the values are written immediately.
     */
    public void setExternalUserInfo(@NonNull String uid, @NonNull String name, String photoId) {
        setAccount(uid).setUserID(uid).setAlias(name).setPhoto(photoId).save();
    }

    public void setExternalClassInfo(@NonNull String classId, String className) {
        setClassID(classId).setClassName(className).save();
    }

    public void setExternalSchoolInfo(String schoolId) {
        setSchoolID(schoolId).save();
    }

    /**
     * Writes the whole map, not just the fields changed since the last save.
     */
    private void save() {
        session.flush();
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    /**
     * Sends a POST when a body is given, otherwise a GET. OkHttp runs the callbacks off the main
     * thread, and each listener call is re-posted to the app handler. The listener may be null.
     */
    public void request(String url, RequestBody requestBody, final OnSQListener listener) {
        final Request request;
        if (requestBody != null) {
            request = new Request.Builder().url(url).post(requestBody).build();
        } else {
            request = new Request.Builder().url(url).build();
        }
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // The IOException is only printed; the listener gets a null message.
                            listener.onRequestError(call, null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final ResponseBody body = response.body();
                final String string;
                if (body != null) {
                    // string() reads the whole body and closes it, which must happen here on the
                    // callback thread; a missing body becomes "". The HTTP status is not checked,
                    // so error pages also reach onResponse.
                    string = body.string();
                } else {
                    string = "";
                }
                Log.i("response", string);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResponse(call, string);
                        }
                    }
                });
            }
        });
        // Posted after enqueue, so the listener learns of the Call it could cancel.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestStart(call);
                }
            }
        });
        if (BuildConfig.DEBUG) {
            Log.i("request", url);
        }
    }

    public void login(String account, String password, OnSQListener listener) {
        // Account and password are written before the server answers, so they stay stored even
        // when the login fails.
        setAccount(account).setPassword(password).save();
        // The account is URL-encoded, and the password is sent as the result of Util.stringToMD5
        // instead of in plain form.
        String url = getServerAPI() + "/Home/GetUserInfo?loginName=" + Uri.encode(account) + "&password=" + Util.stringToMD5(password);
        request(url, null, listener);
    }

    /**
     * Returns null on success or an error text for display. The outer "success" field must be the
     * string "10000", otherwise "errormsg" is returned. Then Data.Success must be true, otherwise
     * Data.ErrorMsg is returned. Any missing key or wrong type throws JSONException and yields the
     * parsing-error string.
     */
    public String handleLoginResponse(@NonNull String response) {
        // 登录
        try {
            JSONObject jObj = new JSONObject(response);
            // 是否成功
            if (!"10000".equals(jObj.getString("success"))) {
                return jObj.getString("errormsg");
            }
            jObj = jObj.getJSONObject("Data");
            if (!jObj.getBoolean("Success")) {
                return jObj.getString("ErrorMsg");
            }
            jObj = jObj.getJSONObject("UserInfo");
            String uid, uname, schoolID = null, schoolName = null, classID = null, className = null, photoId;
            uid = jObj.getString("UserID");
            uname = jObj.getString("RealName");
            photoId = jObj.getString("PictureFileID");
            // Appends "?time=" plus the current milliseconds, so the stored photo value differs on
            // each login.
            photoId += "?time=" + System.currentTimeMillis();
            JSONArray dataList = jObj.getJSONArray("DataList");
            // Takes the first entry whose GroupRoleID is 2 and the first organization in its list.
            // If no entry matches, school and class are stored as null. An empty OrganizationList
            // throws and ends in the parsing-error result.
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject data_i = dataList.getJSONObject(i);
                if (data_i.getInt("GroupRoleID") == 2) {
                    schoolID = data_i.getString("OAID");
                    schoolName = data_i.getString("SchoolName");
                    JSONArray groupCollection = data_i.getJSONArray("OrganizationList");
                    JSONObject group = groupCollection.getJSONObject(0);
                    classID = group.getString("OrganizationID");
                    className = group.getString("OrganizationName");
                    break;
                }
            }
            // 更新信息
            setUserID(uid).setSchoolID(schoolID).setSchoolName(schoolName).setClassID(classID).setClassName(className)
                    .setAccessToken(null).setAlias(uname).setPhoto(photoId).setLogin(true).save();

            // Reached only after the session has been overwritten with the access token reset to
            // null and the login flag set to true.
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return App.getApp().getString(R.string.toast_parsing_error);
        }
    }

    public void uploadFile(@NonNull File file, @NonNull String url, final OnSQListener listener) {
        MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // 文件
        requestBody.addFormDataPart("file", file.getName(), RequestBody
                .create(MediaType.parse("video/*"), file));

        // 学校ID
        requestBody.addFormDataPart("OAID", getSchoolID());
        // 班级ID
        requestBody.addFormDataPart("OrganizationID", getClassID());
        // 用户ID
        requestBody.addFormDataPart("CreateUID", getUserID());
        // 文件类型
        requestBody.addFormDataPart("FileType", "1");
        // 是否制作缩略图
        requestBody.addFormDataPart("IsThumbnail", "1");

        // Goes through request, so the upload uses the same start, error and response callbacks on
        // the handler.
        request(url, requestBody.build(), listener);
    }

    /**
     * API 请求事件侦听器
     */
    public interface OnSQListener {
        /**
         * request passes null for msg; the failure cause is only printed.
         */
        void onRequestError(Call call, String msg);

        /**
         * Called on the handler thread right after the call is queued.
         */
        void onRequestStart(Call call);

        /**
         * Receives the raw body text, or "" when there is no body, for any HTTP status.
         */
        void onResponse(Call call, String response);
    }

    /**
     * 会话持有者
     */
    private static class SessionHolder {
        private final SharedPreferences preferences;
        /**
         * The map is the working copy; preferences change only when flush runs.
         */
        private final HashMap<String, String> cache;

        @SuppressWarnings({"unchecked", "RedundantCast"})
        SessionHolder(SharedPreferences preferences) {
            this.preferences = preferences;
            // With no stored session the map starts empty, so every getter returns null until a
            // value is set.
            String json = preferences.getString(KEY_SESSION, null);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                // The TypeToken keeps the generic type, so Gson builds a HashMap of strings
                // instead of guessing the value types.
                this.cache = (HashMap<String, String>) new Gson().fromJson(json, type);
            } else {
                this.cache = new HashMap<>();
            }
        }

        SessionHolder setValue(String key, String value) {
            cache.put(key, value);
            return this;
        }

        String getValue(String key) {
            return cache.get(key);
        }

        /**
         * Changes only memory; callers must flush to make the clearing persistent.
         */
        void clear() {
            cache.clear();
        }

        /**
         * Serializes the whole map to JSON and stores it with apply(), which updates the
         * preferences in memory at once and writes to disk in the background.
         */
        void flush() {
            synchronized (this) {
                preferences.edit().putString(KEY_SESSION, new Gson().toJson(cache)).apply();
            }
        }
    }

    /**
     * Keeps cookies in memory only, keyed by host alone, so path, expiry and scheme play no part
     * in which cookies are sent back.
     */
    private static class MyCookieJar implements CookieJar {
        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public void saveFromResponse(@NonNull HttpUrl url, @Nullable List<Cookie> cookies) {
            Log.e(url.toString(), "Set-Cookie");
            if (cookies != null) {
                for (Cookie c : cookies) {
                    // only the name, the value is a session secret
                    Log.e("-->", c.name());
                }
            }
            // Replaces the host's whole list, so cookies from an earlier response are dropped
            // unless the server sends them again. A null list is stored as null and read back as
            // absent.
            cookieStore.put(url.host(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            // OkHttp needs a non-null list, so an unknown host gets an empty one.
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }

        /**
         * Returns null for a malformed URL, for a URL HttpUrl.get can't represent, or for a host
         * with nothing stored.
         */
        private List<Cookie> getCookies(@NonNull String urlString) {
            try {
                URL url = new URL(urlString);
                HttpUrl httpUrl = HttpUrl.get(url);
                if (httpUrl != null) {
                    return cookieStore.get(httpUrl.host());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
