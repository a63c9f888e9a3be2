package com.rentevio.ik;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.zenlatec.net.msg.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. It binds the RemoteControlService through Config (nothing else
 * binds it), calls onUpdateUI on itself and its BaseFragments while resumed whenever the control is
 * there, and hands Back and window focus to its fragments.
 */
public class BaseActivity extends AppCompatActivity {
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private Handler handler;
    private boolean resumed;

    private final Config.OnRemoteControlListener remoteControlListener = new Config.OnRemoteControlListener() {
        @Override
        public void onConnected(IRemoteControl control) {
            if (canUpdateUI()) {
                dispatchUpdateUI(control);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        Config.checkRemoteService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The resumed activity owns the listener slot; the control also reaches it on reconnects.
        Config.setOnRemoteControlListener(remoteControlListener);
        IRemoteControl control = Config.getRemoteControl();
        if (control == null) {
            Config.checkRemoteService();
        }
        if (!pendingTasks.isEmpty()) {
            List<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }
        if (control != null) {
            onUpdateUI(control);
        }
    }

    /**
     * Called while resumed with the bound control: on resume, and when the service connects.
     * Fragments update themselves on their own resume.
     */
    protected void onUpdateUI(IRemoteControl remoteControl) {
    }

    private void dispatchUpdateUI(IRemoteControl control) {
        onUpdateUI(control);
        dispatchUpdateUI(getSupportFragmentManager(), control);
    }

    private static void dispatchUpdateUI(FragmentManager manager, IRemoteControl control) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isResumed()) {
                ((BaseFragment) fragment).onUpdateUI(control);
            }
            if (fragment.isAdded()) {
                dispatchUpdateUI(fragment.getChildFragmentManager(), control);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public boolean canUpdateUI() {
        return resumed && !isFinishing();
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
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        if (!dispatchBackPressed(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    static boolean dispatchBackPressed(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        // The top-most fragment is asked first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.isVisible() && ((BaseFragment) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        dispatchWindowFocusChanged(getSupportFragmentManager(), hasFocus);
    }

    static void dispatchWindowFocusChanged(FragmentManager manager, boolean hasFocus) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BaseFragment && fragment.isAdded()) {
                ((BaseFragment) fragment).onWindowFocusChanged(hasFocus);
            }
        }
    }
}
