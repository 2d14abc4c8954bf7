/*
 * Callback that ClientList calls with itself each time its list selection changes.
 */
package com.bradavo.util;

public interface ClientSelectionListener {

  public void clientSelectionChanged(ClientList clientList);

}
