package com.bradavo.hub;

import com.bradavo.util.ErrorDialog;

/**
 * Hub for Java applications/applets and clients to communicate.
 * It can be used where client/server communications are necessary and
 * data needs a secure transfer mechanism, that includes both encryption
 * and compression.
 * <p>
 * An implementation of <code>Commmunicator</code> can use this Hub
 * server to send encrypted data to its peers.
 * <p>
 * This implementation can be run as a standalone program or
 * from within another application.
 */
public class Hub
{
    private HubExec realHub;

    /**
     * Dumps the version of this current Hub
     */
    public static String getVersion()
    {
        return "2.1";
    }
    /**
     * Creates a Hub with the <code>port</code> number
     * and a user interface <code>HubControl</code> where
     * a listener waits for connected clients.
     * This constructor does not block, since it starts
     * a thread to wait for client connection.
     * @param task the task it is associated with
     * @param port the port that it is listening on
     * @param ui the user interface used to interact with the hub
     */
    public Hub(String task, String port, HubControl ui)
    throws CommException
    {
        realHub = new HubExec(task, port, ui);
        Thread thrd = new Thread(realHub);
        thrd.start();
    }

    public void dispose()
    {
        realHub.dispose();
    }
    // utility fn - print usage error message
    private static void usage()
    {
        System.out.println("Usage: java com.bradavo.hub.Hub [-nogui] <task> [<portnum>]");
        System.out.println("This is version " + Hub.getVersion());
        System.exit(-1);
    }
    /**
     * Starts a standalone hub server
     * <br>---------------------
     */
    public static void main(String args[])
    {
        int i = 0;
        String task = null, port = null;
        boolean gui = true;
        if(args.length == 0)
            usage();
        if(args[i].equals("-nogui"))
        {
            i++;
            gui = false;
        }
        while(i < args.length)
            if(task == null)
                task = args[i++];
            else if(port == null)
                port = args[i++];
            else
                usage();
        if(port == null)
            port = "2020";
        if(task == null)
            usage();
        System.out.println("Hub: Nodeway Communicator Hub - Version " +
                            getVersion());
        try
        {
            ControlPanel ctrlPanel = null;
            if(gui)
            {
                ctrlPanel = new ControlPanel("Task: " + task + " - Port: " + port);
            }
            new Hub(task, port, ctrlPanel);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String errorText = "An error occured while starting the hub. " +
                "Check to see if another Hub is running on port " + port;
            errorText += ".  Otherwise, please send this error log to bugs@hubdesk.example.";
            ErrorDialog ed = new ErrorDialog("Hub Initialization Error",
                                             errorText, e);
            ed.doModal();
        }
    }

}
