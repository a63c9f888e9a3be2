// Stand-in for com.stealthcopter.networktools.Ping (a network tools library, not served by any
// registry). Own code written from this project's callers:
// Ping.onAddress(a).setTimeOutMillis(t).setTimes(n).doPing(listener) resolves the address and runs
// n checks with InetAddress.isReachable(t) on a new thread; the listener hears every PingResult,
// then the PingStats, or onError when the address cannot be resolved. Listener calls come on that
// thread.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import java.io.IOException;
import java.net.InetAddress;

public final class Ping {

    public interface PingListener {
        void onResult(PingResult pingResult);

        void onError(Exception e);

        void onFinished(PingStats pingStats);
    }

    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        if (timeOutMillis < 0) {
            throw new IllegalArgumentException("Timeout cannot be negative");
        }
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    /**
     * The number of checks; at least one is run.
     */
    public Ping setTimes(int times) {
        this.times = Math.max(1, times);
        return this;
    }

    public Ping doPing(final PingListener listener) {
        new Thread("Ping " + address) {
            @Override
            public void run() {
                InetAddress inetAddress;
                try {
                    inetAddress = InetAddress.getByName(address);
                } catch (IOException e) {
                    listener.onError(e);
                    return;
                }
                long lost = 0;
                float total = 0;
                float min = Float.MAX_VALUE;
                float max = 0;
                for (int i = 0; i < times; i++) {
                    long start = System.nanoTime();
                    boolean reachable;
                    String error = null;
                    try {
                        reachable = inetAddress.isReachable(timeOutMillis);
                    } catch (IOException e) {
                        reachable = false;
                        error = e.toString();
                    }
                    float taken = (System.nanoTime() - start) / 1e6f;
                    if (reachable) {
                        total += taken;
                        min = Math.min(min, taken);
                        max = Math.max(max, taken);
                    } else {
                        lost++;
                        if (error == null) {
                            error = "Timed out";
                        }
                    }
                    listener.onResult(new PingResult(inetAddress, reachable, taken, error));
                }
                listener.onFinished(new PingStats(inetAddress, times, lost, total, min, max));
            }
        }.start();
        return this;
    }
}
