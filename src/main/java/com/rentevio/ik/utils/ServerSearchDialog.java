/*
 * Dialog that lists servers found on the network and connects to the one the user taps. Attaching
 * to the window starts a ServerFinder2 search and detaching stops it. Results arrive on the
 * finder's own thread and are passed as messages to MyHandler, which updates the adapter on the
 * thread that created the dialog. Taps go through the same handler, which dismisses the dialog,
 * connects through Config.getRemoteControl() and records the IP in an access history used to order
 * the list. A second path scans a QR code through ZXing; the static connectFromQRCode parses the
 * scanned JSON, probes the listed hosts with ServerTest, connects to the first one that answers
 * and dismisses the dialog through the static weak reference.
 */
package com.rentevio.ik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.R;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSearchDialog extends AlertDialog {

    private ServerAdapter adapter;
    private MyHandler handler;
    private ServerFinder serverFinder;
    /**
     * Static so the static QR-code path can reach the dialog that is showing; it is weak so it
     * does not keep a closed dialog alive.
     */
    private static WeakReference<ServerSearchDialog> wDialog;

    public ServerSearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and handler are created here because onAttachedToWindow calls startSearch,
        // which uses both.
        adapter = new ServerAdapter(getLayoutInflater());
        handler = new MyHandler(this);
        setContentView(R.layout.rentevio__dialog_find_server);

        final TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.rentevio__useable_servers);

        final ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != AdapterView.INVALID_POSITION) {
                    final ServerFinder.ServerInfo serverInfo = adapter.data.get(position);
                    final ServerFinder.ServerInfo item = adapter.getSelectedItem();
                    // Tapping the row that is already checked only closes the dialog; tapping any
                    // other row checks it and connects, and that connect also closes the dialog
                    // through the handler.
                    if (item != null && item.equals(serverInfo)) {
                        dismiss();
                    } else {
                        adapter.setSelectedItem(serverInfo);
                        handler.connect(serverInfo.ip, false);
                    }
                }
            }
        });
        View button;
        button = findViewById(R.id.refresh);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshServers();
            }
        });
        button = findViewById(R.id.scanCode);
        button.setActivated(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // A dialog's views often carry a ContextThemeWrapper around the Activity, so one
                // level is unwrapped; any other context type makes the button do nothing.
                if (context instanceof Activity) {
                    onRequestScanQRCodeFromActivity((Activity) context);
                } else if (context instanceof ContextThemeWrapper) {
                    context = ((ContextThemeWrapper) context).getBaseContext();
                    if (context instanceof Activity) {
                        onRequestScanQRCodeFromActivity((Activity) context);
                    }
                }
            }
        });
        wDialog = new WeakReference<>(this);
    }

    private void onRequestScanQRCodeFromActivity(@NonNull Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt(activity.getString(R.string.rentevio__scan_qrcode_prompt));
        // ZXing starts the scanner from the activity, so the scan result goes to that activity and
        // not to this dialog.
        integrator.initiateScan();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The search runs only while the dialog is attached; detaching ends it.
        startSearch();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSearch();
    }

    private void startSearch() {
        // Does nothing while a finder already exists, so repeated calls do not start a second
        // scan.
        if (serverFinder == null) {
            serverFinder = new ServerFinder2(Config.REMOTE_DEVICE_PORT);
            serverFinder.setOnFindServerListener(new ServerFinder.OnFindServerListener() {
                @Override
                public void onFindServer(ServerFinder.ServerInfo serverInfo) {
                    handler.addServer(serverInfo);
                }
            });
            serverFinder.start();
            final IRemoteControl connection = Config.getRemoteControl();
            // When a connection is already online, its server is listed first and checked so the
            // user sees the current choice; setSelectedItem also refreshes the list.
            if (connection != null && connection.isOnline()) {
                ServerFinder.ServerInfo serverInfo = new ServerFinder.ServerInfo(connection.getServerIp(), Config.REMOTE_DEVICE_PORT);
                serverInfo.setName(connection.getServerName());
                adapter.data.add(serverInfo);
                adapter.setSelectedItem(serverInfo);
            } else {
                // Refreshes the list, which stopSearch may have cleared without telling the
                // adapter.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopSearch() {
        if (serverFinder != null) {
            serverFinder.forceStop(false);
            // Removing the listener keeps late results from the stopped finder out of the handler
            // and the new list.
            serverFinder.setOnFindServerListener(null);
            serverFinder = null;
        }
        // Clears the list without notifying the adapter; startSearch is what refreshes the view
        // afterwards.
        adapter.data.clear();
    }

    private void refreshServers() {
        // Restarting is the only way to refresh, because startSearch does nothing while a finder
        // exists.
        stopSearch();
        startSearch();
    }

    /**
     * Connects to the code's port, then connect2 keeps that client and turns on the failure toast;
     * closes the search dialog if it is still showing.
     */
    private static void connectFromQRCode(@NonNull Context context, @NonNull String ip, int port) {
        final IRemoteControl connection = Config.getRemoteControl();
        if (connection != null) {
            connection.connect(ip, port);
            connection.connect2(ip);
            if (wDialog != null) {
                ServerSearchDialog dialog = wDialog.get();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        }
    }

    public static void connectFromQRCode(final Context context, @NonNull String contents) {
        try {
            final JSONObject json = new JSONObject(contents);
            if (json.has("action") && "connect".equals(json.getString("action"))) {
                if (json.has("host") && json.has("port")) {
                    final int port = json.getInt("port");
                    final JSONArray hosts = json.getJSONArray("host");
                    final String[] hostArray = new String[hosts.length()];
                    for (int i = 0; i < hosts.length(); i++) {
                        hostArray[i] = hosts.getString(i);
                    }
                    // Each host from the code is tried; the first one that answers is connected
                    // to.
                    final ServerTest test = new ServerTest(hostArray, port);
                    test.setOnFindServerListener(new ServerFinder.OnFindServerListener() {
                        @Override
                        public void onFindServer(ServerFinder.ServerInfo serverInfo) {
                            connectFromQRCode(context, serverInfo.ip, serverInfo.port);
                            // After the first answer the test is stopped and its listener removed,
                            // so later answers are ignored if they come after this point.
                            test.forceStop(false);
                            test.setOnFindServerListener(null);
                        }
                    });
                    test.start();
                } else if (json.has("data")) {
                    Uri uri = Uri.parse(json.getString("data"));
                    if (uri != null && "tcp".equals(uri.getScheme()) && uri.getHost() != null) {
                        connectFromQRCode(context, uri.getHost(), uri.getPort());
                    } else {
                        Toast.makeText(context, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (json.has("host") && json.has("ctrlPort")) {
                final int port = json.getInt("ctrlPort");
                final JSONArray hosts = json.getJSONArray("host");
                final String[] hostArray = new String[hosts.length()];
                for (int i = 0; i < hosts.length(); i++) {
                    hostArray[i] = hosts.getString(i);
                }
                final ServerTest test = new ServerTest(hostArray, port);
                test.setOnFindServerListener(new ServerFinder.OnFindServerListener() {
                    @Override
                    public void onFindServer(ServerFinder.ServerInfo serverInfo) {
                        connectFromQRCode(context, serverInfo.ip, serverInfo.port);
                        test.forceStop(false);
                        test.setOnFindServerListener(null);
                    }
                });
                test.start();
            } else {
                Toast.makeText(context, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static class ServerAdapter extends BaseAdapter {

        /**
         * The checked row; it is compared with equals, so a newer ServerInfo equal to it is still
         * drawn as checked.
         */
        private ServerFinder.ServerInfo selectedItem;
        private final LayoutInflater inflater;
        /**
         * Shared with the dialog and MyHandler, which add, replace, sort and clear entries
         * directly and then tell the adapter.
         */
        private final List<ServerFinder.ServerInfo> data;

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
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                // The row's TextView is stored as the view's tag so recycled rows skip
                // findViewById.
                convertView.setTag(convertView.findViewById(R.id.text));
            }
            final ServerFinder.ServerInfo item = getItem(position);
            final TextView textView = (TextView) convertView.getTag();
            textView.setText(item.getName());
            // Only the selected server shows the check icon on the right; all other rows have
            // their drawables cleared.
            if (selectedItem != null && selectedItem.equals(item)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__ic_list_check, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    private static class MyHandler extends Handler {

        private static final int MSG_CONNECT = 1;
        private static final int MSG_DISCONNECT = 2;
        private static final int MSG_ADD_SERVER = 3;

        private final WeakReference<ServerSearchDialog> wDialog;
        /**
         * Set by the first connect or disconnect message; after that, later connects, disconnects
         * and server additions are all ignored, so one handler triggers at most one connect or
         * disconnect.
         */
        private boolean dismissFlag;

        private MyHandler(ServerSearchDialog dialog) {
            this.wDialog = new WeakReference<>(dialog);
        }

        private void connect(String ip, boolean fromQRCode) {
            Message msg = Message.obtain();
            msg.what = MSG_CONNECT;
            msg.obj = ip;
            // arg1 = 1 makes the handler use connect2 instead of connect.
            msg.arg1 = fromQRCode ? 1 : 0;
            sendMessage(msg);
        }

        private void disconnect() {
            Message msg = Message.obtain();
            msg.what = MSG_DISCONNECT;
            sendMessage(msg);
        }

        private void addServer(ServerFinder.ServerInfo server) {
            Message msg = Message.obtain();
            msg.what = MSG_ADD_SERVER;
            msg.obj = server;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // The dialog is held weakly, so messages that arrive after it has been collected are
            // dropped.
            final ServerSearchDialog dialog = wDialog.get();
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CONNECT:
                    if (!dismissFlag) {
                        dismissFlag = true;
                        dialog.dismiss();
                        final String ip = (String) msg.obj;
                        if (msg.arg1 == 1) {
                            final IRemoteControl connection = Config.getRemoteControl();
                            if (connection != null) {
                                connection.connect2(ip);
                            }
                        } else {
                            final IRemoteControl connection = Config.getRemoteControl();
                            if (connection != null) {
                                connection.connect(ip);
                            }
                        }
                        // The history is saved whichever connect method was used, even when no
                        // remote control exists.
                        saveAccessHistory(dialog.getContext(), ip);
                    }
                    break;
                case MSG_DISCONNECT:
                    if (!dismissFlag) {
                        dismissFlag = true;
                        dialog.dismiss();
                        final IRemoteControl connection = Config.getRemoteControl();
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    break;
                case MSG_ADD_SERVER:
                    if (!dismissFlag) {
                        final ServerFinder.ServerInfo server = (ServerFinder.ServerInfo) msg.obj;
                        // indexOf uses ServerInfo.equals, so a repeated reply for a known server
                        // replaces its entry instead of adding a duplicate.
                        int index = dialog.adapter.data.indexOf(server);
                        if (index == -1) {
                            dialog.adapter.data.add(server);
                        } else {
                            dialog.adapter.data.set(index, server);
                        }
                        dialog.adapter.notifyDataSetChanged();
                        // The list is sorted after the notify call, so the new order is drawn on
                        // the adapter's next redraw.
                        sortByAccessHistory(dialog.getContext(), dialog.adapter.data);
                    }
                    break;
            }
        }

        private static void saveAccessHistory(Context context, String ip) {
            File cache = new File(context.getCacheDir(), "servers");
            if (cache.exists() || cache.mkdirs()) {
                cache = new File(cache, ip);
                FileUtil.bytes2File(cache, String.valueOf(System.currentTimeMillis()).getBytes());
            }
        }

        private static void sortByAccessHistory(Context context, List<ServerFinder.ServerInfo> data) {
            File cache = new File(context.getCacheDir(), "servers");
            if (cache.exists() || cache.mkdirs()) {
                for (ServerFinder.ServerInfo info : data) {
                    File file = new File(cache, info.ip);
                    if (file.exists()) {
                        // Servers never connected to keep their existing lastModified value.
                        info.lastModified = file.lastModified();
                    }
                }
                // The order comes from ServerInfo's own compareTo, applied after lastModified has
                // been loaded from the history files.
                Collections.sort(data);
            }
        }

    }

}
