/*
 * Stand-in for gsm.encoder.Encoder, the GSM 06.10 encoder that GSMCodec uses and that no
 * registry serves. It hands the coding to Tritonus's org.tritonus.lowlevel.gsm.Encoder.
 */
package gsm.encoder;

public class Encoder {
    private final org.tritonus.lowlevel.gsm.Encoder coder = new org.tritonus.lowlevel.gsm.Encoder();

    /** Samples (16-bit) in one frame. */
    public int getInputFrameLength() {
        return 160;
    }

    /** Bytes in one coded frame. */
    public int getOutputFrameLength() {
        return 33;
    }

    public void encode(short[] samples, byte[] frame) {
        coder.encode(samples, frame);
    }
}
