package com.bradavo.hub;

import java.net.Socket;

/**
 * Interface class where a user can interact with
 * the hub.
 */
public interface HubControl
{
    public static final Alias aliases = new Alias();  // alias/id pointer to workers
    /**
     * Method receives initialization parameters from
     * the user in a dialog box (only for gui version)
     * @return the parameters in an xml object
     */
    public Xml getInitializationParameters()
    throws CommException;
    /**
     * Method asks the user whether it should
     * accept the new client or not.
     * @param clientName the client asking for registration
     * @param s the socket that the connection is on
     */
    public boolean allowRegistration(String clientName, Socket s);
    /**
     * Method outputs a status message to the user for
     * debugging and other purposes
     * @param message the message to output
     */
    public void status(String message);
    /**
     * Method updates the form of the list of registered clients
     */
    public void clientsChanged();
}
