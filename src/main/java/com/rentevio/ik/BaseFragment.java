package com.rentevio.ik;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zenlatec.net.msg.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments. On resume it calls onUpdateUI with the bound RemoteControlService
 * when it is there; otherwise its BaseActivity calls it once the service connects. Back and window
 * focus come from the host activity (see BaseActivity) and go on to child fragments.
 */
public class BaseFragment extends Fragment {
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onResume() {
        super.onResume();
        if (!pendingTasks.isEmpty()) {
            List<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }
        IRemoteControl control = Config.getRemoteControl();
        if (control != null) {
            onUpdateUI(control);
        } else {
            Config.checkRemoteService();
        }
    }

    /**
     * Called while resumed with the bound control (never null). Subclasses register their
     * listeners here and call super.
     */
    protected void onUpdateUI(IRemoteControl remoteControl) {
    }

    public boolean canUpdateUI() {
        return isAdded() && isResumed();
    }

    /**
     * Runs the task now on the main thread when resumed (posted from other threads), else on the next
     * resume. A task already waiting is not queued twice.
     */
    public void handleTaskInForeground(final Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTaskInForeground(task);
                }
            });
        } else if (canUpdateUI()) {
            task.run();
        } else if (!pendingTasks.contains(task)) {
            pendingTasks.add(task);
        }
    }

    public void sendMsg(Msg msg) {
        IRemoteControl control = Config.getRemoteControl();
        if (control != null) {
            control.sendMsgAsync(null, msg);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public void removeFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Returns true when the press was consumed. By default the child fragments are asked.
     */
    public boolean onBackPressed() {
        return BaseActivity.dispatchBackPressed(getChildFragmentManager());
    }

    /**
     * The host window gained or lost focus. By default the child fragments are told.
     */
    protected void onWindowFocusChanged(boolean hasFocus) {
        BaseActivity.dispatchWindowFocusChanged(getChildFragmentManager(), hasFocus);
    }
}
