/*
 * Exercises the codecs and AudioRenderer without any hub. A 440 Hz tone is built as little-endian
 * bytes and passed frame by frame through encode and decode, and its RMS energy after the first
 * frames is compared with the input's; the null codec must instead return its input byte for byte.
 * The renderer test feeds a codec-name packet, three coded frames and an empty packet, twice,
 * checking that the played file grows by each stream's decoded length and is closed in between.
 * Unknown and null codec names must be refused with specific messages.
 */
package com.bradavo.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradavo.hub.TestControl;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class CodecTest {

    /** a 440 Hz tone of amplitude 8000 as little-endian 16-bit samples at 8000 a second */
    static byte[] tone(int bytes) throws Exception {
        // bytes / 2 samples; an odd byte count leaves the last byte zero.
        short[] pcm = new short[bytes / 2];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        byte[] b = new byte[bytes];
        Utils.samplesToLittleEndian(pcm, b);
        return b;
    }

    static double rms(byte[] b, int from) throws Exception {
        // Only whole samples from byte offset from onwards are decoded and averaged.
        short[] pcm = new short[(b.length - from) / 2];
        byte[] part = new byte[pcm.length * 2];
        System.arraycopy(b, from, part, 0, part.length);
        Utils.littleEndianToSamples(part, pcm);
        double sum = 0;
        for (short s : pcm)
            sum += (double) s * s;
        return Math.sqrt(sum / pcm.length);
    }

    /** codes 25 frames of a tone and checks the decoded sound keeps roughly its energy */
    static void assertKeepsTone(String name) throws Exception {
        Codec codec = Codec.getInstance(name);
        assertEquals(name, codec.getName());
        // Both GSM variants use 320-byte raw frames, 160 samples or 20 ms at 8000 a second, and
        // 33-byte coded frames; 50 frames a second at 33 bytes gives the 1650 bytes per second
        // checked below.
        int raw = codec.getRawFrameLen(), coded = codec.getCodedFrameLen();
        assertEquals(320, raw);
        assertEquals(33, coded);
        assertEquals(1650, codec.getBytesPerSecond());
        assertEquals(8000.0F, codec.getFormat().getSampleRate(), 0);
        int frames = 25;
        // 25 frames of 320 bytes: 8000 bytes, half a second.
        byte[] in = tone(frames * raw), out = new byte[frames * raw];
        byte[] rawFrame = new byte[raw], codedFrame = new byte[coded];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(in, f * raw, rawFrame, 0, raw);
            // rawFrame is reused as decode's output, so each decoded frame is copied out before
            // the next input frame overwrites it.
            codec.encode(rawFrame, codedFrame);
            codec.decode(codedFrame, rawFrame);
            System.arraycopy(rawFrame, 0, out, f * raw, raw);
        }
        // The first five frames, 1600 bytes, are left out of both sides of the comparison.
        double ratio = rms(out, 5 * raw) / rms(in, 5 * raw);
        assertTrue(name + " energy ratio " + ratio, ratio > 0.5 && ratio < 1.5);
        try {
            // A raw frame two bytes short must throw; any exception is accepted.
            codec.encode(new byte[raw - 2], codedFrame);
            fail("encoded a short frame");
        }
        catch (Exception e) {
        }
    }

    @Test
    public void gsmKeepsATone() throws Exception {
        assertKeepsTone("gsm");
    }

    @Test
    public void nativeGsmKeepsATone() throws Exception {
        assertKeepsTone("gsm-native");
    }

    @Test
    public void nullCodecPassesFramesUnchanged() throws Exception {
        Codec codec = Codec.getInstance("null");
        // The null codec's frame is 1600 bytes, a tenth of a second of 16-bit audio at 8000 a
        // second, so ten frames make 16000 bytes per second; coded and raw lengths are equal.
        assertEquals(1600, codec.getRawFrameLen());
        assertEquals(1600, codec.getCodedFrameLen());
        assertEquals(16000, codec.getBytesPerSecond());
        byte[] in = tone(1600), coded = new byte[1600], out = new byte[1600];
        codec.encode(in, coded);
        codec.decode(coded, out);
        assertArrayEquals(in, out);
        try {
            codec.decode(coded, new byte[10]);
            fail("decoded into a short frame");
        }
        catch (Exception e) {
            assertEquals("dimension mismatch", e.getMessage());
        }
    }

    /** a stream of three packets plays, and its line is released, twice over */
    @Test(timeout = 60000)
    public void rendererPlaysAShortStreamAndReleasesTheLine() throws Exception {
        // The renderer writes what it plays to the file named by soundstub.playback.
        File played = File.createTempFile("played", ".raw");
        played.deleteOnExit();
        System.setProperty("soundstub.playback", played.getPath());
        List<String> events = new CopyOnWriteArrayList<String>();
        AudioRenderer rend = new AudioRenderer();
        rend.setListener(new AudioListener() {
            public void audioEvent(String t, String m) { events.add(m); }
            public void audioPacket(int pktId, byte[] data) { }
        });
        // One tone frame is coded once and sent three times in each stream.
        byte[] frame = new byte[33];
        Codec.getInstance("gsm").encode(tone(320), frame);
        for (int stream = 1; stream <= 2; stream++) {
            // A stream is a packet holding the codec name, then coded frames, then an empty packet
            // that ends it and brings the "audio renderer finished" event.
            rend.render("gsm".getBytes());
            for (int i = 0; i < 3; i++)
                rend.render(frame);
            rend.render(new byte[0]);
            // A copy of stream that the lambda can capture, since it must be effectively final.
            int n = stream;
            assertTrue(TestControl.waitFor(10000, () -> events.stream().filter("audio renderer finished"::equals).count() == n));
            // Three frames decode to 960 bytes, so the file holds 960 after the first stream and
            // 1920 after the second.
            assertEquals(stream * 3 * 320, played.length());
            assertFalse(TestControl.isOpen(played));
        }
    }

    @Test
    public void unknownCodecIsRefused() throws Exception {
        for (String name : new String[] { "mp3", null }) {
            try {
                Codec.getInstance(name);
                fail("found codec " + name);
            }
            catch (Exception e) {
                // A null name gets its own message rather than the cannot-find message.
                assertTrue(e.getMessage().startsWith(name == null ? "null parameter" : "cannot find codec: mp3"));
            }
        }
    }
}
