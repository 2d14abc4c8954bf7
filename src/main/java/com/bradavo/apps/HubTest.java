/*
 * Manual test that starts a hub named "talk" on port 2020 and opens two Talker windows, "jim" and
 * "alf", connected to it through localhost.
 */
package com.bradavo.apps;

import com.bradavo.hub.Hub;
import com.bradavo.util.ErrorDialog;

class HubTest {
  static Thread thdTsk ;
  static Hub tsk ;

  private static void test1(String args[]) {
    try {
      System.out.println ("HubTest: starting test") ;
      Hub.main(new String[] {"talk", "2020"});
      // Waits two seconds after starting the hub before the clients connect.
      Thread.sleep (2000) ;

      Talker t ;
      t = new Talker("jim", "localhost", "2020") ;
      t.setLocation (50, 0) ;
      t.setVisible (true) ;
      t = new Talker("alf", "localhost", "2020") ;
      t.setLocation (400, 0) ;
      t.setVisible (true) ;
    }

    catch (Exception e) {
      // Any exception from startup is shown with this same dialog text.
      ErrorDialog dlg = new ErrorDialog ("Hub Initialization Error",
                            "You didn't install the cryptography extensions",
                            e) ;
      dlg.doModal() ;

    }
  }

  private static void test2 (String args[]) {
    try {
      Hub hub = new Hub ("talk", "2020", null) ;
      hub.dispose() ;
      // Prints each thread still in the current group after the hub is disposed.
      ThreadGroup tg = Thread.currentThread().getThreadGroup() ;
      int count = tg.activeCount() ;
      Thread tasks[] = new Thread [count] ;
      tg.enumerate (tasks) ;
      for (int i=0; i<count; i++) {
        System.out.println (tasks[i]) ;
      }
    }
    catch (Exception e) {
      e.printStackTrace() ;
    }
  }

  public static void main (String args[]) {
    try {
      test1 (args);
    }
    catch (Exception e) {
      ErrorDialog dlg = new ErrorDialog ("Test Failure",
                        "I'm afraid the test failed", e) ;
      dlg.doModal() ;
    }
  }

}
