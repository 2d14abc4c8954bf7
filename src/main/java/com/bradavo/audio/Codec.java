/*
 * Base for frame codecs, chosen by name through getInstance, which builds a new object on each
 * call. Callers size their buffers from getRawFrameLen (PCM bytes per frame) and getCodedFrameLen
 * (coded bytes per frame), then pass one whole frame at a time to encode or decode, with PCM in
 * the format getFormat reports.
 */
package com.bradavo.audio;

import javax.sound.sampled.AudioFormat;

// base class for a factory - creates channel encoding algorithms
// the codec is selected by name i.e. gsm-native, gsm or null
public abstract class Codec {
    String name;
    
    Codec(String n) {
        name = n;
    }

    /* create a new codec instances */
    public static Codec getInstance(String name) throws Exception {
        Codec codec = null;
        try {
            if (name == null) {
                throw new Exception("null parameter to Codec.getInstance");
            }
            else if (name.equals("gsm-native"))
                codec = new NativeGSMCodec(name);
            else if (name.equals("gsm"))
                codec = new GSMCodec(name);
            else if (name.equals("null"))
                codec = new NullCodec(name);
                
            // Any name other than the three listed leaves codec null and lands here; the catch
            // prints the trace and rethrows only the message.
            if (codec == null) {
                throw new Exception("cannot find codec: "+name);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        return codec;
    }
    
    public abstract AudioFormat getFormat(); 
    protected abstract void initCodec(String name) throws Exception;
        
    public String getName() {
        return name;
    }

    public abstract int getBytesPerSecond();
    public abstract int getRawFrameLen() throws Exception;
    public abstract int getCodedFrameLen() throws Exception;
	public abstract void encode(byte[] raw, byte[] coded) throws Exception;
    public abstract void decode(byte[] coded, byte[] raw) throws Exception;
    protected abstract void dispose();
}
