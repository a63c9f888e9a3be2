/*
 * Tracks the device's local IP by re-reading it on every connectivity broadcast and reports it
 * through OnLocalIpChangedListener. checkLocalIp prefers a connected wired link over Wi-Fi and
 * compares the result with the last reported value. The first check after registration always
 * reports, even a null IP; later checks report only when an address appears, changes or
 * disappears. unregisterReceiver resets that state, so a new registration reports afresh.
 */
package com.zenlatec.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;

/**
 * 网络连接状态广播
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface OnLocalIpChangedListener {
        void onLocalIpChanged(String ip);
    }

    /**
     * Last reported IP, null when none.
     */
    private String localIp;
    /**
     * False until the first broadcast is handled and again after unregister; selects the
     * unconditional report in checkLocalIp.
     */
    private boolean init;
    private OnLocalIpChangedListener listener;

    public void setOnLocalIpChangedListener(OnLocalIpChangedListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkLocalIp(context);
        // Set after the check, so the first call still takes the unconditional branch.
        init = true;
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
        init = false;
    }

    private void checkLocalIp(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();

        String typeName = activeInfo == null ? "null" : activeInfo.getTypeName();
        Log.i(getClass().getSimpleName(), "Network type : " + typeName);

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // TYPE_ETHERNET is queried only on API 13 and above; older versions consider Wi-Fi alone.
        NetworkInfo ethernetInfo = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ? null :
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        String ip = null;

        // Wired is tested first, so with both links connected the ethernet address is reported.
        if(ethernetInfo != null && ethernetInfo.isConnected()){
            //连接方式 - 有线
            InetAddress ia = NetworkHelper.getLocalInetAddress();
            ip = ia != null ? ia.getHostAddress() : null;
        }else if(wifiInfo != null && wifiInfo.isConnected()){
            //连接方式 - 无线
            ip = NetworkHelper.getIpAddressForWifi(context);
        }

        // Reports only transitions: none to an address, one address to another, or an address to
        // none; an empty string counts as none, and a repeat of the same IP stays silent.
        if(init){
            if(!TextUtils.isEmpty(ip)){
                if(localIp != null){
                    if(!ip.equals(localIp)){
                        localIp = ip;

                        if(listener != null){
                            listener.onLocalIpChanged(localIp);
                        }
                    }
                }else{
                    localIp = ip;

                    if(listener != null){
                        listener.onLocalIpChanged(localIp);
                    }
                }
            }else{
                if(localIp != null){
                    localIp = null;

                    if(listener != null){
                        listener.onLocalIpChanged(localIp);
                    }
                }
            }
        }else{
            // The first check reports whatever it found, null included, so the listener starts
            // from a known value.
            localIp = ip;

            if(listener != null){
                listener.onLocalIpChanged(localIp);
            }
        }

        Log.i(getClass().getSimpleName(), "Local IP : " + localIp);
    }
}
