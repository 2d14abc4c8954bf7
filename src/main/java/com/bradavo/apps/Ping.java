/*
 * Command-line client that joins a hub as "ping", waits up to five seconds for the hub's client
 * list, then sends four test messages one second apart and closes. Any connection or send failure
 * prints the error and exits with status -1.
 */
package com.bradavo.apps;

import com.bradavo.hub.CommException;
import com.bradavo.hub.Communicator;
import com.bradavo.hub.Message;
import com.bradavo.hub.MessageListener;

class Ping implements MessageListener {
  private Communicator comm ;
  private boolean listed = false ;

  public Ping (String name, String host, String portString) {
    try {
      comm = new Communicator (name, host, portString) ;
      comm.addMessageListener (this) ;
    }
    catch (CommException e) {
      error ("initializing", e) ;
    }
  }

  public void messageReceived (Message mesg) {
    System.out.println ("got  message type: "+mesg.type) ;
    try {
      if (mesg.type.equals("list")) {
        String cl [] = mesg.getClientList() ;
        for (int i=0; i<cl.length; i++) {
          System.out.println ("client = "+cl[i]) ;
        }
        // Wakes ping, which waits on this same object.
        synchronized (this) { listed = true ; notifyAll() ; }
      }
    }
    catch (Exception e) {
      e.printStackTrace() ;
    }
  }

  public void error (String where, Exception e) {
    System.out.println ("error: "+where+" "+e) ;
    System.exit(-1) ;
  }

  public void ping (int count) {
    try {
      // Its own id is known once the hub's client list has come in.
      synchronized (this) { if (!listed) wait (5000) ; }
      for (int i=0; i<count; i++) {
        String s = "test-"+String.valueOf(i) ;
        // Message types run test-0, test-1 and so on, each addressed to this client's own id.
        Message mesg = new Message (s, comm.getId()) ;
        System.out.println ("sent message type: "+mesg.type) ;
        comm.send (mesg) ;
        Thread.sleep (1000) ;
      }
      comm.close() ;
    }
    catch (Exception e) {
      error ("sending", e) ;
    }
  }

  public static void main (String args[]) {
    String connectTo = "localhost" ;
    String portString = "2020" ;
    // Optional arguments give the host, then the port.
    if (args.length > 0) connectTo = args[0] ;
    if (args.length > 1) portString = args[1] ;

    Ping p = new Ping ("ping", connectTo, portString) ;
    p.ping (4) ;
  }
}
