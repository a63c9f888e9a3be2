package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static standin.Wire.IK;
import static standin.Wire.j;

/**
 * Stand-in for the classroom PC program (the big screen the tablet remote-controls), which can't be had here.
 * UDP discovery, the TCP control link with its tools, media, PPT, screenshots and desktop live, and the PC's FTP and
 * HTTP servers over a folder, all on the PC's address (Wire.PC, 127.0.0.2). Its answers come from its own state, changed by what it receives.
 */
public class PcProgram {
    static final String W = "pc";
    public final String name;
    public final File dir;
    public int udpPort, tcpPort, ftpPort, httpPort;
    public int screenWidth = 1920, screenHeight = 1080;
    /** Counts of the messages received, by simple class name (all of them, e.g. MsgLiveOpen/Data/Close, MsgAudioPlay*). */
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();
    /** Tool states: brush, brushMode, brushColor, brushSize, spot, glass, board, screen (1 = black screen), camera, customApp, volume. */
    public final Map<String, Integer> tools = new ConcurrentHashMap<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile String lastText, lastEditText, lastOpenedUrl, lastKeys = "";
    public final StringBuilder typed = new StringBuilder();
    public volatile float mouseX, mouseY;
    public volatile int clicks, strokes, strokePoints, erasedPoints, liveFrames, liveKeyFrames, voiceBytes, audioBytes;
    public volatile long streamedBytes;
    /** Media player: id, duration/position in ms (in µs on the wire), state as MsgMediaPlayState (0 stopped, 1 playing, 2 paused). */
    public volatile String mediaId;
    public volatile long mediaDuration, mediaPosition;
    public volatile int mediaState, recordState;
    public volatile long recordMs;
    public volatile String pptName;
    public volatile int pptSlides, pptSlide;
    public volatile boolean pptShow;
    public volatile long liveSession;

    private final Wire.Server tcp = new Wire.Server(W, this::onConnect, this::onMsg);
    private final ScheduledExecutorService timer = Wire.timer();
    private DatagramSocket udp;
    private FtpServer ftp;
    private HttpServer http;
    private ScheduledFuture<?> liveTask;
    private FileOutputStream streamOut;
    private long streamSize;
    private boolean audioPaused;
    private long audioPosition = -1, audioDuration;
    private int strokeOpen;

    public PcProgram(String name, File dir) {
        this.name = name;
        this.dir = dir;
        dir.mkdirs();
        System.setProperty("java.awt.headless", "true");
        for (String t : new String[]{"brush", "brushMode", "brushColor", "brushSize", "spot", "glass", "board", "screen",
                "camera", "customApp", "volume"}) tools.put(t, 0);
    }

    public void start(int udpPort, int tcpPort, int ftpPort, int httpPort) throws Exception {
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
        this.ftpPort = ftpPort;
        this.httpPort = httpPort;
        udp = new DatagramSocket(udpPort, Wire.PC);
        this.udpPort = udp.getLocalPort(); // port 0: any free port
        Wire.thread(this::discovery);
        this.tcpPort = tcp.start(tcpPort);
        http = HttpServer.create(new InetSocketAddress(Wire.PC, httpPort), 0);
        http.createContext("/", x -> Wire.serveFile(x, dir, x.getRequestURI().getPath()));
        http.start();
        this.httpPort = http.getAddress().getPort();
        startFtp();
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        Wire.log(W, "'" + name + "' UDP " + this.udpPort + ", TCP " + this.tcpPort + ", FTP " + this.ftpPort + ", HTTP " + this.httpPort + ", folder " + dir);
    }

    public void stop() throws Exception {
        timer.shutdownNow();
        if (udp != null) udp.close();
        tcp.stop();
        if (http != null) http.stop(0);
        if (ftp != null) ftp.stop();
    }

