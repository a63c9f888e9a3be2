package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in support, not the app's code: the app's wire format written out by hand so that the stand-ins check it.
 * Frame = u32 LE length + payload (length 0 = heartbeat). Payload = u32 LE header length + UTF-8 JSON header
 * {"className": app class name, "msgJson": the message's fields as a JSON string} + binary data.
 */
public final class Wire {
    public static final String IK = "com.rentevio.ik.msg.", SC = "com.rentevio.smartclass.msg.";
    static final Gson GSON = new Gson();
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** The classroom PC's address: on loopback, but not the tablet's own 127.0.0.1, which discovery skips. */
    public static final InetAddress PC = address(System.getProperty("standin.pc", "127.0.0.2"));

    private Wire() {
    }

    static InetAddress address(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A received message: short class name, its fields, its binary data. */
    public static final class M {
        public final String cls, name;
        public final JsonObject f;
        public final byte[] data;

        M(String cls, JsonObject f, byte[] data) {
            this.cls = cls;
            this.name = cls.substring(cls.lastIndexOf('.') + 1);
            this.f = f;
            this.data = data;
        }

        int i(String k) { return f.has(k) && !f.get(k).isJsonNull() ? f.get(k).getAsInt() : 0; }
        long l(String k) { return f.has(k) && !f.get(k).isJsonNull() ? f.get(k).getAsLong() : 0; }
        boolean b(String k) { return f.has(k) && !f.get(k).isJsonNull() && f.get(k).getAsBoolean(); }
        String s(String k) { return f.has(k) && !f.get(k).isJsonNull() ? f.get(k).getAsString() : null; }

        @Override
        public String toString() { return name + f + (data != null ? " +" + data.length + " B" : ""); }
    }

    /** Fields from key/value pairs; values: numbers, booleans, strings, arrays, lists, JSON elements; nulls left out. */
    static JsonObject j(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    static byte[] encode(String cls, JsonObject f, byte[] data) {
        JsonObject fields = f.deepCopy();
        fields.addProperty("dataLength", data != null ? data.length : 0);
        JsonObject head = new JsonObject();
        head.addProperty("className", cls);
        head.addProperty("msgJson", GSON.toJson(fields));
        byte[] h = GSON.toJson(head).getBytes(StandardCharsets.UTF_8);
        int n = data != null ? data.length : 0;
        ByteBuffer b = ByteBuffer.allocate(4 + h.length + n).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(h.length).put(h);
        if (n > 0) b.put(data);
        return b.array();
    }

    static M decode(byte[] p, int off, int len) {
        ByteBuffer b = ByteBuffer.wrap(p, off, len).order(ByteOrder.LITTLE_ENDIAN);
        int h = b.getInt();
        if (h <= 0 || h > len - 4) throw new IllegalArgumentException("bad header length " + h);
        JsonObject head = JsonParser.parseString(new String(p, off + 4, h, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!head.has("className")) throw new IllegalArgumentException("no className: " + head);
        JsonElement m = JsonParser.parseString(head.get("msgJson").getAsString());
        int rest = len - 4 - h;
        byte[] data = null;
        if (rest > 0) {
            data = new byte[rest];
            System.arraycopy(p, off + 4 + h, data, 0, rest);
        }
        return new M(head.get("className").getAsString(), m.getAsJsonObject(), data);
    }

    static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static void log(String who, String s) {
        System.out.println("[" + who + "] " + s);
    }

    /** One TCP link: frames in and out. */
    public static final class Conn {
        final Socket s;
        final DataInputStream in;
        final OutputStream out;
        public final String peer;

        Conn(Socket s) throws IOException {
            this.s = s;
            s.setTcpNoDelay(true);
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            peer = s.getRemoteSocketAddress().toString();
        }

        public synchronized void send(String cls, JsonObject f, byte[] data) {
            byte[] p = encode(cls, f, data);
            try {
                out.write(le(p.length));
                out.write(p);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public synchronized void heartbeat() {
            try {
                out.write(le(0));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** Next message; heartbeats are skipped. Throws at the end of the stream. */
        M read() throws IOException {
            while (true) {
                byte[] l = new byte[4];
                in.readFully(l);
                int n = ByteBuffer.wrap(l).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (n == 0) continue;
                if (n < 0 || n > 1048576) throw new IOException("bad frame length " + n);
                byte[] p = new byte[n];
                in.readFully(p);
                return decode(p, 0, n);
            }
        }

        public void close() {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** TCP server on the PC's address: a reader thread per link, messages handed to onMsg. */
    public static final class Server {
        final String who;
        final Consumer<Conn> onConnect;
        final BiConsumer<Conn, M> onMsg;
        final List<Conn> conns = new CopyOnWriteArrayList<>();
        ServerSocket ss;

        Server(String who, Consumer<Conn> onConnect, BiConsumer<Conn, M> onMsg) {
            this.who = who;
            this.onConnect = onConnect;
            this.onMsg = onMsg;
        }

        int start(int port) throws IOException {
            ss = new ServerSocket(port, 50, PC);
            thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        Conn c = new Conn(ss.accept());
                        conns.add(c);
                        log(who, "connected " + c.peer);
                        thread(() -> serve(c));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            return ss.getLocalPort();
        }

        private void serve(Conn c) {
            try {
                onConnect.accept(c);
                while (true) {
                    M m = c.read();
                    if (!m.name.matches("MsgLiveData|MsgVoiceData|MsgAudioPlayData|MsgMotionEvent.*|MsgMediaPlayer")) log(who, "<- " + m);
                    try {
                        onMsg.accept(c, m);
                    } catch (RuntimeException e) {
                        log(who, "error on " + m.name + ": " + e);
                    }
                }
            } catch (IOException | RuntimeException e) {
                log(who, "closed " + c.peer + " (" + e.getMessage() + ")");
            } finally {
                conns.remove(c);
                c.close();
            }
        }

        void all(String cls, JsonObject f, byte[] data) {
            for (Conn c : conns) c.send(cls, f, data);
        }

        void stop() throws IOException {
            if (ss != null) ss.close();
            for (Conn c : conns) c.close();
        }
    }

    /** Daemon threads, so that a test run ends even without stop(). */
    static ScheduledExecutorService timer() {
        return Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * A video frame shaped as Annex-B H.264 NAL units; no encoder behind it. A key frame carries SPS, PPS and an IDR
     * slice, the others a non-IDR slice. The body is made from the frame number and the picture's state.
     */
    static byte[] frame(int n, boolean key, int width, int height, int state) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (key) {
            nal(o, 0x67, new byte[]{66, 0, 31, (byte) (width >> 4), (byte) (height >> 4)});
            nal(o, 0x68, new byte[]{(byte) 0xce, 0x3c, (byte) 0x80});
        }
        byte[] body = new byte[key ? 4096 : 1024];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (0x80 | ((n * 31 + i * 7 + state) & 0x7f));
        nal(o, key ? 0x65 : 0x41, body);
        return o.toByteArray();
    }

    private static void nal(ByteArrayOutputStream o, int type, byte[] body) {
        o.write(0);
        o.write(0);
        o.write(0);
        o.write(1);
        o.write(type);
        o.write(body, 0, body.length);
    }

    /** Answers an HTTP GET/HEAD with a file of dir, with its Content-Length. */
    static void serveFile(HttpExchange x, File dir, String path) throws IOException {
        File f = new File(dir, path).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getCanonicalPath()) || !f.isFile()) {
            reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(f.toPath());
        reply(x, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        if (head) x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        x.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) x.getResponseBody().write(body);
        x.close();
    }
}
