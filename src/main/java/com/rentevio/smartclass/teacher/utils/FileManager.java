package com.rentevio.smartclass.teacher.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.R;

import java.io.File;

/**
 * 文件管理器类
 */
public final class FileManager {

	/**
	 * These are path constants only; no code here creates the directories.
	 */
	public final static File DIR_SCREEN_RECORDS = new File(App.getAppFilesDir(), "ScreenRecords");

	public final static File DIR_DRAWING_SNAPSHOT = new File(App.getAppFilesDir(), "Drawings");

	public final static File DIR_DOWNLOAD = new File(App.getAppFilesDir(), "Download");

	public final static File DIR_AVATAR = new File(App.getAppFilesDir(), "Avatar");

	public final static File DIR_EVENTS = new File(App.getAppFilesDir(), "Events");

	public final static File DIR_TEMP = new File(App.getAppFilesDir(), ".temp");

	public final static File FILE_UUID = new File(App.getAppFilesDir(), ".uuid");

	private static final String EMPTY_STRING = "";

	private static final String[] SUPPORT_IMAGE_TYPE_ARRAY = new String[]{"jpg", "png", "bmp", "gif"};

	private static final String[] SUPPORT_AUDIO_TYPE_ARRAY = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg", "wma", "ape"};

	private static final String[] SUPPORT_VIDEO_TYPE_ARRAY = new String[]{"mp4", "avi", "mkv", "mov", "rmvb", "flv", "wmv", "mpg", "vob", "3gp"};

	private static final String[] SUPPORT_DOCUMENT_TYPE_ARRAY = new String[]{"txt", "html", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "rtf", "xps"};

	/**
	 * Takes the text after the last dot, lowercased: "Report.PDF" gives "pdf" and "a.tar.gz" gives
	 * "gz". A null name or one with no dot gives "".
	 */
	private static String getFileExt(String name) {
		if (name != null) {
			int index = name.lastIndexOf('.');
			if (index != -1) {
				return name.substring(index + 1).toLowerCase();
			}
		}
		return EMPTY_STRING;
	}

	/**
	 * Exact, case-sensitive match; callers pass extensions already lowercased by `getFileExt`.
	 */
	private static boolean contains(String[] array, String type) {
		for (String str : array) {
			if (str.equals(type)) return true;
		}
		return false;
	}

	private static String getMIMEType(String type) {
		if (type.equals("apk")) return "application/vnd.android.package-archive";
		if (type.equals("zip")) return "application/zip";
		if (type.equals("rar")) return "application/x-rar-compressed";
		if (type.equals("pdf")) return "application/pdf";
		if (type.equals("xps")) return "application/vnd.ms-xpsdocument";
		if (type.equals("doc") || type.equals("docx")) return "application/msword";
		if (type.equals("ppt") || type.equals("pptx")) return "application/mspowerpoint";
		if (type.equals("xls") || type.equals("xlsx")) return "application/vnd.ms-excel";
		if (type.equals("txt") || type.equals("html")) return "text/plain";
		if (type.equals("rtf")) return "text/rtf";

		if (type.equals("swf")) return "application/x-shockwave-flash";

		if (contains(SUPPORT_VIDEO_TYPE_ARRAY, type)) return "video/*";

		if (contains(SUPPORT_AUDIO_TYPE_ARRAY, type)) return "audio/*";

		if (contains(SUPPORT_IMAGE_TYPE_ARRAY, type)) return "image/*";

		return "*/*";
	}

	public static String getMIMEType(Uri uri) {
		return getMIMEType(getFileExt(uri.getLastPathSegment()));
	}

	public static void openUri(Context context, @NonNull Uri uri) {
		String type = getFileExt(uri.getLastPathSegment());
		String mime = getMIMEType(type);

		openDefault(context, uri, mime);
	}

	public static void openFile(Context context, File file) {
		Uri uri = Uri.fromFile(file);
		openUri(context, uri);
	}

	private static void openDefault(Context context, @NonNull Uri uri, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, mime);

		// 判读版本是否在7.0以上
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// The authority is the package name plus `.fileprovider`, which must match the
			// provider the app declares.
			String pn = context.getApplicationContext().getPackageName() + ".fileprovider";
			uri = FileProvider.getUriForFile(context, pn, new File(uri.getPath()));
			// The type is set again because the data Uri changed.
			intent.setDataAndType(uri, mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  // 临时访问授权
		}

		// Starting an activity from a non-Activity context such as the Application requires a new
		// task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.file_is_not_supported, Toast.LENGTH_SHORT).show();
		}
	}
}