    /** FTP over the folder, anonymous with write access (Apache FtpServer). */
    private void startFtp() throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(Wire.PC.getHostAddress());
        lf.setPort(ftpPort);
        sf.addListener("default", lf.createListener());
        ConnectionConfigFactory cf = new ConnectionConfigFactory();
        cf.setAnonymousLoginEnabled(true);
        sf.setConnectionConfig(cf.createConnectionConfig());
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName("anonymous");
        u.setHomeDirectory(dir.getAbsolutePath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        um.save(u);
        sf.setUserManager(um);
        ftp = sf.createServer();
        ftp.start();
        ftpPort = sf.getListener("default").getPort();
    }

    /** The MsgServerInfo fields this PC announces. */
    JsonObject serverInfo() {
        return j("serverId", (long) tcpPort, "name", name, "platform", "pc", "versionName", "5.2", "versionCode", 52,
                    "ftpUrl", "ftp://#host#:" + ftpPort + "/", "httpUrl", "http://#host#:" + httpPort + "/",
                    "screenWidth", screenWidth, "screenHeight", screenHeight, "useable", true, "maxClients", 4, "version5x", true);
    }

    private void discovery() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
                Wire.log(W, "UDP '" + q + "' from " + p.getSocketAddress());
                if (!"hello".equals(q)) continue;
                byte[] m = Wire.encode(IK + "MsgServerInfo", serverInfo(), null);
                byte[] r = ByteBuffer.allocate(4 + m.length).put(Wire.le(m.length)).put(m).array();
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void onConnect(Wire.Conn c) {
        c.send(IK + "MsgServerInfo", serverInfo(), null);
    }

    private void send(Wire.Conn c, String cls, Object... kv) {
        c.send(IK + cls, j(kv), null);
    }

    private void all(String cls, Object... kv) {
        tcp.all(IK + cls, j(kv), null);
    }

    private void note(String s) {
        log.add(s);
        Wire.log(W, s);
    }

    public int count(String simpleName) {
        return counts.getOrDefault(simpleName, 0);
    }

