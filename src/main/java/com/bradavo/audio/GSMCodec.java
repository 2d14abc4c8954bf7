/*
 * Adapts the gsm library encoder and decoder to Codec for 8 kHz mono 16-bit signed little-endian
 * PCM, converting between those bytes and short samples around each call.
 */
package com.bradavo.audio;

import gsm.decoder.GSMDecoder;
import gsm.encoder.Encoder;

import javax.sound.sampled.AudioFormat;

class GSMCodec extends Codec {
    Encoder enc;
    GSMDecoder dec;
    
    AudioFormat fmt;
    short[] speech_frame ; 

    public GSMCodec(String name) {
        super(name);
        enc = new Encoder(); 
        dec = new GSMDecoder();
        fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 1,  2, 8000.0F, false);
        // Reused sample buffer sized to one encoder input frame, so encode needs exactly twice
        // that many bytes.
        speech_frame = new short[enc.getInputFrameLength()];
    }

    public int  getRawFrameLen()  throws Exception {
        return enc.getInputFrameLength()*2;
    }
    public int  getCodedFrameLen()  throws Exception {
        return enc.getOutputFrameLength();
    }
    public int  getBytesPerSecond() {
        // Frames per second times coded bytes per frame, using integer division: a 160-sample
        // input and a 33-byte output would give 50 times 33 = 1650.
        return (8000/enc.getInputFrameLength()) * enc.getOutputFrameLength();
    }

    protected void initCodec(String id) throws Exception {}
    protected void dispose() {}
    public AudioFormat getFormat() { return fmt; }
    
    public void encode (byte[] data, byte[] enc_data) throws Exception {
        Utils.littleEndianToSamples(data, speech_frame);
        enc.encode(speech_frame, enc_data);
    }
    public void decode (byte[] enc_data, byte[] raw) throws Exception {
        short[] pcm_data = dec.decode(enc_data);
        Utils.samplesToLittleEndian(pcm_data, raw);
    }
}
