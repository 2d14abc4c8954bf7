package com.bradavo.hub;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * the actual hub server listener.
 * waits for a client to connect
 * once connected, it creates a <code>Worker</code>
 * thread and starts it as a daemon.
 * <br>---------------------
 */
class HubExec implements Runnable, HubControl
{
    String name;
    ServerSocket baseComm;
    boolean doMore, verbose;
    ControlPanel ctrlPanel;
    HubControl ctrl;

    /**
     * opens the listening socket and initializes the server
     * <br>---------------------
     */
    HubExec(String workName, String portStrn, HubControl ctrl)
    throws CommException
    {
        name = workName;
        verbose = true;
        if(ctrl != null)
            this.ctrl = ctrl;
        else
            this.ctrl = ctrl = this;
        int port = Integer.valueOf(portStrn);
        try
        {
            baseComm = new ServerSocket(port);
        }
        catch(Exception e)
        {
            throw new CommException("Cannot start Hub.  Perhaps another application is listening on port "
                                    + portStrn);
        }
        doMore = true;
        CommServer.initializeServer(workName, ctrl);
        ctrl.status("server initialized");
    }
    public Xml getInitializationParameters()
    throws CommException
    {
        throw new CommException("cannot initialize in non-gui mode");
    }
    public boolean allowRegistration(String clientName, Socket s)
    {
        return false;
    }
    // update method in non-gui mode
    public void clientsChanged()
    {
        // do nothing
    }
    // status in non-gui mode - print to command shell only if verbose
    public void status(String msg)
    {
        if(verbose)
            System.out.println("HubExec: " + msg);
    }
    // disposes workers of this hubexec
    public void dispose()
    {
        try
        {
            doMore = false;
            baseComm.close();
            Xml xml = aliases.getList().childFind("client");
            while(xml != null)
            {
                String id    = xml.childValue("id");
                Worker wkr = (Worker)aliases.getObject(id);
                wkr.dispose();
                xml = xml.childNext();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Thread call
     * <br>---------------------
     */
    public void run()
    {
        try
        {
            baseComm.setSoTimeout(2000);
            while(doMore)
            {
                Socket sock = null;
                try
                {
                    sock = baseComm.accept();
                    Worker worker = new Worker(name, sock, ctrl);
                    Thread thr = new Thread(worker);
                    thr.setDaemon(true);
                    thr.start();
                }
                catch(InterruptedIOException e)
                {
                }
                catch(Exception e)
                {
                    if(doMore)
                        e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    // outputs status information through the control
    void output(String message)
    {
        ctrl.status(message);
    }
}
