/*
 * Shows a full-screen live AVC (H.264) video stream in a SurfaceView, fed by packets that arrive
 * through the student-control listener callbacks. When the surface is created or the activity
 * resumes, and a surface is present, a LivePlayer is created and this activity registers as the
 * live listener. The player is dropped when the surface goes or the activity pauses. A config
 * callback starts the decoder and queues the SPS/PPS blocks, and data callbacks queue more
 * packets. A background thread takes packets from a synchronized list, gives each a
 * frame-rate-based timestamp, feeds it to the decoder and renders the output. The close button,
 * back and destroy each ask the student control to stop the one-to-N cast, and finishActivity
 * closes the screen by relaunching it with a finish flag.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.ik.BaseActivity;
import com.rentevio.media.HVDecoder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiracastLiveActivity extends BaseActivity implements SurfaceHolder.Callback, OnMiracastLiveListener {

    /**
     * Intent extra flag; when true, onCreate or onNewIntent finishes the activity instead of
     * showing the stream.
     */
    private static final String ARG_FINISH = "finish";

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; start does nothing while it is null.
     */
    private Surface surface;
    /**
     * Non-null only between start and stopPlayback, which both change it while holding the
     * activity's monitor.
     */
    private LivePlayer livePlayer;

    /**
     * Closes a running instance by starting clazz with the finish flag: an instance that receives
     * it in onNewIntent finishes there, and a newly created one finishes in onCreate.
     */
    public static void finishActivity(Context context, Class<? extends BaseActivity> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(ARG_FINISH, true);
        // Contexts that are not a BaseActivity get NEW_TASK, which Android requires for starting
        // an activity from outside an activity, plus CLEAR_TOP.
        if (!(context instanceof BaseActivity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the display awake and hides the status bar for the whole cast.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.teacher_activity_miracast_live);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button does not finish the activity itself; it only asks the student
                // control, if there is one, to stop the cast.
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.stopMiracastOneToN();
                }
            }
        });

        Intent intent = getIntent();
        if (intent.getBooleanExtra(ARG_FINISH, false)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(ARG_FINISH, false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        IStudentControl control = App.getStudentControl();
        if (control != null) {
            control.stopMiracastOneToN();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests the stop here too, so the cast ends however the screen is destroyed.
        IStudentControl control = App.getStudentControl();
        if (control != null) {
            control.stopMiracastOneToN();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        // Either this or onResume creates the player, whichever runs with a surface present; start
        // ignores the later call because livePlayer is already set.
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The decoder renders into this surface, so playback is stopped before the reference is
        // cleared.
        stopPlayback();
        surface = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing discards the player; the next onResume builds a new one if the surface still
        // exists, and its decoder starts only on the next onMiracastConfig.
        stopPlayback();
    }

    private void hideNavigation() {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.setAttributes(attrs);
    }

    /**
     * Example: resume before the surface exists returns early, and surfaceCreated creates the
     * player later; resume with the surface ready creates it at once. Creation also registers this
     * activity as the live listener and as the current player.
     */
    private void start() {
        synchronized (this) {
            if (livePlayer == null) {
                if (surface == null) {
                    return;
                }
                livePlayer = new LivePlayer(surface);
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.setOnMiracastLiveListener(this);
                    control.setCurrentMiracastPlayer(this);
                }
            }
        }
    }

    /**
     * Joins the decode thread only if the player was started, then unregisters the listener so no
     * further packets are delivered to this activity.
     */
    private void stopPlayback() {
        synchronized (this) {
            if (livePlayer != null) {
                // isPlaying is true only after a successful decoder start created the thread, so a
                // player that never got its config is simply discarded.
                if (livePlayer.isPlaying()) {
                    livePlayer.stopPlayback();
                }
                livePlayer = null;
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.setOnMiracastLiveListener(null);
                }
            }
        }
    }

    @Override
    public void onMiracastConfig(int width, int height, int frameRate, int bitrate, List<byte[]> blocks) {
        // A config that arrives while no player exists is ignored; the SPS/PPS blocks are queued
        // right after start so the decode thread feeds them before later frame data.
        if ((livePlayer != null)) {
            livePlayer.start(width, height, frameRate, bitrate);
            // 输入SPS/PPS数据
            for (byte[] buff : blocks) {
                livePlayer.feedBuffer(buff);
            }
        }
    }

    @Override
    public void onRecvMiracastData(byte[] buffer) {
        // 发给解码器解码
        if (livePlayer != null) {
            // Packets are dropped while no player exists; a player that exists but has not started
            // yet keeps them queued until its thread runs.
            livePlayer.feedBuffer(buffer);
        }
    }

    /**
     * Single-use: once quit is set, start and feedBuffer do nothing, so a stopped player is
     * replaced rather than restarted.
     */
    private static class LivePlayer implements Runnable {

        private Surface surface;
        private HVDecoder decoder;
        private Thread thread;
        /**
         * Stop flag shared by the caller threads and the decode thread; set by stopPlayback or
         * setCodecError and never cleared.
         */
        private AtomicBoolean quit = new AtomicBoolean(false);
        /**
         * Callbacks append at the tail and the decode thread removes from the head; the
         * synchronized wrapper guards each single add, size or remove call.
         */
        private List<Packet> packetList = Collections.synchronizedList(new LinkedList<Packet>());
        /**
         * Written in start before the thread is created; run copies it once, so timestamps use the
         * rate from the config.
         */
        private volatile int frameRate;

        // Packet带有PTS，以PTS为同步依据
        private static class Packet {
            byte[] buffer;
            int offset;
            int sampleSize;
            /**
             * Set to -1 when queued; run replaces it before feeding.
             */
            long pts;
            /**
             * Set by run once the decoder took the packet or it was dropped; ends the retry loop
             * for that packet.
             */
            boolean feedOver;
        }


        LivePlayer(Surface surface) {
            this.surface = surface;
        }

        boolean isPlaying() {
            return thread != null;
        }

        public void start(int width, int height, int frameRate, int bitrate) {
            // Start runs at most once: it returns when a decoder already exists or the player has
            // quit, and a failed start sets quit through setCodecError, so there is no retry.
            if (!quit.get()) {
                if (decoder != null) {
                    return;
                }
            } else {
                return;
            }

            this.frameRate = frameRate;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            // Example: 1920x1080 at 30 fps gives 2,073,600, above 1,048,576, so the larger value
            // is used; 1280x720 gives 921,600 and stays at 1 MiB; at 10 fps or less the limit is
            // always 1 MiB.
            int maxInputSize = 1 << 20; // 默认1M
            if (frameRate > 10) {
                maxInputSize = Math.max(maxInputSize, width * height);
            }
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

            try {
                decoder = new HVDecoder(format, surface);
                decoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                // On failure any partly built decoder is stopped and cleared, so the check below
                // starts no thread, and the error toast is posted.
                forceStop();
                setCodecError();
            }

            if (decoder != null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Each array becomes one packet covering the whole buffer from offset 0; input is ignored
         * once quit is set.
         */
        private void feedBuffer(byte[] buffer) {
            if (!quit.get()) {
                Packet packet = new Packet();
                packet.buffer = buffer;
                packet.offset = 0;
                packet.sampleSize = buffer.length;
                packet.pts = -1;
                packetList.add(packet);
            }
        }

        // 停止播放
        private void stopPlayback() {
            // Quit is set first so run leaves its loop; join then waits for it, so the decoder is
            // not stopped while the thread still uses it, which also means the caller blocks until
            // the current packet is done.
            quit.set(true);
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
            }
            forceStop();
        }

        /**
         * Synchronized so that checking, stopping and clearing the decoder happen as one step per
         * call.
         */
        private synchronized void forceStop() {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder = null;
            }
        }

        // 回调播放错误信息
        private void setCodecError() {
            // When quit is already set, including during a normal stop, no toast is shown;
            // otherwise setting quit here also ends the decode loop and stops further queuing.
            if (quit.get()) {
                return;
            }
            quit.set(true);
            // Can be called from the decode thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getApp(), R.string.media_decoder_occur_errors, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void run() {
            long feedCount = 0;
            long frameRate = this.frameRate;
            Packet packet;
            int inBufferIndex;
            int outBufferIndex;

            while (!quit.get()) {
                if (packetList.size() > 0) { // 有数据帧
                    // The timestamp comes from how many packets have been taken, not from the
                    // stream: at 25 fps the third packet (feedCount 2) gets 1000000 × 2 / 25 =
                    // 80000, and config blocks count as packets too.
                    packet = packetList.remove(0);

                    // 喂数据
                    packet.pts = (1000000 * feedCount) / frameRate;
                    ++feedCount;
                    try {
                        // The same packet is offered again while feedBuffer returns 0; -1 or any
                        // other value ends its loop, and each pass also tries to drain and render
                        // one output frame.
                        while (!packet.feedOver) {
                            inBufferIndex = decoder.feedBuffer(packet.buffer, packet.offset, packet.sampleSize, packet.pts);
                            switch (inBufferIndex) {
                                case -1: // 没有可输入的缓冲区，丢弃数据
                                    packet.feedOver = true;
                                    break;
                                case 0: // 输入包只包含部分数据
                                    break;
                                default: // 成功
                                    packet.feedOver = true; // 数据已经输入完成
                                    break;
                            }
                            // 立即解码
                            outBufferIndex = decoder.decodeVideo();
                            // Only a non-negative output index is a decoded frame ready to render.
                            if (outBufferIndex >= 0) {
                                decoder.render(outBufferIndex);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // The error sets quit, which ends the loop; the decoder itself is stopped
                        // later by stopPlayback, while exceptions of other types are not caught
                        // here.
                        setCodecError();
                    }
                } else { // 无数据帧
                    try {
                        // 解码视频
                        outBufferIndex = decoder.decodeVideo();
                        // With the queue empty the loop keeps polling the decoder without
                        // sleeping, so frames still pending in the decoder are rendered.
                        if (outBufferIndex >= 0) {
                            decoder.render(outBufferIndex);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        setCodecError();
                    }
                }
            }
        }
    }
}
