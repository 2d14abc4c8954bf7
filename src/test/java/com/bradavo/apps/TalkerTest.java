/*
 * Starts a hub with a TestControl and two Talker windows that register with it, then checks chat
 * text, the security warning, connection renewal and audio between them. Sound passes through
 * files named by the soundstub.capture and soundstub.playback system properties: transmit points
 * playback at a fresh file, holds jim's transmit checkbox on for two seconds, waits until alf's
 * played file stops growing and decodes it into samples. A tone written to the capture file is
 * compared by RMS energy with what comes out, through each codec choice and through the test
 * signal. tearDown disposes both windows, stops the hub, forgets the aliases and clears both
 * properties.
 */
package com.bradavo.apps;

import static com.bradavo.hub.TestControl.press;
import static com.bradavo.hub.TestControl.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradavo.hub.CommException;
import com.bradavo.hub.Communicator;
import com.bradavo.hub.Hub;
import com.bradavo.hub.HubControl;
import com.bradavo.hub.TestControl;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Two talkers chatting through a hub, sound going through the stand-in device's files. */
public class TalkerTest {
  /**
   * A port and task of its own, so this hub does not clash with the hubs of the other test
   * classes.
   */
  static final String PORT = "2261", TASK = "test-talk" ;

  @Rule public TemporaryFolder dir = new TemporaryFolder() ;
  /**
   * Kept as a field so that a test can set allow to false and refuse new registrations.
   */
  TestControl ctl = new TestControl() ;
  Hub hub ;
  Talker jim, alf ;

  @Before
  public void setUp () throws Exception {
    hub = new Hub (TASK, PORT, ctl) ;
    jim = new Talker ("tt-jim", "localhost", PORT) ;
    alf = new Talker ("tt-alf", "localhost", PORT) ;
    jim.setVisible (true) ;
    alf.setVisible (true) ;
    // both members listed, and all selected
    assertTrue (waitFor (30000, () -> jim.clients.getSelected().length == 2 && alf.clients.getSelected().length == 2)) ;
  }

  @After
  public void tearDown () throws Exception {
    jim.dispose() ;
    alf.dispose() ;
    TestControl.stop (hub) ;
    TestControl.forget (TASK, "talker-tt-jim", "talker-tt-alf", "tt-intruder") ;
    // The properties are JVM-wide, so they are cleared to keep one test's sound files out of the
    // next.
    System.clearProperty ("soundstub.capture") ;
    System.clearProperty ("soundstub.playback") ;
  }

  /**
   * invokeAndWait returns only after doClick and the button's listeners have run on the event
   * thread.
   */
  static void click (AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait (b::doClick) ;
  }

