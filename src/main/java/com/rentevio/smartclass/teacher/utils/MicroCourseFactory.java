/*
 * Installs a bundled companion package from assets when the installed copy is missing or older
 * than `VERSION_CODE`. `install()` checks the version on the calling thread and starts a worker
 * thread only if an update is needed. The worker copies the asset into `FileManager.DIR_TEMP` and
 * posts `FileManager.openFile` to the main thread to start installation. Static helpers also
 * launch the companion's main screen, test whether it is installed, and test whether the asset
 * exists.
 */
package com.rentevio.smartclass.teacher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.smartclass.teacher.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 微课工厂
 */
public class MicroCourseFactory extends Thread {

	/**
	 * Minimum installed version code; `needUpdate` compares the installed `versionCode` against
	 * it.
	 */
	private final static int VERSION_CODE = 2;
	private final static String PACKAGE_NAME = "com.rentevio.microcoursefactory";

	private final Context context;

	private MicroCourseFactory(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// Locking on the class makes concurrent installer threads copy and open one at a time.
		synchronized (MicroCourseFactory.class) {
			installCoreLibrary();
		}
	}

	/**
	 * 是否需要更新
	 *
	 * @return 当微课工厂不存在或版本过低时需要更新
	 */
	private boolean needUpdate() {
		PackageManager pm = context.getPackageManager();

		int code = 0;
		try {
			PackageInfo info = pm.getPackageInfo(PACKAGE_NAME, 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// When the package is not installed, `code` stays 0 and 2 > 0 asks for an update; an
		// installed version 2 or higher does not.
		return VERSION_CODE > code;
	}

	/**
	 * 安装微课工厂
	 */
	private void installCoreLibrary() {
		// 读取assets文件夹下“com.rentevio.microcoursefactory_x.apk”文件拷贝到temp目录

		File appFilesDir = App.getAppFilesDir();
		// The app files directory must exist or be creatable; `copyFileTo` creates the `.temp`
		// folder inside it.
		if (appFilesDir == null) return;
		if (!(appFilesDir.isDirectory() || appFilesDir.mkdirs())) return;

		File file = new File(FileManager.DIR_TEMP, "com.rentevio.microcoursefactory_2.apk");

		// An existing copy is opened again without re-copying or checking its contents.
		if (!file.exists()) {
			InputStream is = null;
			try {
				is = context.getAssets().open("com.rentevio.microcoursefactory_2.apk");
				// The package is opened only after a complete copy, because `copyFileTo` deletes
				// partial files on error.
				if (copyFileTo(is, file)) {
					install(file);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// APK文件已存在则直接安装
			install(file);
		}
	}

	private void install(final File apkFile) {
		// Opening runs on the main looper because this method is called from the worker thread,
		// and `openFile` may start an activity or show a toast.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				FileManager.openFile(context, apkFile);
			}
		});
	}

	/**
	 * 复制流到文件或向文件写入数据
	 *
	 * @param in   输入流
	 * @param file 文件
	 * @return boolean
	 */
	private static boolean copyFileTo(InputStream in, File file) {
		// Returns false for a directory target or an uncreatable parent. On an I/O error the
		// stream is closed and the partial file removed, so the next run copies it again.
		if (file.isDirectory()) return false;
		File parent = file.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) return false;

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			int len;
			byte[] buffer = new byte[1024];

			while ((len = in.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			fos.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (file.exists()) {
				file.delete();
			}
		}
		return false;
	}

	/**
	 * 打开微课工厂的主界面
	 */
	public static void openMain(Activity activity) {
		Intent intent = new Intent();
		// The explicit component is the package plus `.MainActivity`; the extras pass this app's
		// package name and its files directory.
		intent.setClassName(PACKAGE_NAME, PACKAGE_NAME + ".MainActivity");
		intent.putExtra("come_from", App.getApp().getPackageName());
		intent.putExtra("root_dir", App.getAppFilesDir());
		// Any launch failure, such as the companion being absent, is only logged.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否安装
	 */
	public static boolean isInstalled() {
		// True whenever the package manager knows the package, in any version.
		try {
			Context context = App.getApp();
			context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 开始安装微课工厂
	 */
	public static void install() {
		Context context = App.getApp();
		MicroCourseFactory factory = new MicroCourseFactory(context);
		// Each call makes a new thread, which starts only when an update is needed.
		if (factory.needUpdate()) {
			factory.start();
		}
	}

	/**
	 * 微课工厂APK文件是否存在
	 *
	 * @return boolean
	 */
	public static boolean existsApk() {
		return exists(App.getApp(), "com.rentevio.microcoursefactory_2.apk");
	}

	/**
	 * 该ASSETS路径下是否存在该名称的文件
	 *
	 * @return 存在则返回true否则返回false
	 */
	private static boolean exists(Context context, String name) {
		try {
			AssetManager assets = context.getAssets();
			// `list("")` returns only the top-level entries of assets, so only a file at the
			// assets root is found.
			String[] list = assets.list("");
			if (list != null && list.length > 0) {
				for (String s : list) {
					if (name.equals(s)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
