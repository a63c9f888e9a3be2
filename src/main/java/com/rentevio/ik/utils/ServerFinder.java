/*
 * Scans the local IPv4 subnet for servers listening on one TCP port. run() reads the local IP,
 * looks up its prefix length on the network interfaces, and builds every candidate address, using
 * at least a /24 prefix. scanAll probes the candidates in batches of 256 on a cached thread pool.
 * Each ScanTask connects, reads a 4-byte length and a MsgServerInfo body, and reports usable
 * servers to the listener. The runing flag is checked between batches, so forceStop ends a scan at
 * the next batch boundary. ServerInfo is the parcelable result, ordered newest first and equal by
 * IP and port.
 */
package com.rentevio.ik.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.ik.Config;
import com.rentevio.ik.msg.MsgServerInfo;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务器查找工具
 */
public class ServerFinder extends Thread {

    public interface OnFindServerListener {
        void onFindServer(ServerInfo info);
    }

    /**
     * Set by start() and cleared only by forceStop(); scanAll reads it before each batch.
     */
    private AtomicBoolean runing = new AtomicBoolean(false);
    /**
     * Set only when run() reaches its end; the early returns for no utilities, no local IP or no
     * LAN prefix leave it false.
     */
    private boolean completed;
    private OnFindServerListener listener;
    private int serverPort;

    public ServerFinder(int serverPort) {
        this.serverPort = serverPort;
    }

    int getServerPort() {
        return serverPort;
    }

    public void setOnFindServerListener(OnFindServerListener l) {
        this.listener = l;
    }

    OnFindServerListener getOnFindServerListener() {
        return listener;
    }

    @Override
    public void start() {
        this.runing.set(true);
        super.start();
    }