  @Test(timeout = 120000)
  public void typedLineShowsAtTheMembers () throws Exception {
    SwingUtilities.invokeAndWait (() -> {
      jim.txtToSend.setText ("hello alf") ;
      // A KEY_TYPED newline sends the field's text; the line comes back to the sender too,
      // prefixed with its name, and the input field is emptied.
      jim.txtToSend.dispatchEvent (new KeyEvent (jim.txtToSend, KeyEvent.KEY_TYPED,
                                   System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n')) ;
    }) ;
    assertTrue (waitFor (10000, () -> alf.txtMessage.getText().equals ("tt-jim: hello alf\n"))) ;
    assertTrue (waitFor (10000, () -> jim.txtMessage.getText().equals ("tt-jim: hello alf\n"))) ;
    assertEquals ("", jim.txtToSend.getText()) ;
  }

  @Test(timeout = 120000)
  public void securityMessageShowsUntilCleared () throws Exception {
    assertFalse (jim.securityDetails.isVisible()) ;
    // With allow false the control refuses the intruder, so the Communicator constructor throws
    // and the talkers receive a failed-connection security message.
    ctl.allow = false ;
    try {
      new Communicator ("tt-intruder", "localhost", PORT) ;
      fail ("registered while refused") ;
    }
    catch (CommException e) {
    }
    assertTrue (waitFor (10000, () -> "failed connection attempt".equals (jim.securityMessage.getText())
                                      && jim.securityDetails.isVisible())) ;
    // Dismiss closes the report and keeps the message
    SwingUtilities.invokeLater (jim.securityDetails::doClick) ;
    // press answers the dialog from this thread, which is why the click that opens it was queued
    // with invokeLater instead of waited for.
    press ("Security Violation", "Dismiss") ;
    assertEquals ("failed connection attempt", jim.securityMessage.getText()) ;
    // Clear clears it
    SwingUtilities.invokeLater (jim.securityDetails::doClick) ;
    press ("Security Violation", "Clear") ;
    assertEquals ("", jim.securityMessage.getText()) ;
    assertFalse (jim.securityDetails.isVisible()) ;
  }

  @Test(timeout = 120000)
  public void connectionWhosePingsStopIsRenewed () throws Exception {
    // the hub no longer finds jim's worker, so his pings stop coming back
    HubControl.aliases.setObject ("talker-tt-jim", null) ;
    // getObject throws CommException while the alias has no object, which counts as not renewed
    // yet; the wait ends once jim's connection has put an object back.
    assertTrue (waitFor (30000, () -> {
      try { return HubControl.aliases.getObject ("talker-tt-jim") != null ; }
      catch (CommException e) { return false ; }
    })) ;
  }

  /** little-endian 16-bit samples at 8000 a second, as the capture line reads them */
  static short[] samples (byte[] b) {
    // An odd trailing byte is ignored. The high byte keeps its sign through the shift while the
    // low byte is masked to 0..255: bytes 0x34, 0x12 give 0x1234, 4660.
    short[] s = new short[b.length / 2] ;
    for (int i = 0; i < s.length; i++)
      s[i] = (short) ((b[2*i+1] << 8) | (b[2*i] & 0xFF)) ;
    return s ;
  }

  /**
   * Root mean square from index from to the end; a from equal to the length divides zero by zero
   * and gives NaN.
   */
  static double rms (short[] s, int from) {
    double sum = 0 ;
    for (int i = from; i < s.length; i++)
      sum += (double) s[i] * s[i] ;
    return Math.sqrt (sum / (s.length - from)) ;
  }

  /**
   * Transmits from jim for two seconds and returns what alf played, once it has
   * played it all. The played length is checked against the time transmitted.
   */
  short[] transmit (String name) throws Exception {
    File played = new File (dir.getRoot(), name) ;
    System.setProperty ("soundstub.playback", played.getPath()) ;
    // A null aud means jim has no transmission running, so a previous one has ended before this
    // one starts.
    assertTrue (waitFor (10000, () -> jim.aud == null)) ;
    long start = System.currentTimeMillis() ;
    click (jim.transmitChk) ;
    Thread.sleep (2000) ;
    click (jim.transmitChk) ;
    // Expected bytes: 8000 samples a second at two bytes each is 16 bytes per millisecond, so
    // about 2000 ms gives about 32000 bytes.
    long sent = (System.currentTimeMillis() - start) * 16 ;
    // The length seen at the previous poll; -1 so that the first poll cannot match.
    long[] size = { -1 } ;
    assertTrue (waitFor (30000, () -> {
      try { Thread.sleep (1000) ; } catch (InterruptedException e) { }
      // Done when the file is non-empty and its length did not change across a one-second sleep.
      boolean still = played.length() > 0 && played.length() == size[0] ;
      size[0] = played.length() ;
      return still ;
    })) ;
    // Accepts 60% to 130% of the transmitted length: for 32000 bytes, between 19200 and 41600.
    assertTrue (name+" played "+size[0]+" of "+sent, size[0] > sent * 0.6 && size[0] < sent * 1.3) ;
    return samples (Files.readAllBytes (played.toPath())) ;
  }

  @Test(timeout = 120000)
  public void audioReachesTheOtherTalker () throws Exception {
    File tone = new File (dir.getRoot(), "tone.raw") ;
    // Ten seconds of a 440 Hz tone at amplitude 8000, more than a two-second transmission reads,
    // written low byte first to match samples.
    short[] pcm = new short[8000 * 10] ;
    byte[] b = new byte[pcm.length * 2] ;
    for (int i = 0; i < pcm.length; i++) {
      pcm[i] = (short) (8000 * Math.sin (2 * Math.PI * 440 * i / 8000.0)) ;
      b[2*i] = (byte) pcm[i] ;
      b[2*i+1] = (byte) (pcm[i] >> 8) ;
    }
    try (FileOutputStream out = new FileOutputStream (tone)) {
      out.write (b) ;
    }
    // The hand-written little-endian bytes must decode back to pcm before they are relied on.
    assertArrayEquals (pcm, samples (b)) ;
    System.setProperty ("soundstub.capture", tone.getPath()) ;
    // For a sine of amplitude 8000 this is about 8000/√2, roughly 5657.
    double toneRms = rms (pcm, 0) ;

    // The first 800 played samples, a tenth of a second, are left out of the energy comparison.
    double ratio = rms (transmit ("gsm.raw"), 800) / toneRms ;
    assertTrue ("gsm energy ratio "+ratio, ratio > 0.5 && ratio < 1.5) ;

    // Both talkers switch to the native codec before the second transmission.
    click (alf.nativeChk) ;
    click (jim.nativeChk) ;
    ratio = rms (transmit ("native.raw"), 800) / toneRms ;
    assertTrue ("gsm-native energy ratio "+ratio, ratio > 0.5 && ratio < 1.5) ;

    // with no capture file the test signal still gives a tone
    System.clearProperty ("soundstub.capture") ;
    // With no capture file, jim's test checkbox supplies the signal; only a lower bound on its
    // energy is checked.
    click (jim.testChk) ;
    ratio = rms (transmit ("test.raw"), 800) / toneRms ;
    assertTrue ("test signal energy ratio "+ratio, ratio > 0.5) ;
  }
}
