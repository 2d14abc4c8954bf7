package com.bradavo.hub;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.security.Key;

import xjava.security.Cipher;

/**
 * Communicator is a communication interface (not a communication
 * class per se) for easy and secure communication between a Hub
 * application and (one or more) clients.
 * Messages are encrypted using an encryption algorithm and
 * key negotiated by both parties using a Diffie-Hellman key exchange,
 * and therefore will be non-readable by any third-party.
 * <p>
 * On the client, the constructor of <code>Communicator</code> connects to
 * the Hub and, if the client is not yet known, registers it first.
 * Keys are stored in a property file between client executions.
 * <br>
 * The property file is
 * <code>
 * <pre>bradavo.<client-name>.xml</pre>
 * </code>
 * and it stores the agreement configuration (<code>agree-config</code>,
 * including <code>sess-alg-name</code> and <code>sess-key-len</code>),
 * the session key (<code>sess-key</code>), the client id (<code>id</code>)
 * and the alias assigned by the server (<code>alias</code>).
 */
public final class Communicator extends CommBase
{
    private File propFile;                                    // property file

    private Compressor cmprs = new Compressor();

    private Alias aliases = new Alias();  // alias/id mapping of peers

    /**
     * Looks for a property file associated with name
     * as <code>bradavo.name.xml</code>, and if nonexistent,
     * registers the client's information.  Before this function
     * is called, the Hub must be running and initialized, and it
     * must permit registration of the new client (through Hub interaction)
     * @param name the name of the client, under which it is known
     * to the other clients
     * @param host the name of the host running Hub that it wants to
     * connect to
     * @param port the port that the host is currently listening on (must
     * be a valid and active port)
     * @throws CommException if there's networking problems, or registration
     * is rejected, or any other error
     */
    public Communicator(String name, String host, String port)
    throws CommException
    {
        super(name);
        initialize(host, port);
    }
    /**
     * Does precisely the same as the previous function, but has a callback
     * for outputting status information.
     * <br>---------------------
     */
    public Communicator(String name, String host, String port,
                        CommStatusListener commListener)
    throws CommException
    {
        super(name);
        setCommStatusListener(commListener);
        initialize(host, port);
    }
    /**
     * Connects to the hub, registering first if there is no property file,
     * and then switches to the negotiated session cipher.
     * @param host String
     * @param port String
     * @throws CommException
     */
    void initialize(String host, String port)
    throws CommException
    {
        try
        {
            output("intiailizing communication");
            if(name.equals("server"))
                throw new CommException(
                    "a client cannot claim the server name: server");
            else if(name.equals("all"))
                throw new CommException(
                    "a client cannot claim the server name: server");
            propFile = new File(getBase(), "bradavo." + name + ".xml");
            int portNo = Integer.valueOf(port);
            initialize(new Socket(host, portNo));
            if(!propFile.exists())
                registerClient();
            Xml config = getConfig(propFile);
            String alias = config.childValue("alias");
            super.send(new Message("init", alias));
            goSecure(config.childFind("agree-config").childValue("sess-alg-name"),
                     bytesToKey(hexToBytes(config.childValue("sess-key"))));
            output("client " + getId() + " connected");
        }
        catch(Exception e)
        {
            output("client cannot connect");
            close();
            throw new CommException("Communicator connection error: "
                + e.getMessage());
        }
    }

    /**
     * This is the standard way to send a message to a client.
     * This method changes the message's peer (destination)
     * from the client id to its alias
     * and then sends the message.
     * <br>---------------------
     */
    public void send(Message msg) throws CommException
    {
        try
        {
            String dest = msg.peer;
            if(!dest.equals("server") && !dest.equals("all"))
                msg.peer = aliases.getAlias(dest);
            super.send(msg);
            msg.peer = dest;
        }
        catch(Exception e)
        {
            throw new CommException(e.getMessage());
        }
    }

    /**
     * Retrieves the id of this client (which is generally its name).
     */
    public String getId()
    {
        return super.getId();
    }

    /**
     * Closes the communication to the server.
     * <br>---------------------
     */
    public void close()
    {
        super.close();
    }

