package com.rentevio.media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioRecorderTest {

    @Test
    public void copyWithHeaderPutsAnAdtsHeaderBeforeTheAacFrame() {
        AudioRecorder recorder = AudioRecorder.getInstance();
        byte[] src = new byte[300];
        for (int i = 0; i < src.length; i++) src[i] = (byte) i;
        byte[] dst = new byte[7 + 290];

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
        assertEquals(297, ((h3 & 3) << 11) | (h4 << 3) | (h5 >> 5)); // frame length with header
        assertEquals(0x7FF, ((h5 & 0x1F) << 6) | (h6 >> 2));         // buffer fullness: VBR
        for (int i = 0; i < 290; i++) {
            assertEquals((byte) (10 + i), dst[7 + i]);
        }
    }
}
