/*
 * Plays a stream of coded audio packets. render tags each packet with a running id and hands it to
 * AudioPump, which reads the first packet as a codec name and copies later packets into a queue.
 * When more than ten are queued, or an empty packet arrives, a daemon thread builds that codec,
 * opens a playback line in its format, joins packet bytes into coded frames, decodes each frame
 * and writes the PCM out. The thread ends on an empty packet, on dispose or after five idle
 * seconds, then clears the codec name so the next packet names a codec again.
 */
package com.bradavo.audio;

import com.bradavo.util.ErrorDialog;

import java.util.Date;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioRenderer {
    AudioPump pump;
    boolean started;
    int pktId;
    
    public AudioRenderer() {
        pktId = 0;
        pump = new AudioPump();
        started = false;
    }

    // add some data to the buffered audio stream, if the 
    // start threshold has been reached, then start rendering it
    // using the given codec
    public void render(byte[] data) throws Exception {
        // Ids count every call, including the codec-name packet, so in a first stream the first
        // audio packet gets id 1.
        int id = pktId++;
        pump.addToQueue(data, id);
    }

    AudioListener listener = null;
    public void setListener(AudioListener l) {
        listener = l;
    }
    
    void output(String s) {
        if (listener != null)
            listener.audioEvent("render-thread" , s);
    }

    public void dispose() {
        pump.dispose();
    }
    
    /**
     * The bytes are copied, so a caller may reuse its array once render returns; the timestamp is
     * taken when the packet is queued.
     */
    class AudioData {
        byte[] data;
        Date timeStamp;
        int id;
        AudioData (byte[] d, int i) {
            timeStamp = new Date();
            data = new byte[d.length];
            for (int j=0; j< d.length; j++) data[j] = d[j];
            id = i;
        }
    }

    class AudioPump implements Runnable {
        String codecName;
        Vector queue;
        boolean running;
        int dbgId;

        AudioPump(){
            codecName = null;
            queue = new Vector();
            running = false;
            dbgId = 0;
        }

        // the codec name is the first audio packet in the stream
        // other packets are appended to the queue which is used by the player thread
        synchronized void addToQueue(byte[] data, int id) throws Exception{


            // A null name means this packet names the codec; the render thread sets it back to
            // null when it finishes.
            if (codecName == null) {
                codecName = new String(data);

                output("codec name is "+codecName); // display codec name
            }
            else {
                queue.add(new AudioData(data, id));
                // start the audio player thread when we have more than ten packets in the queue,
                // or the end marker of a shorter stream
                if (!running && (queue.size() > 10 || data.length == 0)) {
                    if (listener != null) listener.audioEvent("render", "starting audio renderer");
                    Thread t = new Thread(this);
                    t.setDaemon(true);
                    // running is set before start while the pump lock is held, so a packet
                    // arriving meanwhile cannot launch a second thread; a three-packet stream
                    // starts only at its empty end marker.
                    running = true;
                    t.start();
                }
            }
        }

        synchronized int getQueueSize(){
            return queue.size();
        }
        /**
         * Assumes a non-empty queue; run calls it only after a size check and is the only
         * consumer.
         */
        synchronized AudioData getQueueItem()  {
            return (AudioData) queue.remove(0);
        }

        public void run() {
            SourceDataLine line = null;
            try {
                running = true;
                output("started render thread");
                // An unknown name throws here, and the error is reported through ErrorDialog
                // without any sound being played.
                Codec codec = Codec.getInstance(codecName);
                AudioFormat fmt = codec.getFormat();
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
                if (!AudioSystem.isLineSupported(info))
                    throw new Exception("line not supported");
                    
                line = (SourceDataLine) AudioSystem.getLine(info);
                line.open(fmt);
                line.start();
                
                Date startTime=null;
            
                int bytesPerSec = codec.getBytesPerSecond();
                int codedFrameLen = codec.getCodedFrameLen();
                int rawFrameLen = codec.getRawFrameLen();
                
                byte[] encData = new byte[codedFrameLen];
                byte[] pcmData = new byte[rawFrameLen];
                long read=0;
                // pos keeps a partial coded frame across packets: with the null codec's 1600-byte
                // frames, a 4000-byte packet decodes two frames and leaves pos at 800 for the next
                // packet.
                int pos=0;
                Date lastRead = new Date();
                while (running) {
                    Date now = new Date();
                    long diff = now.getTime() - lastRead.getTime();
                    lastRead = now;
                    output("loop time("+getQueueSize()+") = "+diff);
                
                    // if no data in queue then wait (should be rare)
                    Date waitStart = new Date();
                    // Polls every 100 ms; once the queue has been empty for more than 5000 ms,
                    // playback stops.
                    while (running && (getQueueSize() == 0)) {
                        Thread.sleep(100);
                        if ((new Date().getTime() - waitStart.getTime()) > 5000) {
                            output("renderer waited too long");
                            running = false;
                        }
                    }
                    // Checked again because the wait above can end with running false and nothing
                    // queued.
                    if (getQueueSize() > 0) {
                        // get packet time and id
                        AudioData op = getQueueItem();
                        Date time = op.timeStamp;
                        if (startTime == null)
                            startTime = time;
                        output("got packet "+op.id+" length "+op.data.length);
            
                        // check zero length packet - indicates end of stream
                        if (op.data.length == 0) {
                            // the line is drained once the loop ends
                            output("get final packet");
                            running = false;
                        }
                        else {
                            byte[] packet = op.data;
            
                            // decode audio and play
                            for (int index = 0; index < packet.length; index++) {
                                encData[pos++] = packet[index];
                                if (pos ==encData.length) {
                                    output("rendered frame "+ Utils.byteDump(encData, 4));
                                    codec.decode(encData,pcmData);
                                    // write blocks until the line accepts the frame, which paces
                                    // this loop to playback speed.
                                    line.write(pcmData, 0, pcmData.length);
                                    pos=0;
                                }
                            }
                            read += op.data.length;
                        }
                    }
                }
                // Reached only when the loop ends without an exception, so queued sound finishes
                // before the line closes.
                line.drain();
            }
            catch (Exception x) {
                ErrorDialog.reportException(this.getClass(), x);
            }
            // the line is released however playback ends
            if (line != null)
                line.close();
            // Locked on the pump, as addToQueue is, so a packet arriving now sees the cleared name
            // and is read as a new codec name.
            synchronized (this) {
                started = false;
                running = false;
                codecName=null;
            }
            output("audio renderer finished");
        }
        void dispose() {
            // Only clears the flag; the thread stops at its next check, after any write that is
            // still blocking.
            running = false;
        }
    }
}