    private void onMsg(Wire.Conn c, Wire.M m) {
        counts.merge(m.name, 1, Integer::sum);
        int a = m.i("action");
        switch (m.name) {
            case "MsgClientInfo": // a recording in progress is restored
                if (recordState == 1 || recordState == 2)
                    send(c, "MsgMediaRecordState", "state", 4, "position", recordMs, "paused", recordState == 2);
                break;
            case "MsgMouseEvent":
                if (m.b("absolute")) {
                    mouseX = m.f.get("dx").getAsFloat();
                    mouseY = m.f.get("dy").getAsFloat();
                } else {
                    mouseX = clamp(mouseX + m.f.get("dx").getAsFloat(), screenWidth);
                    mouseY = clamp(mouseY + m.f.get("dy").getAsFloat(), screenHeight);
                }
                if (a == 1 || a == 3) clicks++;
                if (a == 2) clicks += 2;
                if (a == 5 && pptShow) slide(pptSlide + (m.f.get("dy").getAsFloat() > 0 ? 1 : -1));
                break;
            case "MsgMotionEvent":
                mouseX = m.f.get("x").getAsFloat();
                mouseY = m.f.get("y").getAsFloat();
                if (tools.get("brush") == 1) {
                    if (a == 0) strokeOpen = 1;
                    else if (a == 2 && strokeOpen > 0) strokeOpen++;
                    else if (a == 1 && strokeOpen > 0) {
                        strokes++;
                        strokePoints += strokeOpen + 1;
                        strokeOpen = 0;
                    }
                }
                break;
            case "MsgKeyEvent":
            case "MsgKeyEventEx":
                key(m.i("keyCode"), m);
                break;
            case "MsgInputText":
                lastText = any(m, "string").getAsString();
                typed.append(lastText);
                break;
            case "MsgBrush":
                brush(c, a, m);
                break;
            case "MsgSpot": // action 3: another spot shape, same state
            case "MsgGlass":
            case "MsgDrawingBoard":
            case "MsgScreen":
                String t = m.name.equals("MsgSpot") ? "spot" : m.name.equals("MsgGlass") ? "glass" : m.name.equals("MsgScreen") ? "screen" : "board";
                if (a != 3) tools.put(t, a == 1 ? 1 : 0);
                send(c, m.name + "State", "state", tools.get(t));
                break;
            case "MsgPCCamera":
                tools.put("camera", 1 - tools.get("camera"));
                note("PC camera " + (tools.get("camera") == 1 ? "shown" : "hidden"));
                break;
            case "MsgShowCustomApp":
                setCustomApp(tools.get("customApp") == 0);
                break;
            case "MsgVolume":
                tools.put("volume", m.i("volume"));
                break;
            case "MsgEditText":
                lastEditText = m.s("content");
                break;
            case "MsgMediaRecord":
                record(c, a);
                break;
            case "MsgVoiceData":
                voiceBytes += m.data != null ? m.data.length : 0;
                break;
            case "MsgOpenURL":
                openUrl(m.s("id"), m.s("url"), m.i("resType"));
                break;
            case "MsgMediaPlay":
                mediaControl(a, m.l("position") / 1000);
                break;
            case "MsgMediaPlayer":
                stream(c, a, m);
                break;
            case "MsgPPT":
                if (pptName == null) break;
                pptShow = true;
                slide(a == 1 ? m.i("slideIndex") : pptSlide);
                break;
            case "MsgRequestScreenshot":
                c.send(IK + "MsgResponseScreenshot", j("requestCode", m.i("requestCode"), "url", "http://#host#:" + httpPort + "/" + saveShot()),
                        jpeg(m.i("thumbnailWidth")));
                break;
            case "MsgScreenshot": // the PC saves a screenshot itself
                note("screenshot saved: " + saveShot());
                break;
            case "MsgLive":
                live(c, a, m.l("sessionId"));
                break;
            case "MsgLiveData":
                liveFrames++;
                if (m.b("keyFrame")) liveKeyFrames++;
                if (m.data == null || m.data.length < 4 || m.data[0] != 0 || m.data[1] != 0)
                    note("tablet live frame without an Annex-B start code");
                break;
            case "MsgAudioPlayStart":
                if (m.s("url") != null) {
                    audioDuration = durationOf(m.s("url"));
                    audioPosition = 0;
                    audioPaused = false;
                }
                break;
            case "MsgAudioPlayPause":
                audioPaused = any(m, "boolean").getAsBoolean();
                break;
            case "MsgAudioPlaySeek":
                audioPosition = any(m, "number").getAsLong();
                break;
            case "MsgAudioPlayData":
                audioBytes += m.data != null ? m.data.length : 0;
                break;
            case "MsgAudioPlayStop":
                audioPosition = -1;
                break;
            default: // taken (logged by the server)
        }
    }

    /** The one field of a message whose field name the app's class decides (MsgInputText, MsgAudioPlayPause/Seek). */
    private static JsonElement any(Wire.M m, String type) {
        for (Map.Entry<String, JsonElement> e : m.f.entrySet()) {
            JsonElement v = e.getValue();
            if (!e.getKey().equals("dataLength") && v.isJsonPrimitive() && (type.equals("string") ? v.getAsJsonPrimitive().isString()
                    : type.equals("number") ? v.getAsJsonPrimitive().isNumber() : v.getAsJsonPrimitive().isBoolean())) return v;
        }
        throw new IllegalArgumentException("no " + type + " field in " + m);
    }

