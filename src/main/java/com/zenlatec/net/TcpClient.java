/*
 * Connects to one server over a non-blocking NIO socket and exchanges frames made of a 4-byte
 * little-endian length followed by that many payload bytes, where length 0 is a heartbeat. start()
 * launches run() on a new thread and waits until its setup is done; run() then dispatches selector
 * events to the handler attached to the key, first ConnectOpHandler and then ClientReadOpHandler,
 * which hands complete frames to the receiver on that thread. A HeartbeatPacketThread sends
 * heartbeats and ends the session when nothing is read for 30 seconds. Exit requests go through
 * requestExit, which keeps the first reason for onClientDisconnected; stop() closes the channel,
 * joins the thread and resets state so start() works again.
 */
package com.zenlatec.net;

import com.rentevio.common.utils.IOUtil;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tcp客户端，该客户端可以设置服务端的IP、端口号。 <br>
 * 此对象使用之前需调用start()方法启动通信线程，不需要通信时需调用stop()来终止线程。 <br>
 * 设置IReceiver接口(类似广播)，对该客户端数据接收进行实时处理。 <br>
 * 设置OnSocketStatuListener监听(可选)。 <br>
 * 如果需要监听服务端状态变化，可以设置该监听器。
 */
public class TcpClient extends AbstractMessenger implements Runnable {

    private static final String TAG = "TcpClient";
    /**
     * Negative codes, so an I/O failure differs from 0 (nothing sent) and from a byte count.
     */
    private static final int WRITE_USER_DATA_ERROR = -3;
    private static final int READ_USER_DATA_ERROR = -2;
    /**
     * Size of the send buffer and of the receive buffer; a sent payload holds at most BUFFER_SIZE
     * - 4 = 1048572 bytes so its header fits too.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * Reason codes handed to onClientDisconnected.
     */
    public static final int REASON_FROM_USER = 0;
    public static final int REASON_UNDETECT_HEARTBEAT_PACKET = 1;
    public static final int REASON_ERROR = 2;

    private OnSocketStatuListener onSocketStatuListener;

    public void setOnSocketStatuListener(OnSocketStatuListener l) {
        onSocketStatuListener = l;
    }

    private Selector selector;
    private SocketChannel client;

    private ByteBuffer sendBuffer;
    /**
     * Exactly one 4-byte header, enough for a heartbeat frame.
     */
    private ByteBuffer hpBuffer;

    private String serverIp;
    private int serverPort;

    private Thread thread;

    /**
     * Set by run() once setup ends, whether or not it succeeded; start() and stop() poll it.
     */
    private volatile boolean isInit;
    private volatile boolean isConnected;
    private final AtomicBoolean quit;
    private volatile boolean enableHP;
    private volatile boolean enableSendHP;
    /**
     * Time of the connect or of the last read that returned bytes; the heartbeat thread measures
     * silence from it.
     */
    private volatile long prevCheckedHPTime;
    /**
     * Overwritten only by the first requestExit of a run and reset to REASON_ERROR by stop().
     */
    private int reason = REASON_ERROR;

    private final Object requestExitLock = new Object();
    private final Object writeDataLock = new Object();
    /**
     * Serializes start() and stop(), so one caller at a time creates or tears down the thread.
     */
    private final Object runLock = new Object();

    /**
     * @param serverIp
     *            服务端IP
     * @param serverPort
     *            服务端端口
     */
    public TcpClient(String serverIp, int serverPort) {
        quit = new AtomicBoolean(false);
        enableHP = true;
        enableSendHP = true;

        this.serverIp = serverIp;
        this.serverPort = serverPort;

        sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        hpBuffer = ByteBuffer.allocateDirect(4);
    }

    /**
     * Only the first request of a run counts: a heartbeat timeout followed by a read failure
     * leaves reason at REASON_UNDETECT_HEARTBEAT_PACKET.
     */
    private void requestExit(int reason) {
        synchronized (requestExitLock) {
            if (!quit.get()) {
                this.reason = reason;
                quit.set(true);
            }
        }
    }

    /***
     * 禁用客户端心跳包检测
     */
    public void disableHeartbeatPacket() {
        // Takes effect only before start(), since run() decides once whether to create the
        // heartbeat thread; without that thread no heartbeats are sent either.
        enableHP = false;
    }

