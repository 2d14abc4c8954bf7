/*
 * Sends every codec operation except getFormat to native methods from a library that is loaded
 * once, when the class is initialized; the codec's native state is held through codecData.
 */
package com.bradavo.audio;

import javax.sound.sampled.AudioFormat;

// codec backed by the native library "BradavoCodec"
class NativeGSMCodec extends Codec {
        static {
        System.loadLibrary("BradavoCodec");
    }

    /**
     * Native code reads and writes this field by name; it starts at 0 and is otherwise managed
     * only by the native side.
     */
    private long codecData = 0; // must not change name of this variable, native code does
    AudioFormat fmt;
    
    public NativeGSMCodec(String name) throws Exception {
        super(name);
        initCodec(name);

        fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0F, 16, 1,  2, 8000.0F, false);
    }

    /**
     * Frees native resources through dispose when the object is garbage collected.
     */
    public void finalize() {
        dispose();
    }

    public AudioFormat getFormat() { return fmt; }
    
    protected native void initCodec(String id) throws Exception;
    public native int getBytesPerSecond(); 
    public native int  getRawFrameLen()  throws Exception;
    public native int  getCodedFrameLen()  throws Exception;
    public native void encode (byte[] data, byte[] enc_data) throws Exception;
    public native void decode (byte[] enc_data, byte[] raw) throws Exception;
    protected native void dispose();
}
