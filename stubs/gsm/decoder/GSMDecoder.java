/*
 * Stand-in for gsm.decoder.GSMDecoder, the GSM 06.10 decoder that GSMCodec uses and that no
 * registry serves. It hands the decoding to Tritonus's org.tritonus.lowlevel.gsm.GSMDecoder.
 */
package gsm.decoder;

import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

public class GSMDecoder {
    private final org.tritonus.lowlevel.gsm.GSMDecoder coder = new org.tritonus.lowlevel.gsm.GSMDecoder();
    private final byte[] pcm = new byte[320];

    /** Decodes one 33-byte frame into 160 samples. */
    public short[] decode(byte[] frame) throws InvalidGSMFrameException {
        coder.decode(frame, 0, pcm, 0, false);
        short[] samples = new short[160];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xFF));
        return samples;
    }
}