    private static float clamp(float v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    private void key(int code, Wire.M m) {
        lastKeys = (lastKeys + " " + code).trim();
        boolean ex = "MsgKeyEventEx".equals(m.name); // Ex: PC key codes, else Android key codes
        if (code == (ex ? 116 : 135)) { // F5: slide show of the open document
            if (pptName == null) openPPT(lastOpenedUrl != null ? new File(lastOpenedUrl).getName() : "Presentation", 5);
            pptShow = true;
            slide(0);
        } else if ((code == (ex ? 33 : 92) || code == (ex ? 34 : 93)) && pptShow) {
            slide(pptSlide + (code == (ex ? 34 : 93) ? 1 : -1));
        } else if (code == (ex ? 8 : 67) && typed.length() > 0) {
            typed.setLength(typed.length() - 1);
        } else if (code == (ex ? 13 : 66)) {
            typed.append('\n');
        }
    }

    private void brush(Wire.Conn c, int a, Wire.M m) {
        switch (a) {
            case 0:
                tools.put("brush", 0);
                break;
            case 1:
                tools.put("brush", 1);
                tools.put("brushMode", m.i("mode"));
                break;
            case 2:
                strokes = 0;
                strokePoints = 0;
                break;
            case 3:
                tools.put("brushColor", m.i("color"));
                return;
            case 4:
                erasedPoints += m.f.has("pointList") ? m.f.getAsJsonArray("pointList").size() / 2 : 0;
                return;
            case 5:
                tools.put("brushSize", m.i("size"));
                return;
        }
        send(c, "MsgBrushState", "state", tools.get("brush"), "mode", tools.get("brushMode"));
    }

    private void record(Wire.Conn c, int a) {
        int s;
        if (a == 1 && recordState == 0) s = 1;
        else if (a == 0 && recordState != 0) s = 0;
        else if (a == 2 && recordState == 1) s = 2;
        else if (a == 3 && recordState == 2) s = 3;
        else if (a == 4 && recordState == 0 && recordMs > 0) {
            mediaStart("record", recordMs);
            return;
        } else s = -1;
        if (s == 1) recordMs = 0;
        if (s >= 0) recordState = s == 3 ? 1 : s;
        send(c, "MsgMediaRecordState", "state", s, "position", recordMs, "paused", recordState == 2);
    }

    /** Plays a media URL (or logs an image or a document; a .ppt/.pptx document opens as a presentation). */
    private void openUrl(String id, String url, int resType) {
        lastOpenedUrl = url;
        if (resType != 2) {
            note((resType == 1 ? "image " : "document ") + url);
            if (resType == 0 && url != null && url.matches("(?i).*\\.pptx?$")) openPPT(new File(url).getName(), 5);
            return;
        }
        mediaStart(id, durationOf(url));
    }

    /** Duration at 1 Mbit/s of a file the PC can reach: a loopback URL's Content-Length, else unknown (0). */
    private long durationOf(String url) {
        long size = 0;
        try {
            URL u = new URL(url);
            if (u.getProtocol().startsWith("http") && u.getHost().matches("127\\.0\\.0\\.1|localhost")) {
                HttpURLConnection h = (HttpURLConnection) u.openConnection();
                h.setRequestMethod("HEAD");
                h.setConnectTimeout(2000);
                size = Math.max(0, h.getContentLengthLong());
                h.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            note("media not reachable: " + url);
        }
        return size * 8 / 1000;
    }

    private void mediaStart(String id, long duration) {
        mediaId = id;
        mediaDuration = duration;
        mediaPosition = 0;
        mediaState = 1;
        all("MsgMediaPlayState", "state", 1, "id", id);
        mediaInfo();
    }

    private void mediaInfo() {
        all("MsgMediaPlayInfo", "position", mediaPosition * 1000, "duration", mediaDuration * 1000, "canSeek", mediaDuration > 0, "canPause", true);
    }

    private void mediaControl(int a, long position) {
        if (mediaState == 0) {
            all("MsgMediaPlayState", "state", 0);
            return;
        }
        if (a == 0) {
            mediaState = 0;
            mediaId = null;
            closeStream();
            all("MsgMediaPlayState", "state", 0);
        } else if (a == 2 || a == 3) {
            mediaState = a == 2 ? 2 : 1;
            all("MsgMediaPlayState", "state", a);
        } else if (a == 4) {
            mediaPosition = Math.max(0, Math.min(position, mediaDuration));
            if (streamOut != null && mediaDuration > 0) {
                long offset = streamSize * mediaPosition / mediaDuration;
                all("MsgMediaPlayer", "action", 4, "offset", offset);
            }
            mediaInfo();
        }
    }

    /** A local file of the tablet streamed to the PC: chunks asked for one after another. */
    private void stream(Wire.Conn c, int a, Wire.M m) {
        try {
            if (a == 0) {
                closeStream();
                streamSize = m.l("fileSize");
                streamedBytes = 0;
                new File(dir, "received").mkdirs();
                streamOut = new FileOutputStream(new File(dir, "received/" + new File(m.s("fileName")).getName()));
                mediaStart(null, streamSize * 8 / 1000);
                send(c, "MsgMediaPlayer", "action", 1, "bytes", 65536);
            } else if (a == 2 && streamOut != null) {
                if (m.data != null) {
                    streamOut.write(m.data);
                    streamedBytes += m.data.length;
                }
                send(c, "MsgMediaPlayer", "action", 1, "bytes", 65536);
            } else if (a == 3) {
                note("stream complete: " + streamedBytes + " of " + streamSize + " bytes");
                closeStream();
            } else if (a == 4 && streamOut != null) {
                send(c, "MsgMediaPlayer", "action", 1, "bytes", 65536);
            }
        } catch (IOException e) {
            note("stream error " + e);
        }
    }

    private void closeStream() {
        try {
            if (streamOut != null) streamOut.close();
        } catch (IOException ignored) {
        }
        streamOut = null;
    }

    private int ticks;

    /** Every second: media and audio clocks, recording time; a heartbeat every 5 s. */
    private void tick() {
        if (ticks++ % 5 == 0) for (Wire.Conn c : tcp.conns) c.heartbeat();
        if (recordState == 1) recordMs += 1000;
        if (mediaState == 1) {
            mediaPosition += 1000;
            if (mediaDuration > 0 && mediaPosition >= mediaDuration) {
                mediaPosition = mediaDuration;
                mediaState = 0;
                mediaInfo();
                all("MsgMediaPlayState", "state", 0);
            } else mediaInfo();
        }
        if (audioPosition >= 0 && !audioPaused) {
            audioPosition += 1000;
            if (audioDuration > 0 && audioPosition >= audioDuration) {
                audioPosition = -1;
                all("MsgAudioPlayStop");
            } else all("MsgAudioPlayState", "position", audioPosition, "duration", audioDuration, "pause", false);
        }
    }

    /** Opens a presentation: slide thumbnails as JPEGs on the HTTP server, MsgPPT 2 with their URLs. */
    public void openPPT(String title, int slides) {
        pptName = title;
        pptSlides = Math.max(1, slides);
        pptSlide = 0;
        pptShow = false;
        String id = "ppt" + Math.abs(title.hashCode());
        File d = new File(dir, id);
        d.mkdirs();
        String[] urls = new String[pptSlides];
        for (int i = 0; i < pptSlides; i++) {
            try {
                BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(40 + 30 * (i % 6), 90, 160));
                g.fillRect(0, 0, 320, 180);
                text(g, Color.WHITE, 22, 20, 90, title + " " + (i + 1) + "/" + pptSlides);
                ImageIO.write(img, "jpg", new File(d, (i + 1) + ".jpg"));
            } catch (IOException e) {
                note("thumbnail error " + e);
            }
            urls[i] = "http://#host#:" + httpPort + "/" + id + "/" + (i + 1) + ".jpg";
        }
        note("PPT opened: " + title + ", " + pptSlides + " slides");
        all("MsgPPT", "action", 2, "urls", urls, "id", id, "slideCount", pptSlides);
    }

    public void closePPT() {
        pptName = null;
        pptShow = false;
        all("MsgPPT", "action", 3);
    }

    /** Goes to a slide (0-based) and tells the tablet. */
    public void slide(int index) {
        if (pptName == null) return;
        pptSlide = Math.max(0, Math.min(pptSlides - 1, index));
        all("MsgPPT", "action", 4, "slideIndex", pptSlide, "slideCount", pptSlides);
    }

    public void sendEditText(String content) {
        all("MsgEditText", "content", content);
    }

    public void changeScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        all("MsgConfigChanged", "screenWidth", width, "screenHeight", height);
    }

