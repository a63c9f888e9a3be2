/*
 * Offers an app upgrade in a dialog and downloads the new package when the user taps upgrade. A
 * nested builder packs a Uri, title, message and force-update flag into the fragment's arguments,
 * and `build` reads them back to fill the layout. The download runs through a one-thread download
 * manager into the app files directory and reports a percentage to the progress bar. On success
 * the file is handed to `FileManager.openFile` for installation. Callbacks touch the UI only while
 * the fragment is resumed; a success that arrives while paused is kept in `mApkFile` and handled
 * in `onResume`.
 */
package com.rentevio.smartclass.teacher.utils;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.R;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;

import java.io.File;

public final class ApkDownloader extends SimpleDialogFragment {

	/**
	 * Argument keys shared by `DownloadDialogBuilder.prepareArguments`, which writes them, and
	 * `build`, which reads them, so both sides must use these same constants.
	 */
	private static final String ARG_URI = "_uri", ARG_TITLE = "_title", ARG_MESSAGE = "_message", ARG_FORCE_UPDATE = "_force_update";
	private Uri mUri;
	private ProgressBar mProgressBar;

	/**
	 * Created on each upgrade click and released and nulled in `onDestroyView`; a non-null value
	 * in `onResume` means a download was started in this view.
	 */
	private DownloadManager mManager;
	/**
	 * Holds a finished download whose success arrived while the UI could not be updated;
	 * `onResume` installs it and then clears it.
	 */
	private File mApkFile;

