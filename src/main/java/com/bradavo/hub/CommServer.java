package com.bradavo.hub;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Random;

import xjava.security.Cipher;

/**
 * The <code>CommServer</code> class is the server side of the
 * communication protocol.
 * The class knows how to register and communicate with a client.
 */

public final class CommServer extends CommBase
{
   public static final String serverName = "server";
   public static final String broadcastName = "all";
   
   private File propFile;
   private String myId;
   private HubControl control;
   
   /**
    * This is the communication server logic.  After creating the
    * necessary communication objects the protocol is followed:
    * <ol>
    * <li> locate the server property file.
    * <li> read the first message, registering the client if asked
    * <li> look up the client by its alias
    * <li> establish secure comm channel with the client's session key
    * </ol>
    */
   CommServer(String name, Socket sock, HubControl control)
      throws CommException
   {
      super(name);
      this.control = control;
      setControl(control);

      try {
         // read server property file
         propFile = new File(getBase(), "bradavo.server."+name+".xml");
            
         initialize(sock);
         
         // get client id from new registration or first message
         Message msg = super.receive();            
         if (msg.type.equals("register")) {
            // if a registration is received, register, else just get the connection.
            registerClient(sock);
            msg = super.receive();
         }
         
         // set the auth id
         synchronized (HubControl.aliases) {
            String alias = msg.peer, id = null;
            Xml values = getConfig(propFile);
            Xml users = values.childFind("clients");
            Xml client = users.childFind("client");
            while ((client != null) &&
                   (!alias.equals(client.childValue("alias")))) {
               client = client.childNext("client");
            }
            if (client != null) {
               id = client.childValue("id");
            }
            else {
               throw new CommException("cannot find client with alias "+msg.peer);
            }
            
            myId = id;
         
            goSecure(values.childValue("sess-alg-name"), 
                     bytesToKey(hexToBytes(client.childValue("sess-key"))));
         }
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Returns the client id on which the server socket is configured.
    */
   String getId() {
      return myId;
   }
   
   /** 
    * Sends a message to the client.
    */
   void send(Message msg)
      throws CommException
   {
      output("deliver msg "+idSend+"("+msg.type+") from "+msg.peer+" to "+getId());
      
      // map peer id to alias for outgoing packet
      String peer = msg.peer;
      if ((!peer.equals(serverName)) && (!peer.equals(broadcastName))) {
         msg.peer = HubControl.aliases.getAlias(peer);
      }
      super.send(msg);
      msg.peer = peer;
   }
   
   /**
    * Receives a message from a client.
    */
   Message receive()
      throws CommException
   {
      Message msg = super.receive();

      // map peer alias to id for incoming packet
      String peer = msg.peer;
      if ((!peer.equals(serverName)) && (!peer.equals(broadcastName))) {
         msg.peer = HubControl.aliases.getId(msg.peer);
      }
      return msg;
   }
   
   /** 
    * Initializes a communication configuration file for the server.
    */
   static synchronized void initializeServer(String id, HubControl control)
      throws CommException
   {
      File propFile = new File(getBase(), "bradavo.server."+id+".xml");
      
      try {
         if (!propFile.exists()) {
            control.status("generating initialization parameters (takes a few minutes)...");
            Xml values = control.getInitializationParameters();            
            new Xml("clients", values);
            FileOutputStream fos = new FileOutputStream(propFile);
            fos.write(values.toString().getBytes());
            fos.close();
            control.status("hub initialized");
         }
      }
      catch (Exception exc) {
         exc.printStackTrace();
         throw new CommException("cannot complete intialization: "+exc.getMessage());
      }
   }
   
   /**
    * Returns a new random alias.
    */
   String generateAlias() {
      StringBuffer alias = new StringBuffer();
      char start = 'a';
      Random random = new SecureRandom();
      for (int i = 0; i < 20; i++) {
         char c = (char)(start + random.nextInt(26));
         alias.append(c);
      }
      return alias.toString();
   }
   
   /**
    * Registers a newly connected client.
    */
   private void registerClient(Socket sock)
      throws CommException
   {
      String id = "unknown";
      
      try {
         control.status("registering new client");
   
         // generate the initial key agreement
         Xml node;
         Message regmsg;
         
         Xml values = getConfig(propFile);
         String algName = values.childValue("sess-alg-name");
         int keyLen = values.childIntValue("sess-key-len");
         int primeLen = values.childIntValue("dh-prime-len");
         int msgLen = values.childIntValue("dh-msg-len");
         int certainty = values.childIntValue("dh-prime-certainty");
         
         control.status("generating key agreement");
         regmsg = new Message("register", serverName);
         node = KeyAgreement.generateConfig(algName, keyLen, primeLen, msgLen, certainty);
         regmsg.data = new Xml("params");
         regmsg.data.addChild(node);
         KeyAgreement agree = new KeyAgreement(node);
         node = agree.generateMessage();
         regmsg.data.addChild(node);
         
         control.status("sending key agreement");
         super.send(regmsg);
         
         control.status("getting client's key agreement");
         regmsg = super.receive();
         Key sessionKey = agree.calculateKey(regmsg.data);
         
         control.status("getting id from client");
         regmsg = super.receive();
         Cipher cryp = getCipher(algName, sessionKey, MODE_DECRYPT);
         id = new String(cryp.doFinal(regmsg.bdata));
         
         // ask for permission to register client with specified id
         control.status("validating client "+id);
         Xml clients = values.childFind("clients");
         Xml client = clients.childFind("client");
         while ((client != null) && (!id.equals(client.childValue("id")))) {
            client = client.childNext("client");
         }
         if (client != null) {
            throw new CommException("client already authorized: "+id);
         }
         
         control.status("getting ok for "+id);
         if (!control.allowRegistration(id, sock)) {
            throw new CommException("registration refused for new client "+id);
         }
      
         control.status("sending alias");
         
         // send the new client its alias
         String alias = null;
         while (alias == null) {
            alias = generateAlias();
            client = clients.childFind("client");
            while ((client != null) && (!client.childValue("alias").equals(alias))) {
               client = client.childNext("client");
            }
            if (client != null) {
               alias = null;
            }
         }
         
         regmsg = new Message("client-data", serverName);
         node = new Xml("client");
         new Xml("alias", alias, node);
         cryp = getCipher(algName, sessionKey, MODE_ENCRYPT);
         regmsg.bdata = cryp.doFinal(node.toString().getBytes());
         super.send(regmsg);
         
         control.status("saving configuration");
         
         // save the new client information to the config file, as it is now:
         // other clients may have registered since it was read
         synchronized (HubControl.aliases) {
            values = getConfig(propFile);
            node = new Xml("client", values.childFind("clients"));
            new Xml("id", id, node);
            new Xml("alias", alias, node);
            new Xml("sess-key", bytesToHex(keyToBytes(sessionKey)), node);
               
            FileOutputStream fos = new FileOutputStream(propFile);
            fos.write(values.toString().getBytes());
            fos.close();
         }
         output("client initialization completed for "+id);
      }
      catch (Exception exc) {
         exc.printStackTrace();
         throw new CommException("registration failed for client "+id);
      }
   }
   
   private Key negotiateSessionKey()
   {
      return null;
   }
   
   /**
    * Returns a copy of the clients node from the server config file
    * named by the id specified.
    */
   Xml getClients(String id)
      throws CommException
   {
      synchronized (HubControl.aliases) {
         try {
            Xml server = getConfig(new File(getBase(), "bradavo.server."+id+".xml"));
            Xml clients = server.childFind("clients");
            return clients.duplicate();
         }
         catch (Exception exc) {
            throw new CommException(exc.getMessage());
         }
      }
   }
   
   /**
    * Deletes the client with the specified id from the config file.
    */
   public void deleteClient(String id)
      throws CommException
   {
      synchronized (HubControl.aliases) {
         try {
            File propFile = new File(getBase(), "bradavo.server."+name+".xml");
            
            // read server property file
            Xml values = getConfig(propFile);
            
            boolean deleted = false;
            
            // rebuild property dom without copying the deleted client
            Xml newValues = new Xml(values.getNodeName());
            for (Xml entry = values.getChildren();
                 entry != null;
                 entry = entry.getSibling()) {
               if (entry.getNodeName().equals("clients")) {
                  Xml newClients = new Xml("clients", newValues);
                  for (Xml client = entry.getChildren();
                       client != null;
                       client = client.getSibling()) {
                     String delId = client.childValue("id");
                     if (delId.equals(id)) {
                        deleted = true;
                     }
                     else {
                        Xml kept = new Xml(client.getNodeName(), client.getValue(), newClients);
                        kept.addChild(client.getChildren().duplicate());
                     }
                  }
               }
               else {
                  new Xml(entry.getNodeName(), entry.getValue(), newValues);
               }
            }
            
            // save the new dom to the config file
            FileOutputStream fos = new FileOutputStream(propFile);
            fos.write(newValues.toString().getBytes());
            fos.close();
         }
         catch (Exception exc) {
            throw new CommException(exc.getMessage());
         }
      }
   }
   
   /** 
    * Closes the socket and streams underlying the communication system.
    */
   void close()
   {
      try {
         output("closing "+myId);
         HubControl.aliases.deleteId(myId);
      }
      catch (Exception exc) {
         output("cannot find alias to delete "+myId);
      }
      super.close();
   }
}
