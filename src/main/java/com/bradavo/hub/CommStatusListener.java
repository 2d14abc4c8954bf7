package com.bradavo.hub;

/**
 * The <code>CommStatusListener</code> interface is a listener of communicator
 * status changes.
 */

public interface CommStatusListener
{   
   /**
    * Notifies of the communicator status.
    */
   public void communicatorStatus(String symbol, String status);
}