    /**
     * This is the standard way to receive a message from a client.
     * This method receives a message and changes the sender
     * (source) from its alias back into its id.
     * <br>---------------------
     */
    Message receive() throws CommException
    {
        try
        {
            Message msg = super.receive();
            String source = msg.peer;
            if(!source.equals("server") && !source.equals("all"))
                msg.peer = aliases.getId(source);
            if(msg.type.equals("list"))
            {
                output("updating aliases");
                aliases.update(msg.data);
            }
            return msg;
        }
        catch(Exception e)
        {
            throw new CommException(e.getMessage());
        }
    }

    private CommListener listener = null;
    private Thread listenThread = null;

    /**
     * Adds a listener for this receiver.
     * <br>---------------------
     */
    public void addMessageListener(MessageListener listener)
    {
        if(this.listener == null)
        {
            this.listener = new CommListener(this);
            // added before it starts, so that no first message goes to nobody
            this.listener.addListener(listener);
            listenThread = new Thread(this.listener);
            listenThread.setDaemon(true);
            listenThread.start();
        }
        this.listener.addListener(listener);
    }
    /**
     * Removes a listener from this receiver.
     * <br>---------------------
     */
    public void removeMessageListener(MessageListener listener)
    {
        this.listener.removeListener(listener);
    }
    /**
     * registerClient -
     * <br> new client registration process:
     * <code>
     *   <br>                                                     --------->> Server: REGISTER
     *   <br>                                                     <<--------- Server: agreement config and message
     *   <br> Client calculates and sends its agreement message
     *   <br>                                                     --------->> Server: REGISTER message
     *   <br>                                 ***session key calculated***
     *   <br>                                                     --------->> Server: CLI-ID encrypted id
     *   <br>                                                     <<--------- Server: encrypted alias
     *   <br> Client saves settings
     * </code>
     *
     * <br>---------------------
     */
    void registerClient()
    throws CommException
    {
        try
        {
            output("new client - registering");
            super.send(new Message("register", "unknown"));
            output("waiting for reply");
                // Step 2: get server's agreement configuration and message
            Message msg = super.receive();
            output("generating key agreement");
                // Step 3, read the configuration
            Xml serverConfig = msg.data;
            Xml algConf = serverConfig.childFind("agree-config");
            String sessAlgNm = algConf.childValue("sess-alg-name");
            algConf.childIntValue("sess-key-len");
            Xml clientConfig = serverConfig.childFind("agree-message");
                // Step 4, create the key agreement
            KeyAgreement ka = new KeyAgreement(algConf);
                // Step 5, calculate message
            Xml message = ka.generateMessage();
                // Step 6, send message
            output("negotiating");
            Message reply = new Message("register", "unknown");
            reply.data = message;
            super.send(reply);
                // Step 7: calculate session key and add it to configuration
            output("calculating encryption parameters");
            Key sessKey = ka.calculateKey(clientConfig);
            new Xml("sess-key", bytesToHex(keyToBytes(sessKey)), serverConfig);
            output("registering id");
                // Step 8, send encrypted id
            reply = new Message("cli-id", "unknown");
            Cipher cipher = getCipher(sessAlgNm, sessKey, MODE_ENCRYPT);
            reply.bdata = cipher.doFinal(name.getBytes());
            super.send(reply);
            output("receiving alias");
                // Step 9, receive server alias
            Message msgAlias = super.receive();
            cipher = getCipher(sessAlgNm, sessKey, MODE_DECRYPT);
            Xml tmpConfig = Xml.readString(new String(cipher.doFinal(msgAlias.bdata)));
            String alias = tmpConfig.childValue("alias");
            new Xml("id", name, serverConfig);
            new Xml("alias", alias, serverConfig);
            output("saving configuration");
            FileOutputStream fos = new FileOutputStream(propFile);
            fos.write(serverConfig.toString().getBytes());
            fos.close();
            output("client registration completed");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommException(e.getMessage());
        }
    }
    // allows callback to output status information
    CommStatusListener statusListener = null;
    /** passes status information to the callback, if one is set */
    void output(String msg)
    {
        if(statusListener != null)
            statusListener.communicatorStatus(getId(), msg);
    }
    /**
     * Set a listener for output statement information
     * @param commListener the listener for output data
     */
    public void setCommStatusListener(CommStatusListener commListener)
    {
        statusListener = commListener;
    }
    /**
     * Clears the information from an old client, so a new client can
     * take its place
     */
    public static void resetClient(String name)
    throws CommException
    {
        try
        {
            new File(getBase(), "bradavo." + name + ".xml").delete();
        }
        catch(Exception e)
        {
            throw new CommException(e.getMessage());
        }
    }
}
