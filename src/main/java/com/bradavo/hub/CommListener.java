package com.bradavo.hub;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The <code>CommListener</code> class reads messages from a
 * communicator and passes each one to all registered message
 * listeners until receiving fails.
 */

class CommListener implements Runnable
{
   private Communicator comm;
   private Set listeners = new HashSet();
   
   public CommListener(Communicator comm) {
      this.comm = comm;
   }
   
   public synchronized void addListener(MessageListener ml) {
      listeners.add(ml);
   }
   
   public synchronized void removeListener(MessageListener ml) {
      listeners.remove(ml);
   }

   public void run()
   {
      boolean going = true;

      while (going) {
         try {
            Message msg = comm.receive();
            synchronized (this) {
               for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
                  MessageListener ml = (MessageListener)iter.next();
                  try {
                     ml.messageReceived(msg);
                  }
                  catch (RuntimeException exc) {
                     // one listener's failure ends neither the others nor the loop
                     exc.printStackTrace();
                  }
               }
            }
         }
         catch (Exception exc) {
            going = false;
         }
      }
   }
}
