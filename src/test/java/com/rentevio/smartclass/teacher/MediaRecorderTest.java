package com.rentevio.smartclass.teacher;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenRecorder;
import com.rentevio.media.ScreenStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Screen recording muxes what ScreenRecorder and AudioRecorder hand out. Neither codec runs in
 * Robolectric, so their outputs are fed by hand (the ScreenStream's encoder callbacks and
 * AudioRecorder's source callback); MediaMuxer is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The screen's and the microphone's encoders as started: their formats handed out; returns the
     * screen stream, whose encoded frames frame() feeds.
     */
    private static ScreenStream configuredStreams() throws Exception {
        Field f = ScreenRecorder.class.getDeclaredField("screenStream");
        f.setAccessible(true);
        ScreenStream stream = (ScreenStream) f.get(ScreenRecorder.getInstance());
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68}));
        stream.onCodecConfig(video);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        AudioRecorder.getInstance().onStarted(audio);
        return stream;
    }

    private static void frame(ScreenStream stream, int flags, long pts) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 2, pts, flags);
        stream.onOutputEncodedData(ByteBuffer.wrap(new byte[]{1, 2}), info);
    }

    @Test
    public void pausesAtANonKeyFrameAndResumesAtAKeyFrameWithoutTheGap() throws Exception {
        final List<String> events = new ArrayList<>();
        MediaRecorder recorder = new MediaRecorder(tmp.newFolder("ScreenRecords"));
        recorder.start(RuntimeEnvironment.getApplication(), null, new MediaRecorder.Listener() {
            public void onStarted() { events.add("started"); }
            public void onPaused() { events.add("paused"); }
            public void onResume() { events.add("resume"); }
            public void onStoped() { events.add("stoped"); }
        });
        ScreenStream stream = configuredStreams();

        frame(stream, 0, 5000000);                                  // before the first key frame: dropped
        frame(stream, MediaCodec.BUFFER_FLAG_KEY_FRAME, 10000000);  // time 0
        frame(stream, 0, 12000000);
        assertEquals(2000000, recorder.getPts());
        recorder.pause();
        frame(stream, 0, 14000000);                                 // pauses here
        recorder.resume();
        frame(stream, 0, 18000000);                                 // waits for a key frame
        frame(stream, MediaCodec.BUFFER_FLAG_KEY_FRAME, 20000000);  // 6 s gap left out
        assertEquals(4000000, recorder.getPts());
        recorder.stop();

        assertEquals(Arrays.asList("started", "paused", "resume", "stoped"), events);
        assertTrue(recorder.getMediaFile().getName().endsWith(".mp4"));
    }
}