    /**
     * Joins only if the scan was still flagged as running and wait is true; a second call returns
     * at once.
     */
    public void forceStop(boolean wait) {
        if (this.runing.getAndSet(false) && wait) {
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    boolean isRuning() {
        return this.runing.get();
    }

    boolean isCompleted() {
        return this.completed;
    }

    /**
     * 根据本地IP地址获取局域网络子网掩码的网络ID部分长度
     *
     * @param localIp 本地IP
     * @return 网络ID部分长度
     */
    private int getNetworkPrefixLength(String localIp) {
        try {
            // IPv4 addresses are compared, by exact host string (a network on this machine, 127.0.0.1,
            // gives lo's prefix). 0 means no match or an error, which run() treats as no LAN.
            for (Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces(); en_netInterface.hasMoreElements(); ) {
                NetworkInterface networkInterface = en_netInterface.nextElement();
                List<InterfaceAddress> ias = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress ia : ias) {
                    InetAddress inetAddress = ia.getAddress();
                    if (inetAddress != null && !inetAddress.getHostAddress().contains(":")) {
                        // 找到指定IP的局域网IP, 获取子网掩码的网络ID部分长度并返回
                        if (localIp != null && localIp.equals(inetAddress.getHostAddress())) {
                            return ia.getNetworkPrefixLength();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private ArrayList<String> getUseableIps(String localIp, int prefixLength) {
        ArrayList<String> useableIps = new ArrayList<>();
        int intIp = IPv4Util.ipToInt(localIp); // 本地IP地址转32位整型
        // Keeps the low prefixLength bits of the packed address. For prefix 24 the mask is
        // 0x00ffffff.
        int startInt = intIp & ~(0xffffffff << prefixLength); // 起始IP
        // Number of host values: 2^(32-24) = 256 for a /24, and 1 for a /32.
        int c = (int) Math.pow(2, 32 - prefixLength); // IP地址的个数
        for (int i = 0, v; i < c; i++) {
            // For prefix 24, i = 0 and 255 are skipped, which leaves up to 254 candidates after
            // the local address is removed. A /32 skips its only value, so the list is empty and
            // run() scans nothing.
            if ((i & 0xff) == 0 || (i & 0xff) == 255)
                continue; // 全0的跳过，全1的也跳过
            v = startInt | (i << prefixLength);
            if (v != intIp) {
                useableIps.add(IPv4Util.intToIp(v));
            }
        }

        return useableIps;
    }

    @Override
    public void run() {
        INetworkUtils myUtils = Config.getNetworkUtils();
        if (myUtils == null) {
            return;
        }
        String localIp = myUtils.getLocalIP(); // 获取本地局域网IP地址
        if (TextUtils.isEmpty(localIp)) {
            return;
        }
        // 获取子网掩码的网络ID部分长度
        int prefixLength = getNetworkPrefixLength(localIp);
        if (prefixLength <= 0) {
            return; // 没连接网络或者连接的不是局域网
        }
        Log.d(getClass().getSimpleName(), "扫描局域网, network prefix length : " + prefixLength);
        // 子网掩码的网络ID部分长度必须 >= 24
        List<String> useableIps = getUseableIps(localIp, Math.max(24, prefixLength));
        if (this.runing.get() && useableIps.size() > 0) {
            scanAll(useableIps, localIp, this.serverPort, this.listener);
        }
        this.completed = true;
    }

    /**
     * invokeAll blocks until each batch of probes has finished, so this method returns only after
     * the last batch started is done or the flag stops it.
     */
    protected void scanAll(@NonNull List<String> useableIps, @NonNull String localIp, int serverPort, OnFindServerListener l) {
        ExecutorService service = null;
        try {
            long t = SystemClock.uptimeMillis();
            service = Executors.newCachedThreadPool();
            Collection<Callable<ServerInfo>> tasks = new ArrayList<>(256);
            for (int i = 0, size = useableIps.size(); i < size; i++) {
                tasks.add(new ScanTask(useableIps.get(i), serverPort, l));
                // 每256个任务或最后一批时执行一次扫描
                if ((i + 1) == size || (i + 1 & 0xff) == 0) {
                    if (this.runing.get()) {
                        // A copy is passed so that clearing tasks afterwards cannot affect the
                        // batch. A batch that has started runs to the end even if forceStop is
                        // called meanwhile.
                        service.invokeAll(new ArrayList<>(tasks));
                        tasks.clear();
                        System.gc();
                    } else {
                        break;
                    }
                }
            }
            useableIps.clear();
            tasks.clear();
            t = (SystemClock.uptimeMillis() - t) / 1000;
            // The duration is logged in whole seconds, truncated.
            Log.d(getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", (int) t));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "扫描服务出错!");
            e.printStackTrace();
        } finally {
            if (service != null) {
                service.shutdown();
            }
        }
    }

    /**
     * 扫描单个服务器是否存在
     *
     * @param ip   服务器 IP
     * @param port 服务端口
     * @return 返回服务器信息, 没有找到返回 null
     */
    public static ServerInfo findServer(String ip, int port) {
        // Probes one address synchronously on the caller's thread with no listener, waiting up to
        // 3 s to connect plus the read timeouts.
        ServerInfo info = null;
        try {
            info = new ScanTask(ip, port, null).call();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 使用 ping 检测服务器是否存在
     *
     * @param address 服务器地址
     */
    public static void ping(String address) {
        // Sends 3 pings with a 3000 ms timeout; each result is only logged at verbose level, and
        // errors and final statistics are ignored.
        Ping.onAddress(address).setTimeOutMillis(3000).setTimes(3).doPing(new Ping.PingListener() {
            @Override
            public void onResult(PingResult pingResult) {
                Log.v("ping", pingResult != null ? pingResult.toString() : "null");
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onFinished(PingStats pingStats) {

            }
        });
    }

    /**
     * 扫描任务
     */
    private static final class ScanTask implements Callable<ServerInfo> {
        private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
        private static final int DEFAULT_SO_TIMEOUT = 3000;
        private ServerInfo info;
        private OnFindServerListener listener;

        public ScanTask(String host, int port, OnFindServerListener l) {
            this.info = new ServerInfo(host, port);
            this.listener = l;
        }

        /**
         * Reads until buf is full, the stream ends or timeout ms have passed; a read that blocks
         * past the socket timeout throws instead. The caller compares the returned count with the
         * length it expected.
         */
        private int read(InputStream in, byte[] buf, long timeout) throws IOException {
            int cnt = 0;
            long t = SystemClock.uptimeMillis();
            while ((SystemClock.uptimeMillis() - t) < timeout && cnt < buf.length) {
                int n = in.read(buf, cnt, buf.length - cnt);
                if (n != -1) {
                    cnt += n;
                } else {
                    break;
                }
            }
            return cnt;
        }

        @Override
        public ServerInfo call() throws IOException {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(this.info.ip, this.info.port), DEFAULT_CONNECT_TIMEOUT);
                socket.setSoTimeout(DEFAULT_SO_TIMEOUT);
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                // The length prefix is read in this device's native byte order, not network order.
                bbuf.order(ByteOrder.nativeOrder());
                // length
                int real = read(socket.getInputStream(), bbuf.array(), DEFAULT_SO_TIMEOUT);
                if (real == bbuf.capacity()) {
                    int msgLen = bbuf.getInt();
                    // Only lengths from 1 to 1023 bytes are accepted; anything else ends the probe
                    // with null.
                    if (msgLen > 0 && msgLen < 1024) {
                        byte[] data = new byte[msgLen];
                        int len = read(socket.getInputStream(), data, DEFAULT_SO_TIMEOUT);
                        if (len == msgLen) {
                            // A message of any other type makes this cast throw, which is handled
                            // like a failed connection.
                            MsgServerInfo msg = (MsgServerInfo) Msg.fromBytes(data, 0, msgLen);
                            Log.d("ServerInfo", msg.toString());
                            this.info.setName(msg.name);
                            this.info.setPlatform(msg.platform);
                            if (listener != null && msg.useable) {
                                this.listener.onFindServer(this.info);
                            }
                            return msg.useable ? this.info : null;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a refused or timed-out connect, only triggers a logged
                // ping of that address, and call() returns null.
                ServerFinder.ping(info.ip);
            } finally {
                if (socket != null) {
                    socket.close();
                }
                // Cleared so the task never reports to the listener again after this call.
                this.listener = null;
            }

            return null;
        }
    }

    public static final class ServerInfo implements Parcelable, Comparable<ServerInfo> {
        private static final String DEFAULT_NAME = "unknown";
        public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
            @Override
            public ServerInfo createFromParcel(Parcel source) {
                return new ServerInfo(source);
            }

            @Override
            public ServerInfo[] newArray(int size) {
                return new ServerInfo[size];
            }
        };

        public String name;
        public String platform;
        public String ip;
        public int port;
        public long lastModified;

        public ServerInfo(String ip, int port) {
            this(DEFAULT_NAME, "pc", ip, port);
        }

        public ServerInfo(String name, String platform, String ip, int port) {
            this.name = name;
            this.platform = platform;
            this.ip = ip;
            this.port = port;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; both must change
         * together.
         */
        public ServerInfo(Parcel in) {
            this.name = in.readString();
            this.platform = in.readString();
            this.ip = in.readString();
            this.port = in.readInt();
            this.lastModified = in.readLong();
        }

        public void setLastModified(long t) {
            this.lastModified = t;
        }

        /**
         * A larger lastModified sorts first, so 200 comes before 100 and a sorted list is newest
         * first.
         */
        @Override
        public int compareTo(@NonNull ServerInfo o) {
            if (this.lastModified > o.lastModified) {
                return -1;
            } else if (this.lastModified < o.lastModified) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.platform);
            dest.writeString(this.ip);
            dest.writeInt(this.port);
            dest.writeLong(this.lastModified);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * setName may store a null name from the server message; this getter then falls back to
         * "unknown".
         */
        public String getName() {
            return this.name != null ? this.name : DEFAULT_NAME;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getPlatform() {
            return this.platform;
        }

        /**
         * Name, platform and lastModified are ignored, so one host and port counts once; ip must
         * not be null, and hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ServerInfo) {
                ServerInfo another = (ServerInfo) obj;
                return this.ip.equals(another.ip) && this.port == another.port;
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return ip.hashCode() * 31 + port;
        }
    }
}
