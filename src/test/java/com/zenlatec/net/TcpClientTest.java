package com.zenlatec.net;

import android.content.Intent;

import com.rentevio.control.msg.Msg2;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgLiveData;
import com.zenlatec.net.msg.Msg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TcpClient against a loopback server (127.0.0.1): frames, Msg encoding, heartbeat and the
 * silence timeout, and NetworkService.NetworkBinder on top as RemoteControlService uses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TcpClientTest {

    private ServerSocket server;
    private TcpClient client;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws IOException {
        if (client != null) {
            client.stop();
        }
        server.close();
    }

    private TcpClient newClient(int port) {
        TcpClient c = new TcpClient("127.0.0.1", port);
        c.disableSendHeartbeatPacket();
        c.setOnSocketStatuListener(new OnSocketStatuListener() {
            public void onInitError() { events.add("initError"); }
            public void onClientConnected(String ip) { events.add("connected " + ip); }
            public void onClientDisconnected(String ip, int reason) { events.add("disconnected " + reason); }
            public void onClientConnectFail(String ip) { events.add("connectFail " + ip); }
        });
        return c;
    }

    private Socket connect() throws Exception {
        client = newClient(server.getLocalPort());
        client.start();
        Socket s = server.accept();
        assertEquals("connected 127.0.0.1", events.poll(3, TimeUnit.SECONDS));
        return s;
    }

    private static byte[] frame(byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        return b.putInt(payload.length).put(payload).array();
    }

    private static void setLastInbound(TcpClient c, long millisAgo) throws Exception {
        Field f = TcpClient.class.getDeclaredField("prevCheckedHPTime");
        f.setAccessible(true);
        f.setLong(c, System.currentTimeMillis() - millisAgo);
    }

    @Test
    public void framesAndMessagesThroughNetworkBinder() throws Exception {
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class).create();
        NetworkService.NetworkBinder binder = (NetworkService.NetworkBinder) service.get().onBind(new Intent());
        final BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
        binder.registerOnReceiveMessageListener(new NetworkService.OnReceiveMessageListener() {
            public boolean onHandleMessage(INetworkUtils net, String srcIp, Msg msg) {
                received.add(msg);
                return true;
            }
        });
        try (Socket s = connect()) {
            binder.attachMessenger(client);

            // app -> server: u32 LE length + Msg bytes
            MsgClientInfo info = new MsgClientInfo();
            info.mac = "AA:BB";
            info.versionCode = 7;
            binder.sendMsgAsync(null, info);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(body);
            MsgClientInfo got = (MsgClientInfo) Msg.fromBytes(body, 0, body.length);
            assertEquals("AA:BB", got.mac);
            assertEquals(7, got.versionCode);

            // server -> app: a heartbeat (not passed up), then a message with a payload whose
            // frame arrives in two parts
            MsgLiveData live = new MsgLiveData(new byte[]{0, 0, 0, 1, 0x65}, true);
            byte[] f = frame(live.toBytes());
            OutputStream out = s.getOutputStream();
            out.write(new byte[4]);
            out.write(f, 0, 6);
            out.flush();
            Thread.sleep(200);
            out.write(f, 6, f.length - 6);
            out.flush();
            MsgLiveData back = (MsgLiveData) received.poll(3, TimeUnit.SECONDS);
            assertTrue(back.keyFrame);
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, back.data);
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));

            // a frame over 1 MiB drops the connection with REASON_ERROR
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1024 * 1024 + 1).array());
            out.flush();
            assertEquals("disconnected " + TcpClient.REASON_ERROR, events.poll(5, TimeUnit.SECONDS));
        } finally {
            binder.detachMessenger();
            service.destroy();
        }
    }

    /**
     * The silence limit is a 30 s constant in TcpClient. Instead of waiting, the time of the
     * last inbound byte is moved back through reflection (no code change).
     */
    @Test
    public void heartbeatKeepsLinkAndSilenceDisconnects() throws Exception {
        try (Socket s = connect()) {
            client.setReceiver(new IReceiver() {
                public void onReceive(String srcIp, byte[] data, int offset, int length) {
                    events.add("data");
                }
            });
            // a 0-length frame 29.5 s into the silence restarts the 30 s window and is not
            // passed up; the second one wakes the selector, so a pending exit would show
            setLastInbound(client, 29500);
            s.getOutputStream().write(new byte[4]);
            s.getOutputStream().flush();
            Thread.sleep(1500);
            s.getOutputStream().write(new byte[4]);
            s.getOutputStream().flush();
            assertNull(events.poll(1, TimeUnit.SECONDS));

            setLastInbound(client, 31000);
            assertEquals("disconnected " + TcpClient.REASON_UNDETECT_HEARTBEAT_PACKET,
                    events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusedConnectionAndUserStop() throws Exception {
        int port = server.getLocalPort();
        server.close();
        client = newClient(port);
        client.start();
        assertEquals("connectFail 127.0.0.1", events.poll(3, TimeUnit.SECONDS));
        client.stop();
        assertNull(events.poll());

        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try (Socket s = connect()) {
            client.stop();
            assertEquals("disconnected " + TcpClient.REASON_FROM_USER, events.poll());
        }

        // the same client connects again
        client.start();
        assertEquals("connected 127.0.0.1", events.poll(3, TimeUnit.SECONDS));
        server.accept().close();
    }

    @Test
    public void framesSentFromTwoThreadsArriveWhole() throws Exception {
        try (Socket s = connect()) {
            Thread[] senders = new Thread[2];
            for (int t = 0; t < 2; t++) {
                final byte[] payload = new byte[100000 + t * 1000];
                Arrays.fill(payload, (byte) (t + 1));
                senders[t] = new Thread(() -> {
                    for (int i = 0; i < 10; i++) client.send(payload, 0, payload.length, null);
                });
                senders[t].start();
            }
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            for (int i = 0; i < 20; i++) {
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(body);
                byte[] whole = new byte[100000 + (body[0] - 1) * 1000];
                Arrays.fill(whole, body[0]);
                assertArrayEquals(whole, body);
            }
            for (Thread t : senders) t.join();
        }
    }

    @Test
    public void headerWithoutClassNameDecodesAsMsg2() throws Exception {
        byte[] header = "{\"action\":\"ping\"}".getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(4 + header.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(header.length).put(header).put(new byte[]{9, 8});
        Msg2 msg = (Msg2) Msg.fromBytes(b.array(), 0, b.capacity());
        assertEquals("ping", msg.header.getString("action"));
        assertArrayEquals(new byte[]{9, 8}, msg.data);
        assertEquals(2, msg.dataLength);

        Msg2 bare = (Msg2) Msg.fromBytes(b.array(), 0, 4 + header.length);
        assertNull(bare.data);
    }
}
