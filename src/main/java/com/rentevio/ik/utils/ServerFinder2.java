/*
 * Finds servers on the local network over UDP: scanAll opens one datagram socket, starts a
 * ServerNotification thread that reads replies on that socket, then sends a "hello" datagram to
 * Config.QUERY_DEVICE_PORT. It sends one packet to the broadcast address of the interface whose
 * IPv4 address equals localIp, or one packet to each usable IP when no such address is found.
 * After sending, it waits up to five seconds and then closes the socket, which also ends the
 * receiver thread. Each valid MsgServerInfo reply marked useable becomes a ServerInfo handed to
 * the listener.
 */
package com.rentevio.ik.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.rentevio.common.utils.IOUtil;
import com.rentevio.ik.Config;
import com.rentevio.ik.msg.MsgServerInfo;
import com.zenlatec.net.msg.Msg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;

public class ServerFinder2 extends ServerFinder {

    public ServerFinder2(int serverPort) {
        super(serverPort);
    }

    /**
     * Runs one discovery round and blocks its caller for up to about five seconds; any exception,
     * including a failed address lookup or send, is only printed, and the socket is still closed
     * in finally.
     */
    @Override
    protected void scanAll(@NonNull List<String> useableIps, @NonNull String localIp, int serverPort, OnFindServerListener listener) {
        DatagramSocket socket = null;
        try {
            // Left unbound so the system picks a free local port; servers answer to that port, so
            // the receiver thread has to read from this same socket rather than open its own.
            socket = new DatagramSocket();
            socket.setSendBufferSize(65536);
            socket.setReceiveBufferSize(65536);
            ServerNotification serverNotification = new ServerNotification(socket, serverPort, listener);
            // The receiver starts before anything is sent so that a quick reply cannot arrive
            // while nobody is reading the socket.
            serverNotification.start();
            final byte[] buf = "hello".getBytes();
            //发送
            String addr = getBroadcastAddress(localIp);
            // A null broadcast address means no interface matched localIp, so each usable IP gets
            // its own unicast probe instead.
            if (addr != null) {
                Log.d("广播地址", addr);
                DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(addr), Config.QUERY_DEVICE_PORT);
                socket.send(packet);
            } else {
                for (String ip : useableIps) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), Config.QUERY_DEVICE_PORT);
                    socket.send(packet);
                }
            }
            //等待5秒
            for (long delay, timeout = System.currentTimeMillis() + 5 * 1000; (delay = timeout - System.currentTimeMillis()) > 0 && isRuning(); ) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the socket makes the blocked receive() in ServerNotification throw
            // IOException, which is the only way its loop exits.
            IOUtil.close(socket);
        }
    }

    /**
     * 在查询所用的socket上接收服务端的回复
     */
    private static class ServerNotification extends Thread {
        private DatagramSocket socket;
        private OnFindServerListener listener;
        private int serverPort;

        ServerNotification(DatagramSocket socket, int serverPort, OnFindServerListener listener) {
            this.socket = socket;
            this.listener = listener;
            this.serverPort = serverPort;
        }

        /**
         * Reads datagrams until the socket is closed; the listener is called on this thread, not
         * on the thread that called scanAll.
         */
        @Override
        public void run() {
            // Room for a 4-byte length prefix plus up to 16 * 1024 = 16384 bytes of message.
            final byte[] data = new byte[16 * 1024 + 4];
            final DatagramPacket packet = new DatagramPacket(data, data.length);
            final ByteBuffer buffer = ByteBuffer.allocate(4);
            // The length prefix is read in the device's native byte order, so sender and receiver
            // have to agree on that order.
            buffer.order(ByteOrder.nativeOrder());
            for (; ; ) {
                // Resets the packet's buffer and length before each receive, since a received
                // packet shrinks its length to the size of the last datagram.
                packet.setData(data, 0, data.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                // Packets of 4 bytes or fewer carry no message after the prefix and are dropped
                // without logging.
                if (packet.getLength() > 4) {
                    buffer.clear();
                    buffer.put(packet.getData(), 0, 4);
                    buffer.rewind();
                    int messageLength = buffer.getInt();
                    // Only a prefix from 1 to 16384 (data.length - 4) is accepted; for example 0
                    // or 20000 is logged as an error and the packet skipped, while the message
                    // itself is parsed from the bytes actually received after the prefix.
                    if (messageLength > 0 && messageLength <= data.length - 4) {
                        final Msg msg = Msg.fromBytes(packet.getData(), 4, packet.getLength() - 4);
                        // Replies of another type are skipped.
                        if (listener != null && msg instanceof MsgServerInfo) {
                            final MsgServerInfo serverInfo = (MsgServerInfo) msg;
                            if (serverInfo.useable) {
                                // The server address is the packet's sender, and the port is the
                                // one given to the finder, not the port the reply came from.
                                ServerFinder.ServerInfo server = new ServerFinder.ServerInfo(packet.getAddress().getHostAddress(), serverPort);
                                server.setName(serverInfo.name);
                                server.setPlatform(serverInfo.platform);
                                listener.onFindServer(server);
                            }
                        }
                    } else {
                        Log.e(getClass().getSimpleName(), "消息长度异常，" + messageLength);
                    }
                }
            }
        }
    }


    /**
     * 动态获取广播地址
     */
    private String getBroadcastAddress(String localIp) {
        try {
            Enumeration en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                List<InterfaceAddress> ias = ((NetworkInterface) en_netInterface.nextElement()).getInterfaceAddresses();
                for (InterfaceAddress ia : ias) {
                    InetAddress inetAddress = ia.getAddress();
                    // Matches only an address that is not loopback, has no ':' (so not IPv6), and
                    // equals localIp exactly; a null localIp matches nothing.
                    if (inetAddress != null //
                            && !inetAddress.isLoopbackAddress()//
                            && !inetAddress.getHostAddress().contains(":")//
                            && (localIp != null && localIp.equals(inetAddress.getHostAddress()))) {
                        return ia.getBroadcast().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
