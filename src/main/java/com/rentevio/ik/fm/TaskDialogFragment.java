/*
 * Shows a progress dialog for a transfer task that it looks up by id in FileManager, and keeps the
 * bar current by polling the task through a Handler every 100 ms. The builder stores the id in the
 * arguments, and build() reads it back to choose the title, view and Cancel button. onShow and
 * onResume start the polling, and onPause stops it. When the task is missing, finished or
 * canceled, the dialog dismisses itself and reports success to the hosting activity if progress
 * reached 100. Cancelling through the button or the back key cancels the task and notifies the
 * activity.
 */
package com.rentevio.ik.fm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.rentevio.ik.R;

import java.lang.ref.SoftReference;

public class TaskDialogFragment extends SimpleDialogFragment {
    /**
     * The hosting activity gets these callbacks only if it implements this interface, and only for
     * FtpDownloadTask or FtpUploadTask; other task types get none.
     */
    public interface OnTaskStateListener {
        void onDownloadSuccess(Task task);

        void onDownloadCanceled(Task task);

        void onUploadSuccess(Task task);

        void onUploadCanceled(Task task);
    }

    /**
     * Drives the polling loop, reaching the fragment through a SoftReference so queued messages do
     * not hold it strongly.
     */
    private static class EventHandler extends Handler {
        private SoftReference<TaskDialogFragment> sDialog;

        EventHandler(TaskDialogFragment dialog) {
            sDialog = new SoftReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskDialogFragment dialog = sDialog.get();
            // Returning without reposting ends the loop; only onShow or onResume starts a new one.
            if (dialog == null || dialog.dismissed) {
                return;
            }
            if (dialog.getView() == null) {
                return;
            }
            // A missing, canceled or finished task closes the dialog, and success is reported only
            // when progress is exactly 100. For example, a done download at 100 calls
            // onDownloadSuccess and then dismisses. After cancel() the task is null, so the dialog
            // closes without any report.
            if (dialog.task == null || dialog.task.isCanceled() || dialog.task.isDone()) {
                if (dialog.task != null && dialog.task.getProgress() == 100) {
                    Activity activity = dialog.getActivity();
                    if (activity != null && activity instanceof OnTaskStateListener) {
                        OnTaskStateListener listener = (OnTaskStateListener) activity;
                        if (dialog.task instanceof FtpDownloadTask) {
                            listener.onDownloadSuccess(dialog.task);
                        } else if (dialog.task instanceof FtpUploadTask) {
                            listener.onUploadSuccess(dialog.task);
                        }
                    }
                }
                dialog.dismiss();
                return;
            }
            if (dialog.task != null) {
                dialog.progressBar.setProgress(dialog.task.getProgress());
                // Reposts the same message code, so the bar refreshes about ten times per second
                // while the task runs.
                sendEmptyMessageDelayed(msg.what, 100L);
            }
        }
    }

    protected static final String ARG_TASK_ID = "task_id";

    public static TaskDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new TaskDialogBuilder(context, fragmentManager, TaskDialogFragment.class);
    }

    /**
     * The no-arg Handler binds to the Looper of the thread that constructs the fragment.
     */
    private final Handler handler = new EventHandler(this);
    private ProgressBar progressBar;
    private Task task;
    /**
     * Set in dismiss() so that messages already queued stop the loop instead of touching the
     * closed dialog.
     */
    private boolean dismissed;

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        BaseDialogFragment.Builder b = super.build(builder);
        Bundle args = getArguments();
        if (args != null) {
            // A missing id defaults to 0. If no task is found, the dialog gets no view or button,
            // and the first poll dismisses it without using the null progressBar.
            task = FileManager.getInstance().findTask(args.getLong(ARG_TASK_ID, 0));
        }
        if (task != null && !task.isCanceled() && !task.isDone()) {
            if (task instanceof FtpDownloadTask) {
                b.setTitle(R.string.rentevio__downloading);
            } else if (task instanceof FtpUploadTask) {
                b.setTitle(R.string.rentevio__uploading);
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.rentevio__dialog_task, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            // Scale of 0 to 100 matches the progress == 100 success check in the handler.
            progressBar.setMax(100);
            progressBar.setProgress(task.getProgress());

            b.setView(view);
            b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        return b;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the Cancel button or the back key (through onCancel) ends the dialog before the
        // task finishes.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Message code 1 starts the polling loop once the dialog is visible.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending polls so nothing updates while paused; onResume restarts them.
        handler.removeMessages(1);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dismissed = true;
    }

    /**
     * Nulling the task makes repeated calls do nothing, and it makes the next poll dismiss the
     * dialog without reporting success.
     */
    public void cancel() {
        if (task != null) {
            task.cancel();

            Activity activity = getActivity();
            if (activity != null && activity instanceof OnTaskStateListener) {
                OnTaskStateListener listener = (OnTaskStateListener) activity;
                if (task instanceof FtpDownloadTask) {
                    listener.onDownloadCanceled(task);
                } else if (task instanceof FtpUploadTask) {
                    listener.onUploadCanceled(task);
                }
            }

            task = null;
        }
    }

    /**
     * Call setTaskId before showing; prepareArguments writes the id under ARG_TASK_ID for build()
     * to read. If setTaskId is never called, the id is 0.
     */
    public static class TaskDialogBuilder extends SimpleDialogBuilder {

        private long mTaskId;

        protected TaskDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected TaskDialogBuilder self() {
            return this;
        }

        public TaskDialogBuilder setTaskId(long taskId) {
            mTaskId = taskId;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            final Bundle args = super.prepareArguments();
            args.putLong(ARG_TASK_ID, mTaskId);
            return args;
        }
    }
}
