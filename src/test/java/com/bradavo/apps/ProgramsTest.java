/*
 * Finds windows by scanning Frame.getFrames or Window.getWindows and answers dialogs by title
 * through TestControl.press, so each check polls with waitFor instead of holding references
 * returned by main. The HubTest run sets aside the machine's own configuration files for its fixed
 * names and restores them afterwards; the StressTest run swaps in a Terminator that only records
 * its call; the Info run captures printed output.
 */
package com.bradavo.apps;

import static com.bradavo.hub.TestControl.press;
import static com.bradavo.hub.TestControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradavo.hub.TestControl;
import com.bradavo.util.Info;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The programs started by their main: HubTest, StressTest and Info. */
public class ProgramsTest {

  /**
   * Returns the open Talker frame whose name field matches, or null until the program has created
   * it.
   */
  static Talker talker (String name) {
    for (Frame f : Frame.getFrames())
      if (f instanceof Talker && name.equals (((Talker) f).name)) return (Talker) f ;
    return null ;
  }

  /**
   * True while a dialog titled "Registration Requested" is showing, that is, while a registration
   * waits to be allowed.
   */
  static boolean registrationAsked () {
    for (Window w : Window.getWindows())
      if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals ("Registration Requested"))
        return true ;
    return false ;
  }

  @Test(timeout = 180000)
  public void hubTestOpensTheHubAndTwoTalkers () throws Exception {
    // HubTest's task and talkers are fixed: the machine's own files for them are kept aside
    File base = new File (System.getProperty ("java.home"), "lib/bradavo") ;
    // Existing files for the fixed names are read into memory and deleted so the talkers register
    // afresh; the finally block deletes whatever the run created and writes the saved bytes back.
    Map<File, byte[]> kept = new HashMap<File, byte[]>() ;
    for (String name : new String[] { "server.talk", "talker-jim", "talker-alf" }) {
      File f = new File (base, "bradavo."+name+".xml") ;
      if (f.exists()) kept.put (f, Files.readAllBytes (f.toPath())) ;
      f.delete() ;
    }
    try {
      // main runs on a thread of its own so that this thread stays free to answer the dialogs it
      // opens.
      new Thread (() -> HubTest.main (new String[0])).start() ;
      // a shorter prime than the default, as each registration makes one
      TestControl.retype ("Nodeway Hub Initialization Parameters", "2048", "512") ;
      press ("Nodeway Hub Initialization Parameters", "OK") ;
      // both talkers register, each allowed in its dialog
      assertTrue (waitFor (120000, () -> {
        try {
          if (registrationAsked()) press ("Registration Requested", "Allow") ;
        }
        catch (Exception e) {
          // press throws checked exceptions, which the lambda given to waitFor cannot, so they are
          // wrapped.
          throw new RuntimeException (e) ;
        }
        Talker jim = talker ("jim"), alf = talker ("alf") ;
        return jim != null && alf != null && jim.isShowing() && alf.isShowing()
               && jim.clients.noClients() == 2 && alf.clients.noClients() == 2 ;
      })) ;
      talker ("jim").dispose() ;
      talker ("alf").dispose() ;
    }
    finally {
      for (String name : new String[] { "server.talk", "talker-jim", "talker-alf" })
        new File (base, "bradavo."+name+".xml").delete() ;
      for (Map.Entry<File, byte[]> e : kept.entrySet())
        Files.write (e.getKey().toPath(), e.getValue()) ;
    }
  }

  @Test(timeout = 60000)
  public void stressTestOpensItsWindow () throws Exception {
    StressTest.main (new String[0]) ;
    // One-element array so that the lambda can store the frame it finds.
    StressTest[] test = new StressTest[1] ;
    assertTrue (waitFor (10000, () -> {
      for (Frame f : Frame.getFrames())
        if (f instanceof StressTest && f.isShowing()) test[0] = (StressTest) f ;
      return test[0] != null ;
    })) ;
    assertEquals (100, test[0].getWidth()) ;
    assertEquals (100, test[0].getHeight()) ;
    // closing it terminates the program (here a Terminator that only records it)
    String[] ended = new String[1] ;
    // The Terminator receives the exit code and message; recording them instead of exiting keeps
    // the JVM running the tests alive.
    test[0].setTerminator ((code, msg) -> ended[0] = code+" "+msg) ;
    // WINDOW_CLOSING is dispatched on the event thread, as a user's close would be.
    SwingUtilities.invokeAndWait (() -> test[0].dispatchEvent (new WindowEvent (test[0], WindowEvent.WINDOW_CLOSING))) ;
    assertEquals ("0 window closed by user", ended[0]) ;
    assertFalse (test[0].isShowing()) ;
  }

  @Test
  public void infoPrintsTheSystemProperties () {
    String out = TestControl.printed (() -> Info.main (new String[0])) ;
    // Properties.list prints this header and shortens long values, so only a short value such as
    // java.version is compared in full, and only the key of java.security.properties is checked.
    assertTrue (out.startsWith ("-- listing properties --")) ;
    assertTrue (out.contains ("java.version="+System.getProperty ("java.version"))) ;
    assertTrue (out.contains ("java.security.properties=")) ;
  }
}
