/*
 * Passes PCM bytes through unchanged, so raw and coded frames are both 2 times 800 = 1600 bytes, a
 * tenth of a second at 8000 samples per second, and the rate is 8000 times 2 = 16000 bytes per
 * second.
 */
package com.bradavo.audio;

import javax.sound.sampled.AudioFormat;

// NULL codec, passes frames of 800 samples (1600 bytes) through unchanged
public class NullCodec extends Codec {
    AudioFormat fmt;
    private int frameSamps = 800;
    
    public NullCodec(String name)  {
        super(name);
        fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 1,  2, 8000.0F, false);
    }

    public int  getRawFrameLen()  throws Exception {
        return 2*frameSamps;
    }
    public int  getCodedFrameLen()  throws Exception {
        return 2*frameSamps ;
    }
    public int  getBytesPerSecond() {
        return 16000;
    }

    protected void initCodec(String id) throws Exception {}
    protected void dispose() {}
    public AudioFormat getFormat() { return fmt; }
    
    public void encode (byte[] data, byte[] enc_data) throws Exception {
        // Both arrays must have the same length; callers size them from the two frame lengths,
        // which are equal here.
        if (data.length != enc_data.length) throw new Exception("dimension mismatch");
        for (int i=0; i< data.length; i++) {
            enc_data[i] = data[i];
        }
    }
    public void decode (byte[] enc_data, byte[] raw) throws Exception {
        if (raw.length != enc_data.length) throw new Exception("dimension mismatch");
        for (int i=0; i< enc_data.length; i++) {
            raw[i] =  enc_data[i];
        }
    }
}
