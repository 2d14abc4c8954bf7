package com.bradavo.hub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.Key;

import xjava.security.Cipher;
import xjava.security.PaddingScheme;

/**
 * The <code>CommBase</code>class contains very basic communication functionality.
 * It is used by the extended classes in this package.
 */
 
class CommBase {
   String name;
   private HubControl ctl = null;
   
   private DataInputStream in;
   private DataOutputStream out;
   private Socket sock;
   
   private Cipher inbound;
   private Cipher outbound;
   private boolean isSecure = false;
   
   int idSend = 0;
   int idRecv = 0;
   
   private Compressor cmprs = new Compressor();
   
   CommBase(String name) {
      inbound = outbound = null;
      this.name = name;
   }
      
   /**
    * Sets the current hub control object used to display output.
    */ 
   void setControl(HubControl ctl) {
      this.ctl = ctl;
   }
   
   /** 
    * Sets up inbound and outbound data streams using the specified socket.
    */
   void initialize(Socket sock)
      throws CommException
   {
      try {
         this.sock = sock;
         
         out = new DataOutputStream(sock.getOutputStream()); 
         in = new DataInputStream(sock.getInputStream());
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /** 
    * Returns the name of this object.
    */
   String getId() {
      return name;
   }
   
   /**
    * Marks that future communication be done securely with the specified algorithm and key.
    */ 
   void goSecure(String algorithm, Key key)
      throws CommException
   {
      inbound = getCipher(algorithm, key, MODE_DECRYPT);
      outbound = getCipher(algorithm, key, MODE_ENCRYPT);
      isSecure = true;
   }
   
   /**
    * Delivers an outbound message.
    * One at a time, as the compressor and the cipher are shared by every sender.
    */
   synchronized void send(Message msg)
      throws CommException
   {
      idSend += 1;
      
      try {
         Xml xml = new Xml(msg.type);
         if (msg.data != null) {
            xml.addChild(msg.data.duplicate());
         }

         String body = xml.toString();
         byte[] btPeer = msg.peer.getBytes();
         byte[] btXml = cmprs.compress(body.getBytes());
         byte[] btData = cmprs.compress(msg.bdata);
         
         if (isSecure) {
            btXml = outbound.doFinal(btXml);
            if (btData != null) {
               btData = outbound.doFinal(btData);
            }
         }
         
         int lnPeer = btPeer.length;
         int lnXml = btXml.length;
         int lnData = (btData != null) ? btData.length : 0;
          
         synchronized (out) {
            if (logging) loggingRecord(btPeer, btXml, btData, false);
            out.writeInt(lnPeer);
            out.write(btPeer);
            out.writeInt(lnXml);
            out.write(btXml);
            out.writeInt(lnData);
            if (lnData > 0) {
               out.write(btData);
            }
            out.flush();
         }
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }

   }

   /**
    * Gets the next received message.
    */
   Message receive()
      throws CommException
   {
      idRecv += 1;
      
      try {
         byte[] btPeer, btXml, btData;
         
         synchronized (in) {
            int lnPeer = in.readInt();
            if (lnPeer > 10000) {
               throw new CommException("huge xml packet size "+lnPeer);
            }
            
            btPeer = new byte[lnPeer];
            in.readFully(btPeer);
   
            int lnXml = in.readInt();
            if (lnXml > 10000) {
               throw new CommException("huge xml packet size "+lnXml);
            }
            
            btXml = new byte[lnXml];
            in.readFully(btXml);
   
            int lnData = in.readInt();
            if (lnData > 10000) {
               throw new CommException("huge data packet size "+lnData);
            }
            
            if (lnData > 0) {
               btData = new byte[lnData];
               in.readFully(btData);
            }
            else {
               btData = null;
            }
            
            if (logging) loggingRecord(btPeer, btXml, btData, true);
         }
         
         if (isSecure) {
            btXml = inbound.doFinal(btXml);
            if (btData != null) {
               btData = inbound.doFinal(btData);
            }
         }
         
         String peer = new String(btPeer);
         Xml xml = Xml.readString(new String(cmprs.uncompress(btXml)));
         Xml data = xml.getChildren();
         if (data != null) {
            data = data.duplicate();
         }
         String type = xml.getNodeName();
         Message msg = new Message(type, peer);                  
         msg.data = data;
         msg.bdata = cmprs.uncompress(btData);

         return msg;
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /** Closes the inbound and outbound streams used by this object */
   void close()
   {
      try {
         in.close();
         out.close();
         sock.close();
      }
      catch (Exception exc) {
         // probably already closed so can be ignored
      }
   }
   
   /** Converts the specified byte array to a hex string */
   static String bytesToHex(byte[] data) {
      StringBuffer hex = new StringBuffer(2*data.length);
      for (int i = 0; i < data.length; i++) {
         int nibble = (data[i] >> 4) & 0xf;
         int byt = data[i] & 0xf;
         String t = Integer.toHexString(nibble)+Integer.toHexString(byt);
         hex.append(t);
      }
      return hex.toString();
   }
   
   /** Converts the specified hex string to a byte array */
   static byte[] hexToBytes(String hex)
      throws CommException 
   {
      try {
         byte[] btData = new byte[hex.length()/2];
         for (int i = 0; i < btData.length; i++) {
            String s = hex.substring(2*i, 2*i+2);
            btData[i] = (byte)Integer.parseInt(s, 16);
         }
         return btData;
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /** Converts the specified key to a byte array */
   static byte[] keyToBytes(Key key)
      throws CommException 
   {
      try {
         ByteArrayOutputStream bto = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(bto);
         oos.writeObject(key);
         oos.close();
         return bto.toByteArray();
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /** Converts the specified byte array to a key. */
   static Key bytesToKey(byte[] bt)
      throws CommException 
   {
      try {
         ByteArrayInputStream bti = new ByteArrayInputStream(bt);
         ObjectInputStream ois = new ObjectInputStream(bti);
         Object obj = ois.readObject();
         return (Key)obj;
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Reads and parses the specified xml configuration file.
    */
   static Xml getConfig(File file)
      throws CommException
   {
      try {
         int sz = (int)(file.length());
         DataInputStream din = new DataInputStream(new FileInputStream(file));
         byte[] data = new byte[sz];
         din.readFully(data);
         din.close();
         return Xml.readString(new String(data));
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Returns the directory where server and client config files are
    * stored.  This creates a directory if it does not exist.
    */
   static File getBase()
      throws CommException
   {
      try {
         File home = new File(System.getProperty("java.home"));
         File lib = new File(home, "lib");
         File base = new File(lib, "bradavo");
         
         if (base.exists()) {
            if (!base.isDirectory()) {
               throw new Exception("bradavo hub home is not a directory "+base);
            }
         }
         else {
            base.mkdirs();
         }
         
         return base;
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /*
    * The following functions are used for logging incoming and outgoing
    * messages.  This feature is used for debugging but should not 
    * be called by production code.
    */
   boolean logging = false;
   DataOutputStream loggingIn = null;
   DataOutputStream loggingOut = null;
   static final int MODE_ENCRYPT = 1;
   static final int MODE_DECRYPT = 2;
   
   /**
    * Start logging and open the record output files
    */
   protected void loggingStart(String fileIn, String fileOut)
      throws CommException
   {
      try {
         synchronized (in) {
            synchronized (out) {
               loggingStop();
               
               File outIn = new File(fileIn);               
               File outOut = new File(fileOut);
               
               loggingIn = new DataOutputStream(new FileOutputStream(outIn));
               loggingOut = new DataOutputStream(new FileOutputStream(outOut));
               
               logging = true;
            }
         }
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Writes a message record to the inbound or outbound log file.
    */
   private void loggingRecord(byte[] btPeer, byte[] btXml, 
                              byte[] btData, boolean inbound)
      throws CommException
   {
      DataOutputStream logging = inbound ? loggingIn : loggingOut;
      
      try {
         synchronized (logging) {
            int lnXml = btXml.length;
            int lnData = (btData != null) ? btData.length : 0;
                    
            logging.writeLong(System.currentTimeMillis());
            logging.writeInt(btPeer.length);
            logging.write(btPeer);
            logging.writeInt(lnXml);
            logging.write(btXml);
            logging.writeInt(lnData);
            if (lnData > 0) {
               logging.write(btData);
            }
         }
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Stop recording and close the record output files.
    */
   protected void loggingStop()
      throws CommException
   {
      try {
         synchronized (in) {
            synchronized (out) {
               if (loggingIn != null) {
                  loggingIn.close();
               }
               loggingIn = null;
               if (loggingOut != null) {
                  loggingOut.close();
               }
               loggingOut = null;
               
               logging = false;
            }
         }
      }
      catch (Exception exc) {
         throw new CommException(exc.getMessage());
      }
   }
   
   /**
    * Returns a cipher object for the specified algorithm, key, and mode.
    */
   Cipher getCipher(String nameAlg, Key key, int rwmode)
      throws CommException
   {
      try {
         Cipher unpadded = Cipher.getInstance(nameAlg);
         Cipher cryp = Cipher.getInstance(unpadded, 
                                          null,
                                          PaddingScheme.getInstance("OneAndZeroes"));
         if (rwmode == MODE_ENCRYPT) {
            cryp.initEncrypt(key);
         }
         else {
            cryp.initDecrypt(key);
         }
                                                                         
         return cryp;
      }
      catch (Exception exc) {
         exc.printStackTrace();
         throw new CommException(exc.getMessage());
      }
   }
   
   /** 
    * Displays output on the current hub control object.
    */
   void output(String output)
   {
      if (ctl != null) {
         ctl.status(name + ": "+output);
      }
   }
}
