/*
 * Checks ScreenRecorder's delivery to stream listeners. One test covers SPS and PPS placed ahead
 * of key frames, and a listener that joins late receiving nothing until the next key frame. Others
 * cover the size and bitrate chosen for low quality, and an HVEncoder that stops encoding after a
 * codec error. The shared ScreenRecorder instance is started once for each listener and stopped
 * once for each; frames reach listeners only through the ScreenStream callbacks the test calls
 * itself.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * MediaCodec has no input surface and there is no MediaProjection in Robolectric, so the stream's
 * encoder does not run. The test registers listeners through ScreenRecorder.start (whose
 * ScreenStream then fails to start its encoder quietly) and feeds that ScreenStream's encoder
 * callbacks by hand, as HVEncoder's thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ScreenRecorderTest {

    /**
     * Each parameter set begins with the 4-byte start code 0, 0, 0, 1.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 1, 2};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, 3};

    /** Does what RemoteControlService's stream does: MsgLiveOpen facts, then copyWithHeader. */
    private static final class Client implements ScreenRecorder.OnStreamListener {
        /**
         * events logs each callback in order, and frames keeps the bytes copyWithHeader wrote for
         * each data callback.
         */
        final List<String> events = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();

        @Override
        public void onStreamStarted(ScreenRecorder recorder, MediaFormat format) {
            events.add("start " + recorder.getWidth() + "x" + recorder.getHeight() + " " + recorder.getBitrate()
                    + " " + Arrays.toString(recorder.getSPSPPS()));
        }

        @Override
        public void onStreamData(ScreenRecorder recorder, byte[] buffer, int offset, int length, long pts, int flags) {
            // 4096 spare bytes leave room for whatever header copyWithHeader puts in front of the
            // payload.
            byte[] out = new byte[length + 4096];
            int n = recorder.copyWithHeader(buffer, offset, length, flags, out);
            // The copy is trimmed to n, the count copyWithHeader reports as written.
            frames.add(Arrays.copyOf(out, n));
            events.add("data");
        }

        @Override
        public void onStreamStoped(ScreenRecorder recorder) {
            events.add("stop");
        }
    }

    private static void frame(ScreenStream stream, int flags, byte[] data) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, the whole array as size, presentation time 0 and the given flags.
        info.set(0, data.length, 0, flags);
        stream.onOutputEncodedData(ByteBuffer.wrap(data), info);
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, o, p.length);
            o += p.length;
        }
        return out;
    }

    @Test
    public void listenersGetSpsPpsBeforeKeyFramesAndLateOnesStartAtAKeyFrame() throws Exception {
        // getInstance returns one shared recorder, so every start here is matched by a stop.
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        Client first = new Client();
        Client late = new Client();
        recorder.setVideoSize(ScreenRecorder.VideoSize.MAX_720P);
        recorder.start(RuntimeEnvironment.getApplication(), null, first);
        // screenStream is private, so it is read by reflection. Renaming that field breaks this
        // test.
        Field f = ScreenRecorder.class.getDeclaredField("screenStream");
        f.setAccessible(true);
        ScreenStream stream = (ScreenStream) f.get(recorder);

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        // The codec config carries the SPS in csd-0 and the PPS in csd-1. These are the bytes
        // getSPSPPS and the key-frame header repeat.
        stream.onCodecConfig(format);
        // The first key frame after the config reaches first with SPS and PPS in front of it, as
        // frames.get(0) shows.
        frame(stream, MediaCodec.BUFFER_FLAG_KEY_FRAME, new byte[]{9, 9});
        frame(stream, 0, new byte[]{7});

        // late joins after the non-key frame 7. Frame 6 is not delivered to it, and its first data
        // is key frame 5.
        recorder.start(RuntimeEnvironment.getApplication(), null, late);
        frame(stream, 0, new byte[]{6});
        frame(stream, MediaCodec.BUFFER_FLAG_KEY_FRAME, new byte[]{5});

        // The recorder stays active until both listeners have stopped; isActivated is false after
        // the second stop.
        recorder.stop(first, false);
        recorder.stop(late, false);

        // A 1920x1080 screen limited to 720p, at 2048 bit/s per line of the short side.
        String started = "start 1280x720 1474560 " + Arrays.toString(concat(SPS, PPS));
        // With 720 as the short side, the bitrate is 720 × 2048 = 1474560. first gets all four
        // frames, and only the first of them carries SPS and PPS.
        assertEquals(Arrays.asList(started, "data", "data", "data", "data", "stop"), first.events);
        assertArrayEquals(concat(SPS, PPS, new byte[]{9, 9}), first.frames.get(0));
        assertArrayEquals(new byte[]{7}, first.frames.get(1));
        assertArrayEquals(new byte[]{6}, first.frames.get(2));
        assertEquals(Arrays.asList(started, "data", "stop"), late.events);
        // late gets one frame: SPS and PPS, then 5.
        assertArrayEquals(concat(SPS, PPS, new byte[]{5}), late.frames.get(0));
        assertFalse(recorder.isActivated());
    }

    @Test
    public void lowQualityIsLimitedTo720p() {
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        Client client = new Client();
        recorder.setVideoSize(ScreenRecorder.VideoSize.MAX_720P_LOW_QUALITY);
        recorder.start(RuntimeEnvironment.getApplication(), null, client);
        String size = recorder.getWidth() + "x" + recorder.getHeight() + " " + recorder.getBitrate();
        recorder.stop(client, false);
        // Low quality keeps the 1280x720 size of a 720p cap but uses a bitrate of 512000.
        assertEquals("1280x720 512000", size);
    }

    /** A codec error ends the encoder's thread, and the encoder no longer claims to encode. */
    @Test
    public void encoderEndsOnACodecError() throws Exception {
        // Registers an AVC encoder named "avc" that accepts 32x32 input in YUV420 semi-planar
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The codec throws on every buffer, so the first frame fed in triggers the error.
        ShadowMediaCodec.addEncoder("avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            throw new IllegalStateException("codec error");
        }));
        HVEncoder encoder = new HVEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32, 15, 100000, null);
        encoder.configure();
        encoder.start();
        // 32 * 32 * 3 / 2 = 1536 bytes, the size of one 4:2:0 frame at 32x32.
        encoder.feedBuffer(new byte[32 * 32 * 3 / 2]);
        // The test waits up to 200 × 10 ms, two seconds in all, for the encoder thread to notice
        // the error and stop.
        for (int i = 0; i < 200 && encoder.isEncoding(); i++) Thread.sleep(10);
        assertFalse(encoder.isEncoding());
        // stop is still called after the thread has ended, and the test expects it to return
        // without throwing.
        encoder.stop();
    }
}