	public static ApkDownloader.DownloadDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new DownloadDialogBuilder(context, fragmentManager, ApkDownloader.class);
	}

	private void install(File file) {
		FileManager.openFile(App.getApp(), file);
	}

	/**
	 * Each call builds a new manager with a single worker thread and stores it in `mManager`,
	 * replacing any earlier one.
	 */
	private void download() {
		DownloadCallback callback = new DownloadCallback() {
			@Override
			public void onStart(int downloadId, long totalBytes) {
				super.onStart(downloadId, totalBytes);
			}

			@Override
			public void onRetry(int downloadId) {
				super.onRetry(downloadId);
			}

			@Override
			public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
				if (canUpdateUI()) {
					// Percentage is computed in long before the int cast, multiplying first to
					// keep integer precision: 512000 of 2048000 bytes gives 512000*100/2048000 =
					// 25.
					mProgressBar.setProgress((int) (bytesWritten * 100 / totalBytes));
				}
			}

			@Override
			public void onSuccess(int downloadId, String filePath) {
				File apkFile = new File(filePath);
				// When resumed, the package is installed and the dialog closed at once; otherwise
				// the file waits in `mApkFile` for `onResume`.
				if (canUpdateUI()) {
					install(apkFile);
					dismiss();
				} else {
					mApkFile = apkFile;
				}
			}

			@Override
			public void onFailure(int downloadId, int statusCode, String errMsg) {
				// A failure while paused does nothing here; `onResume` later dismisses because the
				// manager no longer reports the Uri as downloading.
				if (canUpdateUI()) {
					dismiss();
				}
			}
		};

		// A failure to create the directory is only logged, and the request is still queued with a
		// destination inside it.
		File dir = App.getAppFilesDir();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.w(getClass().getSimpleName(), "创建目录失败");
			}
		}
		// The local name is the Uri's last path segment, so `.../files/app-2.apk` is saved as
		// `app-2.apk` in the app files directory.
		File file = new File(App.getAppFilesDir(), mUri.getLastPathSegment());

		DownloadRequest request = new DownloadRequest.Builder()
				.uri(mUri)
				.destinationFilePath(file.getAbsolutePath())
				.downloadCallback(callback)
				.build();

		mManager = new DownloadManager.Builder()
				.context(getActivity())
				.threadPoolSize(1)
				.build();

		mManager.add(request);
	}

	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// The custom content view is set only when a Uri was supplied; without one the dialog
		// keeps what the base builder produced.
		BaseDialogFragment.Builder rt = super.build(builder);

		String title = null;
		String message = null;
		boolean forceUpdate = false;

		Bundle args = getArguments();
		if (args != null) {
			mUri = args.getParcelable(ARG_URI);
			title = args.getString(ARG_TITLE);
			message = args.getString(ARG_MESSAGE);
			forceUpdate = args.getBoolean(ARG_FORCE_UPDATE);
		}

		if (mUri != null) {
			View contentView = getLayoutInflater().inflate(R.layout.app_upgrade, null);
			rt.setView(contentView);

			mProgressBar = (ProgressBar) contentView.findViewById(R.id.progress);
			mProgressBar.setVisibility(View.GONE);

			TextView mTvTitle = (TextView) contentView.findViewById(R.id.title);
			TextView mTvMessage = (TextView) contentView.findViewById(R.id.message);
			View btnCancel = contentView.findViewById(R.id.cancel);
			final View btnUpgrade = contentView.findViewById(R.id.upgrade);

			if (title != null) {
				mTvTitle.setText(title);
			} else {
				mTvTitle.setText(R.string.rentevio__downloading);
			}
			// `String.valueOf` turns any message value into text, null included.
			mTvMessage.setText(String.valueOf(message));
			// A forced update hides cancel, leaving upgrade as the only way out, since
			// `onCreateDialog` also blocks back and outside touches.
			btnCancel.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			btnUpgrade.setActivated(true);
			btnUpgrade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					download();
					// Disabling the button keeps a second tap from starting another download and
					// replacing `mManager`.
					btnUpgrade.setEnabled(false);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
		return rt;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// These calls block back and outside touches, whatever the builder's cancelable flag says;
		// the cancel button, a finished download, a failure or `onResume` close the dialog.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);

		return dlg;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The deferred success is checked first. If there is none, a manager that is no longer
		// downloading this Uri means the download ended while the UI was away, so the dialog
		// closes.
		if (mApkFile != null) {
			install(mApkFile);
			dismiss();
			mApkFile = null;
		} else if (mManager != null && !mManager.isDownloading(mUri.toString())) {
			dismiss();
		}
	}

	/**
	 * The UI is updated only when the fragment is both attached and resumed; callbacks from the
	 * download thread may arrive after either has stopped being true.
	 */
	protected boolean canUpdateUI() {
		return isResumed() && isAdded();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This cancels queued and running requests so no callback reaches a destroyed view, and
		// the null lets `onResume` see that no download is running.
		if (mManager != null) {
			mManager.cancelAll();
			mManager.release();
			mManager = null;
		}
	}

	/**
	 * Collects the source and force-update settings, which `prepareArguments` turns into the
	 * Bundle that `build` reads.
	 */
	public static class DownloadDialogBuilder extends SimpleDialogFragment.SimpleDialogBuilder {

		private Uri mUri;
		private String mTitle, mMessage;
		private boolean mForceUpdate;

		protected DownloadDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
			super(context, fragmentManager, clazz);
		}

		@Override
		protected DownloadDialogBuilder self() {
			return this;
		}

		public DownloadDialogBuilder setSource(@NonNull Uri uri, String title, String message) {
			mUri = uri;
			mTitle = title;
			mMessage = message;
			return this;
		}

		public DownloadDialogBuilder setForceUpdate(boolean forceUpdate) {
			mForceUpdate = forceUpdate;
			// A forced update also turns off cancelability in the base builder.
			setCancelable(!mForceUpdate);
			return this;
		}

		@Override
		protected Bundle prepareArguments() {
			Bundle args = super.prepareArguments();
			args.putParcelable(ARG_URI, mUri);
			args.putString(ARG_TITLE, mTitle);
			args.putString(ARG_MESSAGE, mMessage);
			args.putBoolean(ARG_FORCE_UPDATE, mForceUpdate);
			return args;
		}
	}
}
