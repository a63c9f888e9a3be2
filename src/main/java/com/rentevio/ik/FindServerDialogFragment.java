/*
 * Shows a dialog listing remote-control servers found on the network, marks the one currently
 * connected, and connects when the user taps an entry, scans a QR code, or (with auto-connect)
 * when the last-used server answers a probe. Discovery runs in a ServerFinder2 started in onShow
 * and restarted by refresh. Its results, and every connect request, are posted through MyHandler
 * so that the list and the connection are changed on the thread that built the dialog. MyHandler's
 * dismissFlag is shared state: the first connect or disconnect sets it, and after that further
 * connects, list additions and new searches are ignored. Each connect saves the IP in preferences
 * and writes a per-IP cache file whose timestamp later orders the list.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.utils.ServerFinder;
import com.rentevio.ik.utils.ServerFinder.OnFindServerListener;
import com.rentevio.ik.utils.ServerFinder.ServerInfo;
import com.rentevio.ik.utils.ServerFinder2;
import com.rentevio.ik.utils.ServerTest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindServerDialogFragment extends SimpleDialogFragment implements OnFindServerListener {

    /**
     * Bundle key written by FindServerDialogBuilder.prepareArguments and read in build; when it is
     * true, build calls connectLastServer.
     */
    protected static final String ARG_AUTO_CONNECT = "auto_connect";

    /**
     * Preference key holding the IP saved on every handled MSG_CONNECT; connectLastServer reads it
     * back.
     */
    private static final String PREFERENCE_KEY_LAST_SERVER = "last_server";

    /**
     * Current discovery run, or null when there is none; refreshServers and onShow replace it, and
     * refreshServers and onDismiss stop it and detach its listener.
     */
    private ServerFinder serverFinder;
    /**
     * Created in build; onResume, onShow and refreshServers read its dismissFlag, so they depend
     * on build having run first.
     */
    private MyHandler handler;
    private ServerAdapter adapter;

    public static FindServerDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new FindServerDialogBuilder(context, fragmentManager, FindServerDialogFragment.class);
    }

    /**
     * MyHandler checks this before dismissing or notifying the list, because a message can arrive
     * after the fragment has paused or detached.
     */
    protected boolean canUpdateUI() {
        return isResumed() && isAdded();
    }

    @Override
    protected BaseDialogFragment.Builder build(Builder builder) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.rentevio__dialog_find_server, null);
        builder.setView(view);
        //title
        ((TextView) view.findViewById(R.id.title)).setText(R.string.rentevio__useable_servers);
        // The handler must exist before connectLastServer runs below, because that method posts to
        // it from a background thread.
        handler = new MyHandler(this);
        //create server adapter
        adapter = new ServerAdapter(getActivity().getLayoutInflater());
        //如果已经连接到一个服务器，将该服务器添加到列表中
        IRemoteControl remoteControl = Config.getRemoteControl();
        // Seeds the list with the live server so it is shown checked before discovery reports it;
        // a later MSG_ADD_SERVER with an equal ServerInfo replaces this entry rather than
        // duplicating it.
        if (remoteControl != null && remoteControl.isOnline()) {
            ServerInfo serverInfo = new ServerInfo(remoteControl.getServerIp(), Config.REMOTE_DEVICE_PORT);
            serverInfo.setName(remoteControl.getServerName());
            adapter.data.add(serverInfo);
            adapter.setSelectedItem(serverInfo);
        }
        //listView
        ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is set before connecting, so the check mark moves at once, even if
                // the dialog then closes.
                if (position != AdapterView.INVALID_POSITION) {
                    ServerInfo serverInfo = adapter.data.get(position);
                    // This uses equals, as the check mark does. Tapping the entry that is already
                    // selected, or a rediscovered copy of it, does not connect again.
                    if (!serverInfo.equals(adapter.getSelectedItem())) {
                        adapter.setSelectedItem(serverInfo);
                        // false selects remoteControl.connect rather than connect2 in MSG_CONNECT.
                        handler.connect(serverInfo.ip, false);
                    }
                }
            }
        });
        //refresh
        View button = view.findViewById(R.id.refresh);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新搜索
                refreshServers();
            }
        });
        //二维码
        button = view.findViewById(R.id.scanCode);
        button.setActivated(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forSupportFragment routes the scan result back to this fragment's
                // onActivityResult instead of the activity's.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(FindServerDialogFragment.this);
                // 不锁定方向的扫码界面
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                //prompt message
                integrator.setPrompt(getString(R.string.rentevio__scan_qrcode_prompt));
                //开始扫描
                integrator.initiateScan();
            }
        });
        //readArguments
        Bundle args = getArguments();
        if (args != null) {
            //连接上一次使用的服务器
            if (args.getBoolean(ARG_AUTO_CONNECT, false)) {
                // Runs before the dialog is shown. If its connect message is handled before
                // onShow, dismissFlag stops discovery from starting.
                connectLastServer();
            }
        }
        return builder;
    }

    //连接上一次使用的服务
    private void connectLastServer() {
        // The empty default means no server was ever saved, and then nothing is probed.
        String lastServerIp = Config.getPreferences().getString(PREFERENCE_KEY_LAST_SERVER, "");
        if (!TextUtils.isEmpty(lastServerIp)) {
            new Thread() {
                @Override
                public void run() {
                    // The probe runs on its own thread; a null result means the saved server did
                    // not answer, and the dialog stays open for manual choice.
                    ServerInfo serverInfo = ServerFinder.findServer(lastServerIp, Config.REMOTE_DEVICE_PORT);
                    if (serverInfo != null) {
                        Log.i("FindServerDialog", "连接最后一次使用的服务");
                        // Posts to the handler, so the preference write, connect and dismiss
                        // happen on the handler's thread, not this one.
                        handler.connect(lastServerIp, false);
                    }
                }
            }.start();
        }
    }

    //重新搜索服务器
    private void refreshServers() {
        // The old finder is stopped and its listener detached first, so late results from it
        // cannot land in the list that is cleared next.
        if (serverFinder != null) {
            serverFinder.forceStop(false);
            serverFinder.setOnFindServerListener(null);
            serverFinder = null;
        }
        //clear data
        adapter.data.clear();
        //如果已经连接到一个服务器，将该服务器添加到列表中
        IRemoteControl remoteControl = Config.getRemoteControl();
        // setSelectedItem already calls notifyDataSetChanged, so only the else branch needs an
        // explicit notify to show the cleared list.
        if (remoteControl != null && remoteControl.isOnline()) {
            ServerInfo serverInfo = new ServerInfo(remoteControl.getServerIp(), Config.REMOTE_DEVICE_PORT);
            serverInfo.setName(remoteControl.getServerName());
            adapter.data.add(serverInfo);
            adapter.setSelectedItem(serverInfo);
        } else {
            //notify data set changed
            adapter.notifyDataSetChanged();
        }
        // Once a connect or disconnect has been handled, no new search is started.
        if (!handler.dismissFlag) {
            //start search thread
            serverFinder = new ServerFinder2(Config.REMOTE_DEVICE_PORT);
            serverFinder.setOnFindServerListener(this);
            serverFinder.start();
        }
    }

    @Override
    public void onFindServer(ServerInfo server) {
        // Called on the finder's thread; addServer hands the result to the handler so the adapter
        // list is only touched there.
        handler.addServer(server);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MSG_ADD_SERVER skips notifying while the fragment cannot update its UI, so the list
        // catches up here.
        adapter.notifyDataSetChanged();
        // A connect handled while paused skipped dismiss because canUpdateUI was false; the
        // dismissal is completed here.
        if (handler.dismissFlag) {
            dismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Starts discovery on first show unless a connect, e.g. from auto-connect, has already
        // been handled.
        if (!handler.dismissFlag) {
            //start search thread
            serverFinder = new ServerFinder2(Config.REMOTE_DEVICE_PORT);
            serverFinder.setOnFindServerListener(this);
            serverFinder.start();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops discovery and detaches the listener so no more results are posted after the dialog
        // closes.
        if (serverFinder != null) {
            serverFinder.forceStop(false);
            serverFinder.setOnFindServerListener(null);
            serverFinder = null;
        }
        //getActivity
        Activity activity = getActivity();
        //OnDismissListener
        if (activity != null && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //扫码结果
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // A null content means the scan produced nothing, for example when it was cancelled,
            // and nothing is shown.
            if (result.getContents() != null) {
                String res = String.valueOf(result.getContents());
                try {
                    final JSONObject jsonObject = new JSONObject(res);
                    // Three formats are accepted: action "connect" with a host array and port,
                    // action "connect" with a "tcp" data URI, and, without that action, a host
                    // array with ctrlPort. For example {"action":"connect","host":[A,B],"port":P}
                    // probes A and B only when P equals REMOTE_DEVICE_PORT.
                    if (jsonObject.has("action") && "connect".equals(jsonObject.getString("action"))) {
                        if (jsonObject.has("host") && jsonObject.has("port")) {
                            final int port = jsonObject.getInt("port");
                            // When the port differs, this branch ends silently, with no error
                            // toast.
                            if (Config.REMOTE_DEVICE_PORT == port) {
                                JSONArray jsonArray = jsonObject.getJSONArray("host");
                                final String[] ips = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ips[i] = jsonArray.getString(i);
                                }
                                final ServerTest test;
                                // ServerTest probes the listed addresses, and each one that
                                // answers calls the listener below.
                                test = new ServerTest(ips, port);
                                test.setOnFindServerListener(new OnFindServerListener() {
                                    @Override
                                    public void onFindServer(ServerInfo serverInfo) {
                                        // true makes MSG_CONNECT use connect2. The test is then
                                        // stopped and detached, and dismissFlag also drops any
                                        // second answer that was already queued.
                                        handler.connect(serverInfo.ip, true);
                                        test.forceStop(false);
                                        test.setOnFindServerListener(null);
                                    }
                                });
                                test.start();
                            }
                        } else if (jsonObject.has("data")) {
                            Uri uri = Uri.parse(jsonObject.getString("data"));
                            if (uri != null && "tcp".equals(uri.getScheme())) {
                                String ip = uri.getHost();
                                int port = uri.getPort();
                                if (ip != null && port == Config.REMOTE_DEVICE_PORT) {
                                    handler.connect(ip, true);
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // The early return on success means the toast below appears only when host
                        // or ctrlPort is missing or the port does not match.
                        if (jsonObject.has("host") && jsonObject.has("ctrlPort")) {
                            final int port = jsonObject.getInt("ctrlPort");
                            if (Config.REMOTE_DEVICE_PORT == port) {
                                JSONArray jsonArray = jsonObject.getJSONArray("host");
                                final String[] ips = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ips[i] = jsonArray.getString(i);
                                }
                                final ServerTest test;
                                test = new ServerTest(ips, port);
                                test.setOnFindServerListener(new OnFindServerListener() {
                                    @Override
                                    public void onFindServer(ServerInfo serverInfo) {
                                        handler.connect(serverInfo.ip, true);
                                        test.forceStop(false);
                                        test.setOnFindServerListener(null);
                                    }
                                });
                                test.start();
                                return;
                            }
                        }
                        Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.rentevio__toast_qr_code_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * List model for the dialog. The fragment and MyHandler change data directly and must call
     * notifyDataSetChanged afterwards, either themselves or through setSelectedItem.
     */
    private static class ServerAdapter extends BaseAdapter {

        private List<ServerInfo> data;
        private LayoutInflater inflater;
        /**
         * Compared with equals in getView, so a rediscovered entry that is equal but a different
         * object still shows the check mark.
         */
        private ServerInfo selectedItem;

        public ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.data = new ArrayList<ServerInfo>(4);
        }

        public void setSelectedItem(ServerInfo selectedItem) {
            this.selectedItem = selectedItem;
            notifyDataSetChanged();
        }

        public ServerInfo getSelectedItem() {
            return selectedItem;
        }

        //排序
        public void sort() {
            // Reads the modification time of cache/servers/<ip>, which MSG_CONNECT writes, into
            // each entry's lastModified, then sorts by ServerInfo's natural ordering. Entries with
            // no file keep their current lastModified, and if the directory cannot be created the
            // list keeps its arrival order.
            File dir = new File(Config.getApp().getCacheDir(), "servers");
            if (dir.exists() || dir.mkdirs()) {
                for (ServerInfo serverInfo : data) {
                    File cache = new File(dir, serverInfo.ip);
                    if (cache.exists()) {
                        serverInfo.lastModified = cache.lastModified();
                    }
                }
                Collections.sort(data);
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ServerInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change whenever sort reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                // The TextView is stored as the row's tag, so recycled rows skip findViewById.
                convertView.setTag(convertView.findViewById(R.id.text));
            }
            ServerInfo serverInfo = getItem(position);
            TextView text = (TextView) convertView.getTag();
            text.setText(serverInfo.getName());
            // Only the selected row gets the check drawable on its right; others are cleared
            // explicitly, because rows are recycled.
            if (selectedItem != null && selectedItem.equals(serverInfo)) {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__ic_list_check, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it reachable. A connect still
     * proceeds if the fragment is gone; only the dismissal and list updates are skipped.
     */
    private static class MyHandler extends Handler {

        private static final int MSG_CONNECT = 1;
        private static final int MSG_DISCONNECT = 2;
        private static final int MSG_ADD_SERVER = 3;

        private WeakReference<FindServerDialogFragment> dialogReference;
        /**
         * One-way flag: set by the first handled connect or disconnect and never cleared here;
         * each build creates a new handler and so a fresh flag.
         */
        private boolean dismissFlag;

        private MyHandler(FindServerDialogFragment dialog) {
            dialogReference = new WeakReference<FindServerDialogFragment>(dialog);
        }

        private void connect(String ip, boolean fromQRCode) {
            Message msg = Message.obtain();
            msg.what = MSG_CONNECT;
            msg.obj = ip;
            // MSG_CONNECT reads arg1 == 1 to choose connect2 over connect.
            msg.arg1 = fromQRCode ? 1 : 0;//标记是否来自二维码
            sendMessage(msg);
        }

        private void disconnect() {
            Message msg = Message.obtain();
            msg.what = MSG_DISCONNECT;
            sendMessage(msg);
        }

        private void addServer(ServerInfo server) {
            Message msg = Message.obtain();
            msg.what = MSG_ADD_SERVER;
            msg.obj = server;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // May be null once the fragment has been collected; each case checks it before
            // touching the dialog.
            FindServerDialogFragment dialog = dialogReference.get();
            switch (msg.what) {
                case MSG_CONNECT: {
                    if (!dismissFlag) {
                        // Set before connecting, so a second MSG_CONNECT already queued, e.g. from
                        // auto-connect and a QR probe together, is dropped.
                        dismissFlag = true;
                        String ip = (String) msg.obj;
                        Config.getPreferences().edit().putString(PREFERENCE_KEY_LAST_SERVER, ip).commit();
                        IRemoteControl remoteControl = Config.getRemoteControl();
                        if (remoteControl != null) {
                            if (msg.arg1 == 1) {
                                remoteControl.connect2(ip);
                            } else {
                                remoteControl.connect(ip);
                            }
                        }
                        // When the UI cannot update, dismissFlag leaves the dismissal to onResume.
                        if (dialog != null && dialog.canUpdateUI()) {
                            dialog.dismiss();
                        }
                        File dir = new File(Config.getApp().getCacheDir(), "servers");
                        if (dir.exists() || dir.mkdirs()) {
                            File cache = new File(dir, ip);
                            // The file's content is the current time in milliseconds, but sort
                            // uses the file's modification time, not this content.
                            FileUtil.bytes2File(cache, String.valueOf(System.currentTimeMillis()).getBytes());
                        }
                    }
                }
                break;
                case MSG_DISCONNECT: {
                    if (!dismissFlag) {
                        dismissFlag = true;
                        //断开连接
                        IRemoteControl remoteControl = Config.getRemoteControl();
                        if (remoteControl != null) {
                            remoteControl.disconnect();
                        }
                        if (dialog != null && dialog.canUpdateUI()) {
                            dialog.dismiss();
                        }
                    }
                }
                break;
                case MSG_ADD_SERVER: {
                    if (!dismissFlag && dialog != null) {
                        ServerInfo server = (ServerInfo) msg.obj;
                        // indexOf uses equals, so a server found again replaces its existing entry
                        // instead of adding a duplicate.
                        int index = dialog.adapter.data.indexOf(server);
                        if (index == -1) {
                            dialog.adapter.data.add(server);
                        } else {
                            dialog.adapter.data.set(index, server);
                        }
                        // Sorting runs even while the dialog is paused; only the notify waits for
                        // canUpdateUI or onResume.
                        dialog.adapter.sort();
                        if (dialog.canUpdateUI()) {
                            dialog.adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Builder that adds the auto-connect flag to the arguments the SimpleDialogBuilder prepares.
     */
    public static class FindServerDialogBuilder extends SimpleDialogBuilder {

        private boolean autoConnect;

        protected FindServerDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogFragmentClass) {
            super(context, fragmentManager, dialogFragmentClass);
        }

        @Override
        protected FindServerDialogBuilder self() {
            return this;
        }

        /**
         * 自动连接
         */
        public FindServerDialogBuilder setAutoConnect(boolean autoConnect) {
            // Defaults to false, so auto-connect happens only when this is called with true.
            this.autoConnect = autoConnect;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            // The flag is added to the bundle from the superclass, so the standard dialog
            // arguments stay in place.
            Bundle arg = super.prepareArguments();
            arg.putBoolean(ARG_AUTO_CONNECT, autoConnect);
            return arg;
        }
    }

}