    /***
     * 禁止往服务端发送心跳包
     */
    public void disableSendHeartbeatPacket() {
        // Stops outgoing heartbeats while the 30-second silence check still runs.
        enableSendHP = false;
    }

    public void start() {
        synchronized (runLock) {
            // A start() while a thread already exists does nothing.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();

                // !quit.get() 条件:
                // 线程启动后立刻stop()的情况，可能thread还没执行就到isInit使程序卡死。
                while (!quit.get() && !isInit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Order matters: quit is set so run() stops looping, isInit is awaited so selector and client
     * exist, and closing both wakes a blocked select before the join.
     */
    public void stop() {
        requestExit(REASON_FROM_USER);

        synchronized (runLock) {
            if (thread != null) {
                while (!isInit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                IOUtil.close(selector);
                IOUtil.close(client);

                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                thread = null;
            }
        }

        // These are reset so that the next run starts with fresh connection state, exit reason and
        // quit flag.
        isConnected = false;
        isInit = false;
        reason = REASON_ERROR;
        quit.set(false);
    }

    /**
     * Writes four zero bytes under writeDataLock so a heartbeat never lands inside a data frame;
     * returns 0 when not connected or written, WRITE_USER_DATA_ERROR when writing throws.
     */
    private int sendHP() {
        if(!isConnected){
            Log.w(TAG, "wait...");
            return 0;
        }

        try {
            hpBuffer.clear();

            int length = 0;
            hpBuffer.putInt(Integer.reverseBytes(length));

            hpBuffer.flip();

            int total = hpBuffer.limit();

            synchronized (writeDataLock) {
                int ret;
                while (total > 0) {
                    while (total > 0) {
                        // A non-blocking write may take part or none of the bytes while the socket
                        // buffer is full; the loop retries every 1 ms until all are out.
                        ret = client.write(hpBuffer);

                        if (ret > 0) {
                            total -= ret;
                        } else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return 0;

        } catch (Exception e) {
            Log.e(TAG, "write data error...");
            e.printStackTrace();
            return WRITE_USER_DATA_ERROR;
        }
    }

    @Override
    public int send(byte[] buffer, int offset, int length, String dest) {
        // Returns 0 without writing while not connected.
        if(!isConnected){
            return 0;
        }

        try {
            // writeDataLock keeps the frames of other senders and of the heartbeat thread from
            // mixing in sendBuffer and interleaving on the socket.
            synchronized (writeDataLock) {
                sendBuffer.clear();
                // For length 5 the header bytes are 05 00 00 00, then the five payload bytes;
                // ClientReadOpHandler undoes the same reversal.
                sendBuffer.putInt(Integer.reverseBytes(length));
                // Oversized payloads are refused with 0 so header and payload fit in sendBuffer.
                if(length > BUFFER_SIZE - 4){
                    Log.e(TAG, "发送数据超过最大限制");
                    return 0;
                }
                if(length > 0){
                    sendBuffer.put(buffer, offset, length);
                }

                sendBuffer.flip();

                int total = sendBuffer.limit();

                int ret;
                while (total > 0) {
                    while (total > 0) {
                        ret = client.write(sendBuffer);

                        if (ret > 0) {
                            total -= ret;
                        } else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Success returns the payload length, not counting the 4-byte header.
            return length;

        } catch (Exception e) {
            Log.e(TAG, "write data error...");
            e.printStackTrace();
            return WRITE_USER_DATA_ERROR;
        }
    }

    @Override
    public void send(byte[] buffer, int offset, int length, List<String> dests, List<String> failedList) {
        // A client has one peer, so the destinations are ignored, failedList is never filled and
        // the frame goes to the server.
        send(buffer, offset, length, null);
    }

    @Override
    public void run() {
        boolean hasError = false;

        try {
            selector = Selector.open();

            client = SocketChannel.open();
            client.configureBlocking(false);
            client.socket().setTcpNoDelay(true);
            client.socket().setReceiveBufferSize(65536);
            client.socket().setSendBufferSize(65536);

            // The handler travels with the key, so the select loop dispatches by attachment alone.
            SelectionKey key = client.register(selector, SelectionKey.OP_CONNECT);
            key.attach(new ConnectOpHandler());

            // A stop() that arrived during setup skips the connect.
            if (!quit.get()) {
                client.connect(new InetSocketAddress(InetAddress.getByName(serverIp), serverPort));
            }

        } catch (Exception e) {
            Log.e(TAG, "Init client faild!");
            e.printStackTrace();

            hasError = true;
        }

        // Set even on error so start() and stop(), which poll it, do not wait forever.
        isInit = true;
        Log.i(TAG, "Init client success!");

        if (hasError) {
            if (onSocketStatuListener != null) {
                onSocketStatuListener.onInitError();
            }
            return;
        }

        // A quit requested during setup ends here, with no heartbeat thread and no disconnect
        // report.
        if (quit.get()) {
            return;
        }

        // 创建心跳包检测线程
        Thread hThread = null;
        if (enableHP) {
            hThread = new HeartbeatPacketThread();
            hThread.start();
        }

        while (!quit.get()) {
            try {
                // The 3000 ms timeout makes the loop re-check quit at least every 3 s without
                // events; stop() closing the selector also ends a blocked select.
                if (selector.select(3000) > 0) {
                    Iterator<SelectionKey> itor = selector.selectedKeys().iterator();
                    while (itor.hasNext()) {
                        SelectionKey key = itor.next();
                        // Selected keys must be removed by hand, or the same key would be handled
                        // again after the next select.
                        itor.remove();

                        IHandler handler = (IHandler) key.attachment();
                        handler.execute(selector, key);
                    }
                }

            } catch (Exception e) {
                // Any exception from select or a handler, including the one after stop() closes
                // the selector, ends the loop with REASON_ERROR unless a reason was already set.
                Log.e(TAG, "未处理的异常！");
                e.printStackTrace();
                requestExit(REASON_ERROR);
            }
        }

        // Joined before reporting, so no heartbeat or timeout check runs after the disconnect
        // callback.
        if (hThread != null) {
            try {
                hThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only stop() clears isConnected, so a run that connected reports exactly one disconnect
        // here.
        if (isConnected) {
            Log.i(TAG, String.format("disconnected from %s:%d", serverIp, serverPort));

            if (onSocketStatuListener != null) {
                onSocketStatuListener.onClientDisconnected(serverIp, reason);
            }

        } else {
            Log.w(TAG, "连接超时");
        }

        Log.i(TAG, "Client exit!");
    }

    private class ConnectOpHandler implements IHandler {

        @Override
        public void execute(Selector selector, SelectionKey key) {
            SocketChannel channel = (SocketChannel) key.channel();
            SelectionKey clientKey = null;

            try {
                if (channel.isConnectionPending()) {
                    channel.finishConnect();
                }

                // Re-registering the channel with the same selector returns the existing key with
                // its interest changed to read, and the new attachment replaces ConnectOpHandler.
                clientKey = channel.register(selector, SelectionKey.OP_READ);
                clientKey.attach(new ClientReadOpHandler());

                channel.socket().setSoTimeout(30 * 1000);
                // Starts the 30-second silence window at the moment of connection.
                prevCheckedHPTime = System.currentTimeMillis();

                isConnected = true;

                Log.i(TAG, String.format("connected to %s:%d", serverIp, serverPort));

                if (onSocketStatuListener != null) {
                    onSocketStatuListener.onClientConnected(serverIp);
                }

            } catch (Exception e) {
                Log.e(TAG, "client connect fail!");
                e.printStackTrace();

                if (clientKey != null) {
                    clientKey.cancel();
                }

                // With isConnected false the heartbeat thread neither sends nor times out; the
                // loop keeps running until stop().
                isConnected = false;

                if (onSocketStatuListener != null) {
                    onSocketStatuListener.onClientConnectFail(serverIp);
                }
            }
        }
    }

    /**
     * Reads frames in two states, header then payload, keeping partial progress between calls
     * because a non-blocking read may return any slice of the stream.
     */
    private class ClientReadOpHandler implements IHandler {

        private boolean isReadData;
        private int dataLength;
        private int readedDataLength;
        private ByteBuffer buffer;

        public ClientReadOpHandler() {
            isReadData = false;
            dataLength = 0;
            readedDataLength = 0;

            buffer = ByteBuffer.allocate(BUFFER_SIZE);
            buffer.clear();
            // Limit 4 so a header read never takes payload bytes.
            buffer.limit(4);
        }

        @Override
        public void execute(Selector selector, SelectionKey key) {
            int ret;
            SocketChannel client = (SocketChannel) key.channel();

            if(isReadData){
                try {
                    ret = client.read(buffer);

                    if(ret > 0){
                        // The limit equals dataLength, so the running total reaches dataLength
                        // exactly when the payload is complete.
                        readedDataLength += ret;
                        // Any received byte proves the peer alive and restarts the silence window.
                        prevCheckedHPTime = System.currentTimeMillis();

                        //读到了一条消息(即数据)
                        if(readedDataLength == dataLength){
                            //数据解析
                            buffer.flip();
                            InetSocketAddress isa = (InetSocketAddress)
                                    client.socket().getRemoteSocketAddress();
                            String remoteIp = isa.getAddress().getHostAddress();

                            // The receiver runs on this select thread with the backing array,
                            // which is reused for the next frame, so it must copy any bytes it
                            // keeps.
                            IReceiver receiver = getReceiver();
                            if(receiver != null){
                                //回调处理接收到的数据
                                receiver.onReceive(remoteIp, buffer.array(),
                                        buffer.arrayOffset(), dataLength);
                            }

                            //为读下一条(即数据下一个数据头)做准备
                            buffer.clear();
                            buffer.limit(4);

                            dataLength = 0;
                            readedDataLength = 0;
                            isReadData = false;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "read data error...");
                    e.printStackTrace();
                    ret = READ_USER_DATA_ERROR;
                }

            }else{
                try {
                    ret = client.read(buffer);

                    if(ret > 0){
                        prevCheckedHPTime = System.currentTimeMillis();
                    }

                    // The header may arrive over several reads and is parsed once all four bytes
                    // are in: 00 01 00 00 gives dataLength 256 after reversal.
                    if(buffer.position() == 4) {
                        buffer.flip();
                        dataLength = Integer.reverseBytes(buffer.getInt());
                        // A length over BUFFER_SIZE ends the session through the error path below;
                        // a length of 0 is a heartbeat, after which the next header is awaited.
                        if(dataLength > BUFFER_SIZE){
                            Log.e(TAG, "接收数据超过最大限制: " + dataLength);
                            dataLength = 0;
                            ret = READ_USER_DATA_ERROR;
                        }
                        else if(dataLength > 0){
                            readedDataLength = 0;

                            if(buffer.capacity() < dataLength){
                                buffer = ByteBuffer.allocate(dataLength);
                            }

                            buffer.clear();
                            buffer.limit(dataLength);

                            isReadData = true;
                        }
                        else{
                            //收到心跳包
                            buffer.clear();
                            buffer.limit(4);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "read the first four bytes error...");
                    e.printStackTrace();
                    ret = READ_USER_DATA_ERROR;
                }
            }

            // read returns -1 when the server closes its side; that, an oversized length or an
            // exception cancels the key and exits with REASON_ERROR, while 0 is only logged.
            if(ret == 0){
                Log.w(TAG, String.format("read %d bytes", ret));
            }else if (ret < 0) {
                key.cancel();
                requestExit(REASON_ERROR);
            }
        }
    }

    /**
     * Every 500 ms while connected, sends a heartbeat if enabled and ends the session after more
     * than 30 s without received bytes; it stops once quit is set.
     */
    private class HeartbeatPacketThread extends Thread {

        @Override
        public void run() {
            int ret;
            while (!quit.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isConnected) {
                    if (enableSendHP) {
                        ret = sendHP();
                        if (ret < 0) {
                            requestExit(REASON_ERROR);
                            Log.e(TAG, String.format("write %d bytes", ret));
                        }
                    }

                    // With the last read at 10000 ms, a check at 40400 ms sees 30400 > 30000 and
                    // exits with REASON_UNDETECT_HEARTBEAT_PACKET.
                    if (System.currentTimeMillis() - prevCheckedHPTime > 30 * 1000) {
                        Log.e(TAG, "没检测到心跳包");
                        requestExit(REASON_UNDETECT_HEARTBEAT_PACKET);
                    }
                }
            }
        }
    }
}
