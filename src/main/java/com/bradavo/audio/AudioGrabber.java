package com.bradavo.audio;

import com.bradavo.util.ErrorDialog;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

// this class uses the default audio input device to read in audio and package audio
// data into packets that are forwarded to the AudioListener
//
public class AudioGrabber  {
    Codec codec;
	AudioPump pump;
    AudioListener listener;
    int packet;
        
    public AudioGrabber (String codecName, AudioListener l) throws Exception {
        codec = Codec.getInstance(codecName);
        listener = l;
        packet = 0;
        pump = new AudioPump(4); // NOTE *** this should depend on the codec
    }

    void output(String msg) {
        if (listener != null)
            listener.audioEvent("grabber-thread" , msg);
    }

    // starts the capture thread
    public void startCapture () {
		pump.startCapture();
    }
    
	// stops the capture thread
    public synchronized void stopCapture() {
        pump.stopCapture();
    }

    public void dispose() {
        stopCapture();
    }

    boolean injectWave = false;
    public void setTestMode(boolean b) { injectWave = b; }
    
    /**
     * Capture thread. Each packet sent to the listener holds noFrames coded frames.
     */
    class AudioPump implements Runnable {
        int noFrames;
        boolean running = false;
    
        AudioPump(int noFrames) {
            this.noFrames = noFrames;
        }
        
        /**
         * running is set before the thread starts, so a repeated start does not spawn a second
         * capture thread.
         */
        synchronized void startCapture() {
            if (!running) {
                Thread thread = new Thread(this);
                running = true;
                thread.start();
            }
        }
        /**
         * This only clears the flag. The thread exits after its current read returns, then sends
         * the end marker.
         */
        synchronized void stopCapture() {
            running = false;
        }

        public void run () {
            TargetDataLine line = null;
            try {
                String codecName = codec.getName();
                output("starting audio capture - codec "+codecName);
            
                // send codec name
                byte[] codecMsg = codecName.getBytes();
                // The first message is the codec name as bytes in the platform default charset.
                // The renderer takes the first packet it receives as that name.
                listener.audioPacket(packet++, codecMsg);
            
            
                // This local shadows the field, so the encoding below uses a fresh instance and
                // not the one built in the constructor.
                Codec codec = Codec.getInstance(codecName); // obtain new codec instance
            
                // find the encoder format
                AudioFormat format = codec.getFormat();
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            
                // check line support
                if (!AudioSystem.isLineSupported(info)) {
                    throw new Exception("recording format not supported: "+info);
                }
            
                // get audio devices ( just default audio source)
                line = (TargetDataLine)AudioSystem.getLine(info);
                int micBufLen  = line.getBufferSize();
                // Reads are a quarter of the device's default buffer, and that same size is
                // requested when the line is opened.
                int readLen = micBufLen / 4;
                output("opening line with buffer size "+readLen);
                line.open(format, readLen);
                output("finished opening");
                
                // length of frames and input packet
                int frameLen =  codec.getRawFrameLen();
                int packetLen = codec.getCodedFrameLen();
            
                output("buffer lens "+micBufLen +" and "+ readLen);
                
                // working buffers
                byte[] micData = new byte[frameLen];
                byte[] encData = new byte[packetLen];
                // With NullCodec and four frames this is 4 * 1600 = 6400 bytes per packet.
                byte[] pktData = new byte[noFrames * packetLen];
            
                int read = 0;
                line.start();
                int enc_sgl=0; // num bytes read into single frame
                int enc_pkt = 0; // num bytes read into packet
                // The codec-name message already used id 0, and this reset gives the first audio
                // packet id 0 too.
                packet = 0;
            
                while(running) {
                    // read pcm data
                    int toRead = readLen;
                    // Never read past the end of the current frame. A short read leaves a partial
                    // frame that later reads complete.
                    if (toRead > (frameLen - enc_sgl)) toRead = frameLen - enc_sgl;
                    read = line.read(micData, enc_sgl, toRead);
                    if ( read < 0 ) throw new Exception("read error on audio input stream");
                    enc_sgl += read;
                    // if have full frame, encode
                    if (enc_sgl == frameLen) {
                        if (injectWave)
                            Utils.subsWave(micData);
                        codec.encode(micData, encData);
                        enc_sgl=0;
                        // copy encoded data to packet buffer
                        for (int i= 0; i< packetLen; i++) pktData[enc_pkt+i] = encData[i];
                        enc_pkt += packetLen;
                        // if have packet length then send
                        if (enc_pkt == pktData.length) {
                            enc_pkt=0;
                            // debugging code ***
                            
                            if (true)
                                for (int i=0;i<pktData.length;i+=packetLen) {
                                    byte[] frame = new byte[packetLen];
                                    for (int j=0;j<packetLen;j++) frame[j] = pktData[i+j];
                                    output("coded frame "+ Utils.byteDump(frame, 4));
                                }
    
                            // The same pktData array is refilled for the next packet, so a
                            // listener that keeps the data must copy it. AudioData does this.
                            listener.audioPacket(packet, pktData);
                            output("sent packet "+packet);
                            packet++;
                        }
                    }
                }
                // A zero-length packet marks the end of the stream, and the renderer stops when it
                // gets one.
                listener.audioPacket(packet, new byte[0]); // end of data marker
                output("grabber finished on packet "+packet);
                line.stop();
                line.close();
            }
            catch (Exception x) {
                // After a failure no end marker is sent, and the line is closed.
                running = false;
                if (line != null)
                    line.close();
                ErrorDialog.reportException(getClass(), x);
            }
            output("finished");
        
        }
	}
}
