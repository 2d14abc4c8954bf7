package com.bradavo.audio;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// utility class for use with the bradavo audio stream
// handles various conversions necessary to do audio work
//
public class Utils {

    /**
     * This state is static and shared by every caller. wavePos keeps advancing across calls, so
     * the substituted signal continues from frame to frame.
     */
    static int wavePos = 0;
    static byte[] testWave = null;
    
    static void subsSine(byte[] buffer) {
        try {
            short[] pcm = new short[buffer.length/2];
            
            for (int i=0; i< pcm.length; i++) {
                // The amplitude 16000 stays inside the short range of -32768 to 32767.
                double x = 16000 * Math.sin((2*Math.PI*wavePos++)/0.3);
                pcm[i] = (short) x;
            }
            // convert to little endian byte array
            samplesToLittleEndian(pcm, buffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void setTestWave(String fileName) throws Exception {
        if (fileName != null) {
            try {
                AudioInputStream in = AudioSystem.getAudioInputStream(new File(fileName));
                // All the wave's bytes are taken. They are substituted as raw bytes, with no
                // format conversion.
                byte[] buf = in.readAllBytes();
                in.close();
                testWave = buf;
            }
            catch (Exception x) {
                throw new Exception("wave load error "+x.getMessage());
            }
        }
        else {
            testWave = null;
        }
        wavePos = 0;
    }
        
    static void subsWave(byte[] buffer) {
        if (testWave != null) {
            int bufLen = buffer.length;
            for (int i=0; i< bufLen; i++)
                buffer[i] = testWave[wavePos++ % testWave.length];
        }
        else {
            subsSine(buffer);
        }
    }
        
    /* take a little endian byte array and use it to fill a short array */    
    static void littleEndianToSamples(byte[] b, short[] s) throws Exception{
        int len = s.length;
        if (2*len != b.length) throw new Exception("byte array sizes do not match");
        for (int i=0; i< len; i++) {
            // The high byte keeps its sign and the low byte is masked to avoid sign extension. For
            // example, 0x34,0x12 gives 0x1234, and 0xFF,0xFF gives -1.
            s[i] = (short) ((b[2*i+1]<<8)+(0xFF & b[2*i]));
        }    
    }    

    /* take a short array and use it to fill a little endian byte array */    
    static void samplesToLittleEndian(short[] s, byte[] b) throws Exception{
        int len = s.length;
        if (2*len != b.length) throw new Exception("byte array sizes do not match");
        for (int i=0; i< len; i++) {
            b[2*i] = (byte) (0xFF & s[i]);
            // >> binds tighter than &, so this takes the high byte of the sample.
            b[2*i+1] = (byte) (0xFF & s[i]>>8);
        }    
    }    
    
    /* take a little endian byte array and use it to fill an int array */    
    static void littleEndianToSamples(byte[] b, int[] s) throws Exception{
        int len = s.length;
        if (2*len != b.length) throw new Exception("byte array sizes do not match");
        for (int i=0; i< len; i++) {
            // The int results stay within the signed 16-bit range, the same as the short version.
            s[i] = (b[2*i+1]<<8)+(0xFF & b[2*i]);
        }    
    }    

    /* take a int array and use it to fill a little endian byte array */    
    static void samplesToLittleEndian(int[] s, byte[] b) throws Exception{
        int len = s.length;
        if (2*len != b.length) throw new Exception("byte array sizes do not match");
        for (int i=0; i< len; i++) {
            b[2*i] = (byte) (0xFF & s[i]);
            b[2*i+1] = (byte) (0xFF & s[i]>>8);
        }    
    }    
    
    // just for debugging
    // obtain string representation of binary data
    static String byteDump(byte[] b, int digitCount) {
        String s = "";
        for (int i=0; i< b.length; i++) {
        
            // output digitCount of elements
            if (i >= digitCount) {
            
                // do a checksum
                int cr=0;
                for (int j=0; j< b.length; j++) {
                    // Each step shifts left by 2 and keeps bits 8-15 before ORing in the next
                    // byte, so the checksum fits in 16 bits and only the last few bytes affect it.
                    cr = 0xff00 & (cr << 2);
                    cr = cr | (0xFF & b[j]);
                }
                s += "...(len:" +b.length + ", chsm: " + Integer.toHexString(cr) + ")";
                break;
            }
            s+= " "+Integer.toHexString((0xFF & b[i]));
        }
        return s;
    }
}
