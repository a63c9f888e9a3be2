// Stand-in for com.stealthcopter.networktools.ping.PingStats (a network tools library, not served
// by any registry). Written from this project's callers: the summary of a series of checks.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public final class PingStats {

    public final InetAddress address;
    public final long noPings;
    public final long packetsLost;
    /**
     * Times in milliseconds over the answered checks; 0 when none was answered.
     */
    public final float averageTimeTaken;
    public final float minTimeTaken;
    public final float maxTimeTaken;

    public PingStats(InetAddress address, long noPings, long packetsLost, float totalTimeTaken,
                     float minTimeTaken, float maxTimeTaken) {
        this.address = address;
        this.noPings = noPings;
        this.packetsLost = packetsLost;
        long answered = noPings - packetsLost;
        this.averageTimeTaken = answered > 0 ? totalTimeTaken / answered : 0;
        this.minTimeTaken = answered > 0 ? minTimeTaken : 0;
        this.maxTimeTaken = answered > 0 ? maxTimeTaken : 0;
    }

    @Override
    public String toString() {
        return "PingStats{address=" + address + ", noPings=" + noPings + ", packetsLost=" + packetsLost
                + ", average=" + averageTimeTaken + "ms, min=" + minTimeTaken + "ms, max=" + maxTimeTaken + "ms}";
    }
}
