/*
 * Shows a 100 by 100 window titled as the hub stress test, placed at screen position (100, 100).
 */
package com.bradavo.apps;

class StressTest extends AppBase {

  public StressTest () {
    super ("Bradavo Hub Stress Test") ;
    setSize (100, 100) ;
  }

  public static void main (String []args) {
    StressTest test = new StressTest() ;
    test.setLocation (100, 100) ;
    test.setVisible (true) ;
  }

}
