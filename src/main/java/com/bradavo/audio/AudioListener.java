/*
 * Receives tagged status messages and numbered packets of audio bytes.
 */
package com.bradavo.audio;

public interface AudioListener {
    public void audioEvent(String t, String m);
    public void audioPacket(int pktId, byte[] data);
}
