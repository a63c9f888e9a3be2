/*
 * Hosts a bound, sticky Android service whose binder lets clients attach one messenger, send
 * messages through a background queue and receive parsed messages through a chain of listeners.
 * onCreate builds the binder through the overridable onCreateBinder and registers a
 * NetworkStateReceiver whose callback keeps myIp current. Outgoing messages are serialized on the
 * caller's thread, queued in SendMsgThread and written by that thread through whichever messenger
 * is attached at that moment. Incoming bytes arrive from the messenger in onReceive, become a Msg
 * and are offered to listeners in registration order. onDestroy unregisters the receiver, then
 * stops the send thread and drops the listeners through release.
 */
package com.zenlatec.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zenlatec.net.msg.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络通信服务
 */
public class NetworkService extends Service implements NetworkStateReceiver.OnLocalIpChangedListener {

    /**
     * Listeners form a chain: returning true stops delivery to later listeners, and if none
     * returns true the binder's onUnhandleMessage gets the message.
     */
    public interface OnReceiveMessageListener {
        /**
         * 收到消息，开发者实现这里来处理消息
         * @param net       NetworkUtils通信工具
         * @param srcIp     消息来源IP
         * @param msg       消息对象
         * @return          是否已对该消息进行了处理？true:消息已被处理，消息将不再传递；
         *                  false:消息未被处理，将继续传递
         */
        boolean onHandleMessage(INetworkUtils net, String srcIp, Msg msg);
    }

    /**
     * Last IP reported by the network receiver; null until the first report and whenever no wired
     * or Wi-Fi address is found.
     */
    private String myIp;
    private NetworkBinder binder;
    private NetworkStateReceiver networkStateReceiver;

    protected String getLocalIP() {
        return myIp;
    }

