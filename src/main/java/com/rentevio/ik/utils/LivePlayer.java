/*
 * Plays a live H.264 (AVC) stream from a remote peer onto the given Surface. start() registers
 * this object as a message listener and starts the decoding thread. It also sends an open request
 * every 100 ms until the peer's open reply arrives. onHandleMessage builds and starts the decoder
 * from that reply's size, frame rate and bitrate, sets prepared, and then queues incoming data
 * packets, starting at the first key frame. run() waits for prepared, feeds queued packets to the
 * decoder and renders its output, and stops the decoder when quit is set. stopPlayback() sets
 * quit, sends a close request and waits for the thread to end.
 */
package com.rentevio.ik.utils;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.R;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.HVDecoder;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.msg.Msg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 实时播放器
 * 播放H264编码数据
 */
public class LivePlayer implements Runnable, NetworkService.OnReceiveMessageListener {
    private static String TAG = LivePlayer.class.getSimpleName();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after a decoder built from an open reply has started; until then the retry chain
     * keeps asking, run() idles and data messages are dropped.
     */
    private final AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * Becomes true at the first key frame accepted after prepared; before that every non-key
     * packet is dropped, after it every data packet is queued.
     */
    private final AtomicBoolean keyframe = new AtomicBoolean(false);
    /**
     * Ends both the decoding loop and the open retry chain; set by stopPlayback() and by the first
     * codec error.
     */
    private final AtomicBoolean quit = new AtomicBoolean(false);
    /**
     * FIFO of packets filled by onHandleMessage and drained by run() on the decoding thread, hence
     * the synchronized wrapper.
     */
    private final List<Packet> packetList;
    /**
     * Taken from uptime millis in start() and sent with both the open and the close request of
     * that session.
     */
    private volatile long sessionId;
    private Surface surface;
    private HVDecoder decoder;
    private INetworkUtils networkUtils;
    private Thread thread;

    public LivePlayer(Surface surface) {
        this.surface = surface;
        this.networkUtils = Config.getNetworkUtils();
        this.packetList = Collections.synchronizedList(new LinkedList<Packet>());
    }

