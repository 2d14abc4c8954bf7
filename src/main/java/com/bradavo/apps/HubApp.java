/*
 * Base for windowed apps that keep a connection to a hub. A Monitor thread, started by initialize,
 * opens a Communicator when none exists, pings every two seconds, and drops the connection once no
 * ping has come back for ten seconds, so the app reconnects by itself. Incoming pings only refresh
 * lastPingReceived; every other message goes to the subclass's hubMessageReceived.
 */
package com.bradavo.apps;

import com.bradavo.hub.CommException;
import com.bradavo.hub.CommStatusListener;
import com.bradavo.hub.Communicator;
import com.bradavo.hub.Message;
import com.bradavo.hub.MessageListener;

import java.util.Date;

public abstract class HubApp extends AppBase
                              implements MessageListener, CommStatusListener{
  String name ;
  String client ;
  String hostname ;
  String port ;
  Monitor mon ;
  /**
   * Time of the last ping from the hub, which the monitor checks for the timeout.
   */
  private Date lastPingReceived ;
  /**
   * Null while disconnected; only the monitor thread assigns it.
   */
  private Communicator comm = null ;

  public HubApp(String name, String client, String hostname, String port
                      ) throws CommException {
    super ((name+" client " + client + " on " + hostname)+" at "+port) ;
    this.name = name ;
    this.client = client ;
    this.hostname = hostname ;
    this.port = port ;
    setSize (200, 300) ;
    // The monitor is built here but does not run until initialize.
    mon = new Monitor() ;
  }

  public void initialize() {
    Thread t = new Thread (mon)    ;
    t.setDaemon(true) ;
    t.start() ;
  }

  public void messageReceived (Message msg) {
    if (msg.type.equals("ping")) {
      // Pings are consumed here and never reach hubMessageReceived.
      lastPingReceived =  new Date() ;
    }
    else {
      hubMessageReceived(msg) ;
    }
  }

  public abstract void hubMessageReceived (Message msg) ;

  public void send (Message m) throws CommException {
    // Reads the field once so the monitor nulling it cannot change it between the check and the
    // send; locking on it keeps sends from interleaving with the monitor's listener setup and
    // shutdown.
    Communicator comm = this.comm ;
    if (comm == null) throw new CommException ("not connected to hub") ;
    synchronized (comm) {
      comm.send(m) ;
    }
  }

  public String getId () {
    return client ;
  }

  public void communicatorStatus (String id, String msg) {
    output (msg) ;
  }

  public void dispose () {
    // Ends the monitor's loop after its current pass; the monitor then sends "quit" and closes any
    // open connection.
    mon.terminate() ;
    super.dispose() ;
  }

  class Monitor implements Runnable {
    volatile boolean running = false ;

    public void terminate () {
      running = false ;
    }

    public void run () {
      long count = 0 ;
      boolean pingSent = false ;
      // Starts the clock now so the timeout cannot fire before the first connection attempt.
      lastPingReceived = new Date() ;
      running = true ;
      while (running) {
        //if we have no connection.. try to create it
        if (comm == null) {
          try {
            comm = new Communicator (client, hostname, port, HubApp.this) ;
            // a new connection has its ten seconds to carry a ping back
            lastPingReceived = new Date() ;
            output ("initializing communication") ;
            synchronized (comm) {
              comm.addMessageListener (HubApp.this) ;
            }
          }
          catch (Exception e) {
             comm = null ;
          }
        }
        //if connection is established send a ping
        if (comm != null) {
          try {
            Message m = new Message ("ping", comm.getId()) ;
            comm.send(m) ;
            pingSent = true ;
          }
          // reset a connection that worked before but now fails
          catch (Exception e) {
            // A first ping that fails right after connecting is ignored; the ten-second timeout
            // below then resets that connection.
            if (pingSent) {
              output ("transmission error - resetting") ;
              comm.close() ;
              comm = null ;
              pingSent = false ;
            }
          }
        }

        //now wait 2 seconds
        try {
          Thread.sleep (2000) ;
        }
        catch (Exception e) {  }

        // see whether the connection has timed out
        try {
          Date now = new Date() ;
          long msec = now.getTime() - lastPingReceived.getTime() ;
          // E.g. last ping at 0 ms and now at 10,500 ms gives msec 10500, so the connection is
          // dropped and rebuilt on the next pass.
          if (comm != null && msec > 10000) {
            output ("last ping = "+lastPingReceived+" now = "+now) ;
            output ("connetion gone dead - resetting: "+msec) ;
            try {
              Message m = new Message ("quit", "server") ;
              comm.send (m) ;
              comm.close() ;
            }
            catch (Exception e){ comm.close() ; }
            comm = null ;
            pingSent = false ;
          }
        } catch (Exception e) {}

        //now do it all again
        count++ ;
      }
      // After terminate, tells the server to quit and closes the connection.
      if (comm != null) {
        synchronized (comm) {
          try {
            Message m = new Message ("quit", "server") ;
            comm.send (m) ;
            comm.close() ;
          }
          catch(Exception e) {
            e.printStackTrace() ;
            comm.close() ;
          }
          comm = null ;
          pingSent = false ;
        }
      }
    }
  }

}