    public void forceStopAllMedia() {
        mediaState = 0;
        closeStream();
        stopLive();
        all("MsgForceStopAllMedia");
    }

    public void setCustomApp(boolean enabled) {
        tools.put("customApp", enabled ? 1 : 0);
        all("MsgCustomAppState", "enabled", enabled);
    }

    /** MsgCommon 0: the PC ends the session. */
    public void disconnectClients() {
        all("MsgCommon", "action", 0);
    }

    /** Desktop live: MsgLiveOpen, then frames at 15 fps (a key frame every 2 s) until MsgLive 0. */
    private synchronized void live(Wire.Conn c, int a, long session) {
        if (a == 0) {
            if (session == liveSession) stopLive();
            return;
        }
        if (session == liveSession && liveTask != null) return;
        stopLive();
        liveSession = session;
        int w = screenWidth, h = screenHeight;
        c.send(IK + "MsgLiveOpen", j("width", w, "height", h, "frameRate", 15, "bitrate", 2000000, "pixelFormat", 1, "sessionId", session), null);
        int[] n = {0};
        liveTask = timer.scheduleAtFixedRate(() -> {
            boolean key = n[0] % 30 == 0;
            c.send(IK + "MsgLiveData", j("keyFrame", key, "sessionId", session),
                    Wire.frame(n[0]++, key, w, h, tools.hashCode() + typed.length()));
        }, 0, 1000 / 15, TimeUnit.MILLISECONDS);
        note("desktop live " + session + " started");
    }