    // 请求开启投屏, 不成功会一直请求
    private synchronized void requestPlayUntillSuccessOrQuit() {
        if (!quit.get() && !prepared.get()) {
            if (networkUtils != null) {
                MsgLive msg = new MsgLive();
                msg.sessionId = sessionId;
                msg.action = 1;
                networkUtils.sendMsgAsync(null, msg);
            }
            // 100毫秒后再次请求
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPlayUntillSuccessOrQuit();
                }
            }, 100);
        }
    }

    /**
     * 打开远程桌面
     */
    public synchronized void start() {
        // A second call while a thread is running does nothing, and so does any call without
        // network utilities.
        if (thread == null && networkUtils != null) {
            // A player stopped before starts afresh: it waits again for an open reply and a key frame.
            quit.set(false);
            prepared.set(false);
            keyframe.set(false);
            packetList.clear();
            // Drops retries still pending on this player's handler from an earlier session, so
            // only one retry chain runs.
            uiHandler.removeCallbacksAndMessages(null);
            sessionId = SystemClock.uptimeMillis();
            networkUtils.registerOnReceiveMessageListener(this);
            ((IRemoteControl) networkUtils).setLivePlayerActivated(true);
            requestPlayUntillSuccessOrQuit();
            Log.i(TAG, "请求开启远程桌面 sessionId=" + sessionId);
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 停止远程桌面
     */
    public synchronized void stopPlayback() {
        if (thread != null) {
            // quit is set first so the retry chain and the decoding loop both end; the join below
            // then returns only after run() has stopped the decoder.
            quit.set(true);
            if (networkUtils != null) {
                networkUtils.unregisterOnReceiveMessageListener(this);
                ((IRemoteControl) networkUtils).setLivePlayerActivated(false);
                MsgLive msg = new MsgLive();
                msg.sessionId = sessionId;
                // Action 0 asks the peer to close the same session that start() opened.
                msg.action = 0;
                networkUtils.sendMsgAsync(null, msg);
                Log.i(TAG, "请求关闭远程桌面 sessionId=" + sessionId);
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    /**
     * Acts only on the first error: sets quit so run() ends and stops the decoder, and shows a
     * toast on the main thread. thread stays set, so start() does nothing until stopPlayback() has
     * been called.
     */
    private void setCodecError() {
        if (!quit.get()) {
            quit.set(true);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Config.getApp(), R.string.rentevio__decoder_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void run() {
        long sampleCount = 0; // 样本数量
        Packet p;
        int inputIndex;
        int outputIndex;
        while (!quit.get()) {
            // Polls every 100 ms until an open reply has started the decoder.
            if (!prepared.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (this.packetList.size() > 0) {
                p = this.packetList.remove(0);
                // Timestamps in microseconds come from the packet count, not the sender. At 30 fps
                // the fourth packet (count 3) gets 1000000*3/30 = 100000. An open without a frame
                // rate (0) counts as 1 fps.
                p.pts = 1000000 * sampleCount / Math.max(1, Math.round(decoder.getFrameRate()));
                sampleCount++; // 样本计数

                try {
                    // A return of 0 leaves feedOver false, so the same packet is offered again; -1
                    // and any other value end the loop. Output is drained and rendered on every
                    // pass, including passes that retry a packet.
                    while (!p.feedOver) {
                        inputIndex = decoder.feedBuffer(p.buffer, p.offset, p.sampleSize, p.pts);
                        switch (inputIndex) {
                            case -1:
                                p.feedOver = true;
                                break;
                            case 0:
                                // 未送入, 继续尝试
                                break;
                            default:
                                p.feedOver = true; // 送完了才会跳出循环
                                break;
                        }

                        outputIndex = decoder.decodeVideo();
                        if (outputIndex >= 0) {
                            decoder.render(outputIndex);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setCodecError();
                }
            } else {
                // With no packet queued, frames already inside the decoder are still drained and
                // rendered.
                try {
                    outputIndex = decoder.decodeVideo();
                    if (outputIndex >= 0) {
                        decoder.render(outputIndex);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setCodecError();
                }
            }
        }

        // Runs on the decoding thread once the loop ends, whatever ended it; an exception from
        // stop is only logged.
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            decoder = null;
        }
    }

    // Synchronized with stopPlayback, so a decoder started here is one that the decoding thread
    // still stops.
    @Override
    public synchronized boolean onHandleMessage(INetworkUtils networkUtils, String remoteIP, Msg msg) {
        if (msg instanceof MsgLiveOpen) {
            MsgLiveOpen msg2 = (MsgLiveOpen) msg;
            // Only the first open reply of a session builds a decoder; later ones, and any
            // arriving after quit, are consumed without effect.
            if (!quit.get() && !prepared.get()) {
                Log.i(TAG, "MsgLiveOpen-----" + " sessionId=" + msg2.sessionId);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, msg2.width, msg2.height);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, msg2.frameRate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, msg2.bitrate);
                // The default is 1 MiB. Above 10 fps it becomes width*height when larger, so
                // 1920x1080 gives 2073600 bytes, while 1280x720 (921600) stays at 1048576.
                int maxInputSize = 1024 * 1024;
                // 大于10FPS时增大缓冲区
                if (msg2.frameRate > 10) {
                    maxInputSize = Math.max(maxInputSize, msg2.width * msg2.height);
                }
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                try {
                    decoder = new HVDecoder(format, surface);
                    decoder.start();
                    prepared.set(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    setCodecError();
                }
            }
            return true;
        } else if (msg instanceof MsgLiveData) {
            MsgLiveData msg2 = (MsgLiveData) msg;
            if (!this.quit.get() && this.prepared.get()) {
                if (msg2.keyFrame)
                    Log.i(TAG, "-----MsgLiveData");

                Packet p = new Packet();
                p.buffer = msg2.data;
                p.offset = 0;
                p.sampleSize = msg2.dataLength;
                // Placeholder; run() assigns the real timestamp when it takes the packet off the
                // queue.
                p.pts = -1;
                // Until a key frame has been seen, only a key frame is queued, so decoding starts
                // at a frame that needs no earlier data.
                if (this.keyframe.get()) {
                    this.packetList.add(p);
                } else if (msg2.keyFrame) {
                    this.packetList.add(p);
                    this.keyframe.set(true);
                }
            }
            return true;
        } else if (msg instanceof MsgLiveClose) {
            return true;
        }
        return false;
    }

    /**
     * One queued sample; offset is 0 for every received packet, and feedOver is the only field
     * run() changes while feeding it.
     */
    private static class Packet {
        byte[] buffer;
        int offset;
        int sampleSize;
        long pts;
        boolean feedOver;
    }
}