    /**
     * Called once from onCreate; a subclass can return a NetworkBinder subclass that overrides
     * onUnhandleMessage or the attach and detach callbacks.
     */
    protected NetworkBinder onCreateBinder(Context context) {
        return new NetworkBinder(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        // The binder must exist before any client binds, since onBind hands this same instance to
        // every client.
        binder = onCreateBinder(context);

        networkStateReceiver = new NetworkStateReceiver();
        // The listener is set before registering so the first broadcast's IP report reaches myIp.
        networkStateReceiver.setOnLocalIpChangedListener(this);
        networkStateReceiver.registerReceiver(context);
    }

    @Override
    public void onLocalIpChanged(String ip) {
        this.myIp = ip;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the binder
        // becomes available again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        networkStateReceiver.unregisterReceiver(getApplicationContext());

        // Joins the send thread and clears listeners, so no queued send or callback runs after the
        // service is gone.
        binder.release(getApplicationContext());

        super.onDestroy();
    }

    /**
     * 网络通信工具Binder类
     */
    public class NetworkBinder extends Binder implements INetworkUtils, IReceiver {

        /**
         * Holds at most one messenger; changed only under messengerLock, while sendData reads a
         * single snapshot of it.
         */
        private AbstractMessenger messenger;

        // Registered on the UI thread while the socket thread walks it in onReceive().
        private final List<OnReceiveMessageListener> receiveMessageListeners =
                new CopyOnWriteArrayList<OnReceiveMessageListener>();

        /**
         * Keeps each messenger change together with its setReceiver call, so attach and detach on
         * different threads cannot interleave.
         */
        private final Object messengerLock = new Object();

        /**
         * Bound to the main looper, so attach and detach callbacks and every runOnUiThread action
         * run on the UI thread, whatever thread triggered them.
         */
        private final Handler uiHandler = new Handler(Looper.getMainLooper());

        private final SendMsgThread sendMsgThread;

        public NetworkBinder(Context context) {
            sendMsgThread = new SendMsgThread();
            sendMsgThread.start();
        }

        /**
         * Blocks until the send thread sees its quit flag, which happens after at most one send or
         * 15 ms sleep; packets still queued then are not sent.
         */
        public void release(Context context) {
            if(sendMsgThread != null){
                sendMsgThread.quit();
                try {
                    sendMsgThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            receiveMessageListeners.clear();
        }

        protected List<String> getList(String... ips) {
            return Arrays.asList(ips);
        }

        protected void onAttachMessager() {
            Log.i(getClass().getSimpleName(), "onAttachMessager");
        }

        protected void onDetachMessager() {
            Log.i(getClass().getSimpleName(), "onDetachMessager");
        }

        @Override
        public String getLocalIP() {
            return myIp;
        }

        @Override
        public boolean isServer() {
            synchronized (messengerLock) {
                return messenger != null && messenger.isServer();
            }
        }

        @Override
        public void attachMessenger(AbstractMessenger messenger) {
            synchronized (messengerLock) {
                // A second attach while one messenger is attached is ignored; detachMessenger must
                // run first to switch messengers.
                if (this.messenger == null) {
                    this.messenger = messenger;
                    // Registering this binder as receiver routes every frame the messenger reads
                    // into onReceive below.
                    this.messenger.setReceiver(this);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onAttachMessager();
                        }
                    });
                }
            }
        }

        @Override
        public void detachMessenger() {
            synchronized (messengerLock) {
                if (messenger != null) {
                    // The receiver is cleared before the reference is dropped, so the detached
                    // messenger no longer feeds the listeners.
                    messenger.setReceiver(null);
                    messenger = null;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkBinder.this.onDetachMessager();
                        }
                    });
                }
            }
        }

        @Override
        public void registerOnReceiveMessageListener(OnReceiveMessageListener receiver) {
            // A listener already in the list is not added again, so it is offered each message
            // once.
            if (receiveMessageListeners.contains(receiver)) {
                return;
            }

            receiveMessageListeners.add(receiver);
        }

        @Override
        public void unregisterOnReceiveMessageListener(OnReceiveMessageListener receiver) {
            receiveMessageListeners.remove(receiver);
        }

        @Override
        public void onReceive(String srcIp, byte[] data, int offset, int length) {
            // A null result means the bytes did not parse; such a frame is dropped without any
            // callback.
            Msg msg = Msg.fromBytes(data, offset, length);
            if (msg != null) {
                boolean handled = false;

                // With listeners A then B registered, if A returns true B never sees the message.
                for (OnReceiveMessageListener l : receiveMessageListeners) {
                    if (l.onHandleMessage(binder, srcIp, msg)) {
                        handled = true;
                        break;
                    }
                }

                if (!handled) {
                    onUnhandleMessage(binder, srcIp, msg);
                }
            }
        }

        /**
         * The default fallback only logs; a subclass can override it to handle messages no
         * listener claimed.
         */
        protected void onUnhandleMessage(INetworkUtils net, String srcIp, Msg msg) {
            Log.w(getClass().getSimpleName(), String.format("未处理的消息[%s]: %s", srcIp, msg.toString()));
        }

        /**
         * Returns whether the send counts as successful; a given failedList collects the addresses
         * that did not get the data.
         */
        private boolean sendData(List<String> sendTo, byte[] data, int offset, int length, List<String> failedList) {
            // 取一次引用，避免发送过程中被detachMessenger()置空
            AbstractMessenger sender = messenger;
            if (sender == null) {
                // With no messenger every target is marked failed: sendTo [a, b] adds both to
                // failedList and returns false.
                if (failedList != null && sendTo != null) {
                    failedList.addAll(sendTo);
                }
                return false;
            }

            // A null target list means a single send with a null destination, successful only if
            // the messenger reports all length bytes written.
            if (sendTo == null) {
                int result = sender.send(data, offset, length, null);
                return result == length;
            }

            if (failedList != null) {
                sender.send(data, offset, length, sendTo, failedList);
                // Success means failedList is empty afterwards, so entries the caller put there
                // beforehand also count as failure.
                return failedList.size() == 0;
            } else {
                // Without a failedList nothing is reported, so the result is true whatever the
                // messenger did.
                sender.send(data, offset, length, sendTo, null);
                return true;
            }
        }

        /**
         * 异步发送消息
         * @param sendTo 接收者列表
         * @param msg
         */
        @Override
        public void sendMsgAsync(List<String> sendTo, Msg msg) {
            // Only the byte array is queued, together with sendTo as given; a null sendTo later
            // leads to the messenger's null-destination send.
            byte[] data = msg.toBytes();
            sendMsgThread.send(sendTo, data, 0, data.length);
        }

        @Override
        public void clearMsgQueue() {
            // Drops packets not yet taken by the send thread; one already taken still goes out.
            sendMsgThread.clearQueue();
        }

        @Override
        public int getMsgQueueSize() {
            return sendMsgThread.getQueueSize();
        }

        public Handler getUiHandler() {
            return uiHandler;
        }

        @Override
        public void runOnUiThread(Runnable action) {
            uiHandler.post(action);
        }

        @Override
        public Context getContext() {
            return NetworkService.this.getApplicationContext();
        }

        private final class SendMsgThread extends Thread{

            /**
             * FIFO of pending packets; the synchronized wrapper lets any thread add while the send
             * thread removes from the head.
             */
            private final List<MsgPacket> msgQueue =
                    Collections.synchronizedList(new LinkedList<MsgPacket>());
            private final AtomicBoolean quit = new AtomicBoolean(false);

            public void quit(){
                quit.set(true);
            }

            public void send(List<String> sendTo, byte[] buffer, int offset, int length) {
                msgQueue.add(new MsgPacket(sendTo, buffer, offset, length));
            }

            void clearQueue(){
                msgQueue.clear();
            }

            int getQueueSize(){
                return msgQueue.size();
            }

            @Override
            public void run() {
                // Time of the last backlog warning, so the warning is logged at most once per
                // second.
                long t1 = 0;
                while(!quit.get()){
                    int size;
                    MsgPacket msg = null;
                    // Checked and taken together: clearQueue() may run on another thread.
                    synchronized (msgQueue) {
                        size = msgQueue.size();
                        if (size > 0) {
                            msg = msgQueue.remove(0);
                        }
                    }
                    if(msg != null) {
                        //取出消息块发送出去
                        // The send result is ignored here. A packet taken while no messenger is
                        // attached is simply lost.
                        sendData(msg.sendTo, msg.buffer, msg.offset, msg.length, null);

                        // Warns only when more than ten packets were queued before this one was
                        // taken: after a warning at 5000 ms, a backlog at 5400 ms stays silent and
                        // one at 6100 ms logs again.
                        if(size > 10){
                            long t2 = SystemClock.uptimeMillis();
                            if(t2 - t1 > 1000) {
                                t1 = t2;
                                Log.w("SendMsgThread", "Message queue size: " + size);
                            }
                        }
                    }else{
                        try {
                            // Polling interval while the queue is empty; it bounds both the delay
                            // before a new packet is sent and how long release waits.
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Target list plus a slice of a byte array, passed unchanged to sendData when the packet
         * is taken.
         */
        private final class MsgPacket{
            List<String> sendTo;
            byte[] buffer;
            int offset;
            int length;

            MsgPacket(List<String> sendTo, byte[] buffer, int offset, int length) {
                this.sendTo = sendTo;
                this.buffer = buffer;
                this.offset = offset;
                this.length = length;
            }
        }
    }
}
