// Stand-in for com.stealthcopter.networktools.ping.PingResult (a network tools library, not
// served by any registry). Written from this project's callers: the outcome of one reachability
// check.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

public final class PingResult {

    public final InetAddress address;
    public final boolean isReachable;
    /**
     * Milliseconds the check took.
     */
    public final float timeTaken;
    /**
     * Why the check failed, or null.
     */
    public final String error;

    public PingResult(InetAddress address, boolean isReachable, float timeTaken, String error) {
        this.address = address;
        this.isReachable = isReachable;
        this.timeTaken = timeTaken;
        this.error = error;
    }

    @Override
    public String toString() {
        return "PingResult{address=" + address + ", isReachable=" + isReachable
                + ", timeTaken=" + timeTaken + "ms, error=" + error + "}";
    }
}
