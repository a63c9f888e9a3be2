/*
 * Two checks on the AAC audio path. The first reads back, field by field, the 7-byte ADTS header
 * that AudioRecorder.copyWithHeader writes in front of a frame. The second stops an HAEncoder,
 * backed by a registered pass-through AAC codec, while chunks are still queued. In that test the
 * listener holds the encoder's output thread until stop begins, and each output frame is
 * identified by its first byte.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioRecorderTest {

    @Test
    public void copyWithHeaderPutsAnAdtsHeaderBeforeTheAacFrame() {
        AudioRecorder recorder = AudioRecorder.getInstance();
        byte[] src = new byte[300];
        for (int i = 0; i < src.length; i++) src[i] = (byte) i;
        // dst is sized exactly for the 7-byte header plus the 290 payload bytes.
        byte[] dst = new byte[7 + 290];

        // Copies src[10..299] after the header and returns the total written: 7 + 290 = 297.
        int n = recorder.copyWithHeader(src, 10, 290, dst);

        assertEquals(297, n);
        int h0 = dst[0] & 0xFF, h1 = dst[1] & 0xFF, h2 = dst[2] & 0xFF, h3 = dst[3] & 0xFF;
        int h4 = dst[4] & 0xFF, h5 = dst[5] & 0xFF, h6 = dst[6] & 0xFF;
        assertEquals(0xFFF, (h0 << 4) | (h1 >> 4));       // syncword
        assertEquals(0, (h1 >> 1) & 0x7);                  // MPEG-4, layer 0
        assertEquals(1, h1 & 1);                           // no CRC
        assertEquals(1, h2 >> 6);                          // AAC LC
        assertEquals(4, (h2 >> 2) & 0xF);                  // 44100 Hz
        assertEquals(recorder.getChannels(), ((h2 & 1) << 2) | (h3 >> 6));
        // The 13-bit length is split across the low 2 bits of h3, all of h4 and the top 3 bits of
        // h5, and it counts the header: 297.
        assertEquals(297, ((h3 & 3) << 11) | (h4 << 3) | (h5 >> 5)); // frame length with header
        assertEquals(0x7FF, ((h5 & 0x1F) << 6) | (h6 >> 2));         // buffer fullness: VBR
        for (int i = 0; i < 290; i++) {
            // Payload byte i equals 10 + i, which shows the copy begins at src offset 10.
            assertEquals((byte) (10 + i), dst[7 + i]);
        }
    }

    /**
     * The AAC encoder (a codec passing the PCM through) is stopped while chunks wait in its queue:
     * they are encoded before the end of the stream.
     */
    @Test
    public void encoderStopEncodesTheChunksStillQueued() throws Exception {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // Registers an encoder named "aac" so HAEncoder can find one for this format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The codec copies its input to its output, so each encoded frame begins with the fill
        // byte of the chunk it came from.
        ShadowMediaCodec.addEncoder("aac", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        final List<Byte> frames = Collections.synchronizedList(new ArrayList<Byte>());
        // A one-element array lets the anonymous listener refer to the encoder before the
        // constructor call has returned.
        final HAEncoder[] encoder = new HAEncoder[1];
        encoder[0] = new HAEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1, 64000, new HAEncoder.OnMediaInfoListener() {
            public void onReleaseBuffer(byte[] data) {
                // the caller takes a moment with the first chunk: stop comes before the next one
                while (encoder[0].isEncoding()) Thread.yield();
            }

            public void onCodecConfig(MediaFormat mediaFormat) {
            }

            public void onOutputEncodedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                // Only the first byte of each output is recorded. The sequence 1, 2, 3, 4 shows
                // that no chunk was lost or reordered.
                frames.add(byteBuffer.get(byteBuffer.position()));
            }
        });
        encoder[0].start();
        // Four 2048-byte chunks, filled with 1, 2, 3 and 4.
        for (int i = 1; i <= 4; i++) {
            byte[] chunk = new byte[2048];
            Arrays.fill(chunk, (byte) i);
            encoder[0].feedBuffer(chunk);
        }
        // frames is checked straight after stop returns, so stop must have finished encoding the
        // queued chunks and delivered their output by then.
        encoder[0].stop();
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3, (byte) 4), frames);
    }
}
