/*
 * Forwards system audio recorded by a separate system-control service to the network. `init`
 * registers this object for the two SystemAudio actions and binds to `SystemControlService`, and
 * the connection callbacks keep or clear the remote proxy in `controller`. An "open" broadcast
 * starts recording with a listener whose callbacks send start, data and stop messages through the
 * network utilities from `Config`. A "close" broadcast stops recording. Both actions do nothing
 * until the service has connected, and `uninit` must get the same context as `init` so it can
 * unregister, unbind and drop the proxy.
 */
package com.rentevio.smartclass.teacher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.rentevio.core.system.ISystemAudioListener;
import com.rentevio.core.system.ISystemControl;
import com.rentevio.ik.Config;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.zenlatec.net.INetworkUtils;

public class SystemControler extends BroadcastReceiver implements ServiceConnection {
    /**
     * Set when the service connects and cleared on disconnect or `uninit`; while it is null, open
     * and close requests are ignored.
     */
    private ISystemControl controller;

    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentevio.ik.SystemAudio.open");
        filter.addAction("com.rentevio.ik.SystemAudio.close");
        // Only this app's own broadcasts (the remote control service's) open or close the audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }

        // The service is addressed by explicit package and class name. `BIND_AUTO_CREATE` starts
        // it if needed, but the binding completes asynchronously, so `controller` stays null until
        // `onServiceConnected` runs.
        Intent i = new Intent();
        i.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        context.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    public void uninit(Context context) {
        context.unregisterReceiver(this);
        context.unbindService(this);
        // `unbindService` does not call `onServiceDisconnected`, so the stale proxy is cleared
        // here by hand.
        controller = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        controller = ISystemControl.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        controller = null;
    }

    @Override
    public void onReceive(Context context, Intent i) {
        final String action = i.getAction();
        // Only the two action strings registered in `init` reach this receiver, so any other
        // action falls through without effect.
        if (action.equals("com.rentevio.ik.SystemAudio.open")) {
            openSystemAudio();
        } else if (action.equals("com.rentevio.ik.SystemAudio.close")) {
            closeSystemAudio();
        }
    }

    private ISystemControl getSystemControl() {
        return controller;
    }

    private void openSystemAudio() {
        ISystemControl sc = getSystemControl();
        if (sc != null) {
            try {
                // The network utilities are captured once per recording session, and all three
                // callbacks send through that same instance; if it is null, the audio is still
                // recorded but nothing is sent.
                final INetworkUtils networkUtils = Config.getNetworkUtils();
                // These callbacks are invoked by the remote service over Binder, on a binder
                // thread rather than the main thread.
                sc.startRecordSystemAudio(new ISystemAudioListener.Stub() {
                    @Override
                    public void onAudioStarted(int sampleRateInHz, int channelCount) throws RemoteException {
                        if (networkUtils != null) {
                            networkUtils.sendMsgAsync(null, new MsgAudioPlayStart(sampleRateInHz, channelCount));
                        }
                    }

                    @Override
                    public void onADTSReady(byte[] buf, int offset, int len) throws RemoteException {
                        if (networkUtils != null) {
                            MsgAudioPlayData msg = new MsgAudioPlayData();
                            // Only the `len` bytes starting at `offset` of the service's buffer
                            // form this chunk.
                            msg.setBuffer(buf, offset, len);
                            networkUtils.sendMsgAsync(null, msg);
                        }
                    }

                    @Override
                    public void onAudioStoped() throws RemoteException {
                        if (networkUtils != null) {
                            networkUtils.sendMsgAsync(null, new MsgAudioPlayStop());
                        }
                    }
                });
            } catch (RemoteException e) {
                // A remote failure is only logged, so no start message is sent and the receiving
                // side sees nothing.
                e.printStackTrace();
            }
        }
    }

    private void closeSystemAudio() {
        ISystemControl sc = getSystemControl();
        if (sc != null) {
            try {
                // Stopping is expected to make the service call `onAudioStoped`, which sends the
                // stop message.
                sc.stopRecordSystemAudio();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
