/*
 * Probes a fixed list of IP addresses, such as the hosts read from a QR code, instead of scanning
 * the whole network: run gets the local IP from Config's network utilities and passes the stored
 * list, the server port and the listener to scanAll. The listener is read when run starts, so it
 * has to be set before start.
 */
package com.rentevio.ik.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.rentevio.ik.Config;
import com.zenlatec.net.INetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ServerTest extends ServerFinder {

    /**
     * A copy of the array given to the constructor, so later changes to the caller's array do not
     * affect the probe.
     */
    private final List<String> ips = new ArrayList<>();

    public ServerTest(@NonNull String[] ips, int serverPort) {
        super(serverPort);
        this.ips.addAll(Arrays.asList(ips));
    }

    @Override
    public void run() {
        final INetworkUtils networkUtils = Config.getNetworkUtils();
        // Without network utilities or a local IP the probe ends at once and the listener is never
        // called.
        if (networkUtils == null) {
            return;
        }
        String localIp = networkUtils.getLocalIP();
        if (TextUtils.isEmpty(localIp)) {
            return;
        }
        scanAll(ips, localIp, getServerPort(), getOnFindServerListener());
    }
}
