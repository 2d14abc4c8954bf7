/*
 * Declares a single callback that takes a received Message.
 */
package com.bradavo.hub;

public interface MessageListener {
	public void messageReceived(Message msg);
}
