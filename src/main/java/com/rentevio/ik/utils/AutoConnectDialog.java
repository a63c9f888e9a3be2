/*
 * Scans the network for servers and either connects automatically or lets the user pick one from a
 * dialog. startFinder creates a ServerFinder2 whose listener collects results into ipList, then
 * connectTask polls every 500 ms until the scan completes: no result shows the dialog for manual
 * connection, exactly one connects at once, and several show the dialog for a choice. If the
 * remote control is not ready yet, startTask retries startFinder on the same delay. Inside the
 * dialog, refresh restarts the scan and feeds results straight into the adapter, and the connect
 * button sends the selected server's ip to the remote control. Both tasks run on one main-looper
 * Handler, which stopFinder clears.
 */
package com.rentevio.ik.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.R;

import java.util.ArrayList;
import java.util.List;

public class AutoConnectDialog extends AlertDialog {

    private static final String TAG = "自动连接管理";

    /**
     * Delay in milliseconds between startTask retries and connectTask polls.
     */
    private static final int DELAY_TIME = 500;

    /**
     * Main-looper handler that runs both scheduled tasks, so their work happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServerFinder finder;
    private ServerAdapter adapter;
    /**
     * Title requested before onCreate; kept here and applied once titleTextView exists.
     */
    private CharSequence title;
    private TextView titleTextView;
    private ListView listView;
    private TextView messageTextView;
    /**
     * Acts once the scan has finished, based on how many distinct servers ipList holds. Example:
     * one entry connects to it without showing the dialog; three entries show the dialog and tell
     * the remote control that the user must choose.
     */
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself while the finder is missing, not running or not completed; only
            // the removeCallbacks in stopFinder ends this loop.
            if (finder == null || !finder.isRuning() || !finder.isCompleted()) {
                // 扫描尚未完成, 稍后再检查
                handler.postDelayed(this, DELAY_TIME);
            } else {
                if (ipList.isEmpty()) {
                    Log.i(TAG, "没有发现可用服务");
                    // Stops with isTimeout true so the remote control learns the scan ended with
                    // nothing found, then offers manual connection.
                    stopFinder(true);
                    setTitle("手动连接大屏助手");
                    show();
                } else {
                    if (ipList.size() == 1) {
                        ServerFinder.ServerInfo serverInfo = ipList.get(0);
                        Log.i(TAG, "发现1个可用服务, ip=" + serverInfo.ip + ", name=" + serverInfo.getName());
                        connect(serverInfo);
                    } else {
                        Log.i(TAG, "发现" + ipList.size() + "个可用服务, 请选择");
                        // Several results: the dialog lists them because onCreate copies ipList
                        // into the adapter when the dialog is first created.
                        show();
                        IRemoteControl rc = Config.getRemoteControl();
                        if (rc != null) {
                            rc.notifyAutoFinderWaitNextStep();
                        }
                    }
                }
            }
        }
    };
    /**
     * Servers found by the automatic scan, deduplicated by ip through contains; connectTask reads
     * it and onCreate copies it into the adapter.
     */
    private final List<ServerFinder.ServerInfo> ipList = new ArrayList<>();
    /**
     * Retries startFinder every DELAY_TIME ms until Config returns a remote control.
     */
    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            IRemoteControl rc = Config.getRemoteControl();
            if (rc == null) {
                // 远程控制尚未就绪, 稍后重试
                handler.postDelayed(startTask, DELAY_TIME);
                return;
            }
            startFinder();
        }
    };
    private View connectButton;

    public AutoConnectDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Fixes the dialog width at 280 dp converted to pixels; for example, density 2.0 gives
            // 560 px.
            lp.width = Math.round(280 * dm.density);
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay window type: TYPE_APPLICATION_OVERLAY from Android O onward, TYPE_SYSTEM_ALERT
        // before it.
        int WINDOW_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        Window window = getWindow();
        if (window != null) {
            // Type and background are applied only below Android M or when overlay permission is
            // granted; otherwise the window keeps its default type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getContext())) {
                window.setType(WINDOW_TYPE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                window.setBackgroundDrawableResource(R.drawable.rentevio__bg_server_dialog);
            }
        }

        super.onCreate(savedInstanceState);

        // 点击对话框以外的部分不关闭对话框
        setCanceledOnTouchOutside(false);
        // The back key can still cancel the dialog even though outside touches cannot.
        setCancelable(true);

        setContentView(R.layout.rentevio__dialog_select_server);

        titleTextView = findViewById(R.id.title);

        // Applies a title that setTitle stored before the views existed.
        if (this.title != null) {
            titleTextView.setText(this.title);
        }

        adapter = new ServerAdapter(getLayoutInflater());
        // Seeds the list with whatever the automatic scan had found by the time the dialog is
        // created.
        adapter.data.addAll(ipList);

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != ListView.INVALID_POSITION) {
                    // Tapping a row only marks it; connecting waits for the connect button.
                    adapter.setSelectedItem(adapter.data.get(position));
                }
            }
        });

        View cannelView = findViewById(R.id.cancel);
        cannelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a row is selected; with a selection, the connect request is
                // sent and the dialog dismissed.
                ServerFinder.ServerInfo server = adapter.getSelectedItem();
                if (server != null) {
                    connect(server);
                    dismiss();
                }
            }
        });

        messageTextView = findViewById(R.id.message);
        // The empty-state message is visible only when no server is listed.
        if (adapter.data.size() > 0) {
            messageTextView.setVisibility(View.INVISIBLE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
        }

        View refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });
    }

    /**
     * Hands the server's ip to the remote control's automatic-connect call; without a remote
     * control nothing happens.
     */
    private void connect(ServerFinder.ServerInfo serverInfo) {
        IRemoteControl rc = Config.getRemoteControl();
        if (rc != null) {
            rc.connectFromAuto(serverInfo.ip);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleTextView != null) {
            titleTextView.setText(title);
        } else {
            this.title = title;
        }
    }

    /**
     * Starts one automatic scan unless the device is already online; a missing remote control
     * defers the start through startTask, and an existing finder makes the call a no-op.
     */
    public void startFinder() {
        IRemoteControl rc = Config.getRemoteControl();

        // 已连接不重新连接
        if (rc != null && rc.isOnline()) {
            Log.e(TAG, "当前设备已连接到大屏");
            return;
        }

        if (rc == null) {
            Log.e(TAG, "remoteControl==null");
            handler.postDelayed(startTask, DELAY_TIME);
            return;
        }

        if (finder == null) {
            // 清空之前的列表
            ipList.clear();

            // The finder scans on Config.REMOTE_DEVICE_PORT; a result is added to ipList only when
            // its ip is new, so repeated replies from one server count once.
            finder = new ServerFinder2(Config.REMOTE_DEVICE_PORT);
            finder.setOnFindServerListener(new ServerFinder.OnFindServerListener() {
                @Override
                public void onFindServer(ServerFinder.ServerInfo server) {
                    if (!contains(ipList, server)) {
                        ipList.add(server);
                    }
                }
            });

            finder.start();
            // The first check of the scan result comes DELAY_TIME ms after starting.
            handler.postDelayed(connectTask, DELAY_TIME);

            Log.i(TAG, "开始扫描服务");

            if (rc != null) {
                rc.notifyAutoFinderStart();
            }
        }
    }

    public void stopFinder() {
        stopFinder(false);
    }

    /**
     * Cancels both pending tasks, stops and detaches any finder, then tells the remote control
     * whether the stop came from an empty scan (true) or from the public stopFinder (false).
     * Clearing finder lets the next startFinder create a fresh one.
     */
    private void stopFinder(boolean isTimeout) {
        handler.removeCallbacks(startTask);
        handler.removeCallbacks(connectTask);
        if (finder != null) {
            finder.forceStop(false);
            finder.setOnFindServerListener(null);
            finder = null;
            Log.i(TAG, "停止扫描服务");
        }
        IRemoteControl rc = Config.getRemoteControl();
        if (rc != null) {
            rc.notifyAutoFinderStop(isTimeout);
        }
    }

    /**
     * True when no scan is in progress: there is no finder, it has completed, or it is no longer
     * running.
     */
    public boolean isInvalidFinder() {
        return finder == null || finder.isCompleted() || !finder.isRuning();
    }

    /**
     * Restarts scanning from inside the dialog: the old finder is dropped, the list cleared, and a
     * new ServerFinder2 posts each result onto the list view's handler. Unlike startFinder, it
     * bypasses ipList and connectTask and sends no start or stop notice to the remote control.
     */
    private void refreshServers() {
        Log.i(TAG, "刷新...");
        if (finder != null) {
            finder.forceStop(false);
            finder.setOnFindServerListener(null);
            finder = null;
            Log.i(TAG, "停止扫描服务");
        }
        adapter.data.clear();

        IRemoteControl rc = Config.getRemoteControl();
        if (rc != null && rc.isOnline()) {
            // When already online, the current server is listed and preselected so the user can
            // reconnect without waiting for the scan.
            ServerFinder.ServerInfo serverInfo = new ServerFinder.ServerInfo(rc.getServerIp(), Config.REMOTE_DEVICE_PORT);
            serverInfo.setName(rc.getServerName());
            adapter.data.add(serverInfo);
            adapter.setSelectedItem(serverInfo);
        } else {
            // setSelectedItem already notifies the adapter, so an explicit notify is needed only
            // in this branch.
            adapter.notifyDataSetChanged();
        }

        finder = new ServerFinder2(Config.REMOTE_DEVICE_PORT);
        finder.setOnFindServerListener(new ServerFinder.OnFindServerListener() {
            @Override
            public void onFindServer(final ServerFinder.ServerInfo server) {
                // Results are applied through the list view's handler so the adapter changes on
                // the UI thread; if the view has no handler, the result is dropped.
                Handler h = listView.getHandler();
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            messageTextView.setVisibility(View.INVISIBLE);
                            // Matching uses ServerInfo.equals; a server already listed is replaced
                            // in place, keeping its position.
                            int index = adapter.data.indexOf(server);
                            if (index == -1) {
                                adapter.data.add(server);
                            } else {
                                adapter.data.set(index, server);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        finder.start();
    }

    /**
     * Linear search comparing only ip strings; other ServerInfo fields are ignored.
     */
    private static boolean contains(@NonNull List<ServerFinder.ServerInfo> list,
                                    @NonNull ServerFinder.ServerInfo info) {
        for (ServerFinder.ServerInfo item : list) {
            if (item.ip.equals(info.ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * List adapter over scanned servers that draws a check mark on the single selected entry.
     */
    private static class ServerAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<ServerFinder.ServerInfo> data;
        private ServerFinder.ServerInfo selectedItem;

        public ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.data = new ArrayList<>(4);
        }

        public void setSelectedItem(ServerFinder.ServerInfo selectedItem) {
            this.selectedItem = selectedItem;
            notifyDataSetChanged();
        }

        public ServerFinder.ServerInfo getSelectedItem() {
            return selectedItem;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ServerFinder.ServerInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and keep their TextView in the tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text_v2, null);
                TextView tv = convertView.findViewById(R.id.text);
                convertView.setTag(tv);
            }
            final ServerFinder.ServerInfo item = getItem(position);
            final TextView tv = (TextView) convertView.getTag();
            tv.setText(item.getName());
            // Selection is matched with equals, so a replacement entry equal to the selected one
            // keeps the check mark.
            if (selectedItem != null && selectedItem.equals(item)) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__ic_list_check, 0);
                tv.setActivated(true);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tv.setActivated(false);
            }
            return convertView;
        }
    }
}
