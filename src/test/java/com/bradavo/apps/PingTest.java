package com.bradavo.apps;

import static org.junit.Assert.assertTrue;

import com.bradavo.hub.Hub;
import com.bradavo.hub.TestControl;

import org.junit.After;
import org.junit.Test;

public class PingTest {
  Hub hub ;

  @After
  public void tearDown () throws Exception {
    TestControl.stop (hub) ;
    TestControl.forget ("test-ping", "ping-test") ;
  }

  /** Runs Ping as its main does, under a name of its own, and returns what it printed. */
  static String ping (String port) {
    return TestControl.printed (() -> new Ping ("ping-test", "localhost", port).ping (4)) ;
  }

  @Test(timeout = 60000)
  public void pingGetsItsMessagesBack () throws Exception {
    hub = new Hub ("test-ping", "2251", new TestControl()) ;
    // the first run registers, the second uses the kept key
    for (int run = 0; run < 2; run++) {
      String out = ping ("2251") ;
      assertTrue (out, out.contains ("client = ping-test")) ;
      for (int i = 0; i < 4; i++) {
        assertTrue (out, out.contains ("sent message type: test-"+i+"\n")) ;
        assertTrue (out, out.contains ("got  message type: test-"+i+"\n")) ;
      }
      assertTrue (TestControl.waitFor (5000, () -> !com.bradavo.hub.HubControl.aliases.isPresent ("ping-test"))) ;
    }
  }
}
