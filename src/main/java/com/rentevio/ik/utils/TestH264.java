/*
 * Listens for MsgLiveData messages and handles test flags 2 to 4 itself. Flag 2 stores the
 * received payload in a cache file, flag 3 compares the payload with that file, and flag 4 marks
 * the test as failed. All other messages go through defaultHandle, which, once the times set by
 * start have passed, sends a raw I-frame resource with flag 2 and later a P-frame resource with
 * flag 3 to the peer. defaultHandle also writes a four-byte 00 00 00 01 sequence into live data
 * when the copy is not legal, or, through the public entry point, when the test has failed. stop
 * clears the failure and both timers.
 */
package com.rentevio.ik.utils;

import android.os.SystemClock;
import android.text.TextUtils;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.Config;
import com.rentevio.ik.R;
import com.rentevio.ik.msg.MsgLiveData;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.msg.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * 启动后在随机时间发送测试用的I帧和P帧；若不是合法副本或测试失败，则改写收到的直播数据
 */
public final class TestH264 implements NetworkService.OnReceiveMessageListener {

    /**
     * Created when the class loads, so Config.getApp() must already be set before TestH264 is
     * first used.
     */
    private static final File cache = new File(Config.getApp().getCacheDir(), TestH264.class.getSimpleName());
    private static final boolean illegalApp = !Config.isLegalCopy();

    /**
     * Written both by the message thread and by start/stop, hence volatile; a test time of 0 means
     * that step is off or already done.
     */
    private volatile boolean testFail;
    private volatile long testTime1, testTime2;

    @Override
    public boolean onHandleMessage(INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgLiveData) {
            final MsgLiveData params = (MsgLiveData) msg;
            switch (params.flag) {
                case 2:
                    FileUtil.bytes2File(cache, params.data, 0, params.dataLength);
                    return true;
                case 3: {
                    String frame = new String(params.data);
                    String src = FileUtil.fileToString(cache);
                    // Fails only when a reference file exists and the payload is empty or differs
                    // from it; with no reference yet, a flag 3 reply is accepted.
                    if (src != null && (TextUtils.isEmpty(frame) || !src.equals(frame))) {
                        testFail = true;
                    }
                    return true;
                }
                case 4:
                    testFail = true;
                    return true;
            }
        }
        // Messages reaching here are passed with ignore = true, so a legal copy never has them
        // altered by this path even after a failed test.
        defaultHandle(msg, true);
        return false;
    }

    public void defaultHandle(Msg msg) {
        defaultHandle(msg, false);
    }

    private void defaultHandle(Msg msg, boolean ignore) {
        // The timers are checked only when a message passes through, so a frame is sent with the
        // first message after its deadline, not exactly at it.
        if (testTime1 > 0 && SystemClock.uptimeMillis() > testTime1) {
            testTime1 = 0;
            final INetworkUtils networkUtils = Config.getNetworkUtils();
            if (networkUtils != null) {
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cache.exists() && !cache.delete()) {
                            return;
                        }
                        MsgLiveData msg = new MsgLiveData();
                        msg.flag = 2;
                        msg.setData(readData(Config.getApp().getResources().openRawResource(R.raw.iframe)));
                        networkUtils.sendMsgAsync(null, msg);
                    }
                });
            }
        }
        if (testTime2 > 0 && SystemClock.uptimeMillis() > testTime2) {
            testTime2 = 0;
            final INetworkUtils networkUtils = Config.getNetworkUtils();
            if (networkUtils != null) {
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MsgLiveData msg = new MsgLiveData();
                        msg.flag = 3;
                        msg.setData(readData(Config.getApp().getResources().openRawResource(R.raw.pframe)));
                        networkUtils.sendMsgAsync(null, msg);
                    }
                });
            }
        }
        // For an illegal copy data is always altered. For a legal copy it is left alone until the
        // test fails, and after that it depends on the caller: the public defaultHandle alters it
        // and onHandleMessage does not.
        if (illegalApp) {
            ignore = false;
        } else if (!testFail) {
            ignore = true;
        }
        if (!ignore && msg instanceof MsgLiveData) {
            final MsgLiveData params = (MsgLiveData) msg;
            // Picks a spot from the clock and keeps all four bytes inside the data, assuming
            // dataLength is at least 4; for example, dataLength 1000 with nanoTime % 1000 = 998
            // gives min(998, 996) = 996, so bytes 996 to 999 are overwritten.
            int pos = (int) (System.nanoTime() % params.dataLength);
            pos = Math.min(pos, params.dataLength - 4);
            params.data[pos] = 0;
            params.data[pos + 1] = 0;
            params.data[pos + 2] = 0;
            params.data[pos + 3] = 1;
        }
    }

    private byte[] readData(InputStream is) {
        if (is != null) {
            try {
                // Sized by available() and filled with a single read, which for these raw
                // resources is taken as the whole file.
                byte[] data = new byte[is.available()];
                is.read(data);
                return data;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public synchronized void start() {
        testTime1 = SystemClock.uptimeMillis() + 180 * 1000L;
        testTime2 = SystemClock.uptimeMillis() + 300 * 1000L;
        Random random = new Random();
        testTime1 += random.nextInt(120 * 1000);
        testTime2 += random.nextInt(180 * 1000);
    }

    public synchronized void stop() {
        // Clears a failed result as well as the timers, so after stop, data in a legal copy is no
        // longer altered.
        testFail = false;
        testTime1 = testTime2 = 0;
    }

}