    private synchronized void stopLive() {
        if (liveTask != null) {
            liveTask.cancel(false);
            liveTask = null;
            tcp.all(IK + "MsgLiveClose", j(), null);
            note("desktop live " + liveSession + " closed");
        }
        liveSession = 0;
    }

    private String saveShot() {
        File d = new File(dir, "screenshots");
        d.mkdirs();
        String f = "shot" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream o = new FileOutputStream(new File(d, f))) {
            o.write(jpeg(0));
        } catch (IOException e) {
            note("screenshot error " + e);
        }
        return "screenshots/" + f;
    }

    /** A JPEG of this PC's screen as its state draws it, scaled to width if width > 0. */
    public byte[] jpeg(int width) {
        int w = width > 0 ? width : screenWidth, h = screenHeight * w / screenWidth;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(w / (double) screenWidth, h / (double) screenHeight);
        boolean black = tools.get("screen") == 1;
        g.setColor(black ? Color.BLACK : new Color(20, 70, 120));
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!black) {
            text(g, Color.WHITE, 48, 60, 100, name);
            text(g, Color.WHITE, 36, 60, 180, pptShow ? pptName + " slide " + (pptSlide + 1) : "desktop");
            text(g, Color.YELLOW, 36, 60, 260, typed.toString());
            g.setColor(Color.RED);
            g.fillOval((int) mouseX - 10, (int) mouseY - 10, 20, 20);
        }
        g.dispose();
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", o);
            return o.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void text(Graphics2D g, Color c, int size, int x, int y, String s) {
        try {
            g.setColor(c);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            g.drawString(s, x, y);
        } catch (Throwable e) {
            // no fonts on this machine: the picture stays without text
        }
    }

    /** A line typed on standard input; false if it isn't a PC command. */
    public boolean command(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "edit":
                sendEditText(arg);
                return true;
            case "size":
                String[] s = arg.split("\\s+");
                changeScreen(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
                return true;
            case "stopmedia":
                forceStopAllMedia();
                return true;
            case "customapp":
                setCustomApp(!arg.startsWith("0"));
                return true;
            case "disconnect":
                disconnectClients();
                return true;
            case "ppt":
                String[] t = arg.split("\\s+");
                openPPT(t[0].isEmpty() ? "Presentation" : t[0], t.length > 1 ? Integer.parseInt(t[1]) : 5);
                return true;
            case "pptclose":
                closePPT();
                return true;
            case "slide":
                slide(Integer.parseInt(arg) - 1);
                return true;
            case "pcstate":
                Wire.log(W, "tools " + tools + ", counts " + counts + ", text '" + typed + "', media " + mediaState + " " + mediaPosition + "/" + mediaDuration);
                return true;
            default:
                return false;
        }
    }
}
