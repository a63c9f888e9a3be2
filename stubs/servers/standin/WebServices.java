package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.Wire.j;

/**
 * Stand-in for the school's web services, which can't be had here: the app version check (UpgradeFragment), the APK
 * download, and the class events upload (EtiantianUtil). HTTP on 127.0.0.1; the app's fixed addresses must be pointed
 * here by its settings.
 */
public class WebServices {
    static final String W = "web";
    static final String SAFE_KEY_SALT = "YOUR_SAFE_KEY_SALT"; // the one UpgradeFragment signs with
    public final String latestVersion;
    public final File dir;
    public final List<File> uploads = new CopyOnWriteArrayList<>();
    public volatile int versionChecks, downloads;
    public int port;
    private HttpServer http;

    public WebServices(String latestVersion, File dir) {
        this.latestVersion = latestVersion;
        this.dir = dir;
        new File(dir, "uploads").mkdirs();
    }

    public void start(int port) throws IOException {
        this.port = port;
        http = HttpServer.create(new InetSocketAddress(Wire.LOOPBACK, port), 0);
        http.createContext("/app-common-service/checkTPAppVersion.do", this::version);
        http.createContext("/apk/", this::apk);
        http.createContext("/ettschoolmitm/uploadfile-zrt.php", this::upload);
        http.createContext("/uploads/", x -> Wire.serveFile(x, dir, x.getRequestURI().getPath()));
        http.start();
        this.port = http.getAddress().getPort();
        Wire.log(W, "HTTP " + this.port + ", latest version " + latestVersion);
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    static Map<String, String> query(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String s = x.getRequestURI().getRawQuery();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static void json(HttpExchange x, JsonObject o) throws IOException {
        Wire.log(W, "-> " + o);
        Wire.reply(x, 200, "application/json;charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "V5.2.1.0" → its numbers; compares part by part. */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("^[vV]", "").split("\\."), y = b.replaceAll("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) return d;
        }
        return 0;
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte v : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", v));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Version check: forceType 0 when up to date, 2 when the major version is behind, else 1. */
    private void version(HttpExchange x) throws IOException {
        versionChecks++;
        Map<String, String> q = query(x);
        Wire.log(W, "<- version check " + q);
        String v = q.get("version");
        if (v == null || !v.matches("[vV]?\\d+(\\.\\d+)*")) {
            json(x, j("result", 0, "msg", "bad version"));
            return;
        }
        if (!md5(SAFE_KEY_SALT + q.get("appId") + q.get("time")).equals(q.get("safeKey"))) {
            json(x, j("result", -1, "msg", "bad safeKey"));
            return;
        }
        int d = compare(v, latestVersion);
        int force = d >= 0 ? 0 : compare(v.split("\\.")[0], latestVersion.split("\\.")[0]) < 0 ? 2 : 1;
        JsonObject data = j("forceType", force, "title", "Version " + latestVersion, "message",
                force == 0 ? "Up to date" : "Version " + latestVersion + " replaces " + v,
                "url", "http://127.0.0.1:" + port + "/apk/teacher-" + latestVersion + ".apk");
        json(x, j("result", 1, "data", data));
    }

    /** The APK of the latest version: a zip made here, sent with its Content-Length. */
    private void apk(HttpExchange x) throws IOException {
        downloads++;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("version.txt"));
            z.write((latestVersion + "\n" + x.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] code = new byte[256 * 1024];
            // The dex entry is 256 KiB of pseudo-random bytes seeded from the version string's
            // hash, so every download of one version gets the same bytes; the zip has no
            // AndroidManifest.xml and no signature, so Android will not install it, unlike a real
            // APK.
            new java.util.Random(latestVersion.hashCode()).nextBytes(code);
            z.write(code);
        }
        Wire.log(W, "<- download " + x.getRequestURI() + ", " + b.size() + " B");
        Wire.reply(x, 200, "application/vnd.android.package-archive", b.toByteArray());
    }

    /** Events upload: multipart part "file[]" stored under uploads/, answered with result 1 and its URL. */
    private void upload(HttpExchange x) throws IOException {
        Map<String, String> q = query(x);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type != null ? type : "");
        byte[] body = readAll(x);
        Wire.log(W, "<- upload " + q + ", " + body.length + " B");
        if (!"POST".equals(x.getRequestMethod()) || !bm.find()) {
            json(x, j("result", 0, "msg", "multipart POST expected"));
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1); // byte for byte
        String sep = "--" + bm.group(1);
        for (String part : text.split(Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file[]\"")) continue;
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            String name = fm.find() ? new File(fm.group(1)).getName() : "upload" + uploads.size();
            String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            File f = new File(dir, "uploads/" + name);
            Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            uploads.add(f);
            json(x, j("result", 1, "attachUrl", "http://127.0.0.1:" + port + "/uploads/" + name));
            return;
        }
        json(x, j("result", 0, "msg", "no file[] part"));
    }

    static byte[] readAll(HttpExchange x) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = x.getRequestBody().read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }
}
