/*
 * Serves files below a base directory to peers connected through a Communicator. Requests arrive
 * in messageReceived: "ls" lists a directory, "get" queues files (optionally from a start offset),
 * "cancel" drops queued jobs, "status" reports the queue, and "quit" ends the send loop. Every
 * request except "list" and "quit" gets a reply that carries the request's id. The thread's run
 * loop sends one chunk of the queue's head file every delay milliseconds, then a "complete"
 * message when that file ends. The listener and the run loop share the queue and each job's
 * position, and both change them under the server's lock.
 */
package com.bradavo.apps;

import com.bradavo.hub.CommException;
import com.bradavo.hub.Communicator;
import com.bradavo.hub.Message;
import com.bradavo.hub.MessageListener;
import com.bradavo.hub.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

class FileServer extends java.lang.Thread implements MessageListener {
  /**
   * Root that every requested path is resolved against and must stay inside.
   */
  File base ;
  /**
   * Counter behind job ids; each scheduled file takes the next value.
   */
  int fileCount ;
  String currDest ;
  long currPos ;
  long currLength ;
  /**
   * Loop flag for run; cleared by a "quit" message or by dispose.
   */
  boolean doMore ;
  Communicator comm ;
  /**
   * Jobs in send order; run only ever transmits the first element, so files go out one at a time.
   */
  Vector queue ;

  /**
   * One queued transfer: transPos is the next byte offset to send, length is the file size taken
   * when it was scheduled, and in is opened on the first chunk.
   */
  public class ScheduledFile {
    File transFile ;
    String id ;
    String fileName ;
    String dest ;
    long transPos ;
    long length ;
    FileInputStream in ;
  }

  public FileServer (String baseDir, String myName, String host,
                      String portString, boolean isDaemon
            ) throws Exception {
    super ("server-"+myName) ;
    base = new File (baseDir) ;
    queue = new Vector () ;
    fileCount = 0 ;
    setDaemon (isDaemon) ;
    doMore = true ;
    // The server registers with the hub as "server-" plus myName.
    comm = new Communicator (getName(), host, portString) ;
    comm.addMessageListener (this) ;
  }

  public void messageReceived (Message mesg) {
    output ("file server got message: "+mesg.type) ;
    Message reply ;  //reply
    try {
      if (mesg.type.equals("list")) return ;
      // navigate the dir structure
      else if (mesg.type.equals ("ls")) {
        reply = new Message ("ls", mesg.peer) ;
        reply.data = listContents (mesg.data.getValue()) ;
      }
      // schedule the files for transmission
      else if (mesg.type.equals ("get")) {
        // Each "file" child names a path relative to base and may carry a "start" byte offset. An
        // invalid path throws and ends the loop, so files queued earlier stay queued and the reply
        // becomes an error.
        Xml node = mesg.data.childFind("file") ;
        while (node != null) {
          String file = node.getValue() ;
          File testFile = new File (base, file) ;
          checkValidity (testFile) ;
          long ofs = 0 ;
          Xml startnode = node.childFind("start") ;
          if (startnode != null) {
            // A non-numeric offset throws and is answered with an error message.
            ofs = Long.valueOf(startnode.getValue()).longValue() ;
          }
          scheduleFile (file, ofs, mesg.peer) ;
          node =
           node.childNext ("file") ;
        }
        reply = getStatusMsg(mesg.peer) ;
      }
      // remove jobs from the queue
      else if (mesg.type.equals ("cancel")) {
        Xml data = mesg.data ;
        if (data != null) {
          Xml id = data.childFind ("id") ;
          while (id != null) {
            // Only jobs of the requesting peer match, so a peer's cancel leaves other peers'
            // transfers queued.
            cancelJob (id.getValue(), mesg.peer) ;
            id = id.childNext("id") ;
          }
        }
        reply = getStatusMsg(mesg.peer) ;
      }
      // report the queue status
      else if (mesg.type.equals ("status")) {
        reply = getStatusMsg(mesg.peer) ;
      }
      // stop the server
      else if (mesg.type.equals ("quit")) {
        // Sends no reply; run sees the flag only after its current sleep and chunk.
        doMore = false ;
        return ;
      }
      // Unknown message type
      else {
        reply = new Message ("error", mesg.peer) ;
        reply.data = new Xml ("message", "no such command") ;
        new Xml ("cmd", mesg.type, reply.data) ;
      }
    }
    // Error stuff
    catch (Exception e) {
      e.printStackTrace() ;
      reply = new Message ("error", mesg.peer) ;
      reply.data = new Xml ("message", e.getMessage()) ;
    }
    try {
      // Copies the request's "id" child into the reply so the peer can pair them; without request
      // data, or on a CommException, the id is skipped but the reply is still sent.
      if (mesg.data == null) throw new CommException ("no xml data") ;
      if (reply.data == null) {
        reply.data = new Xml ("reply") ;
      }
      new Xml ("id", mesg.data.childValue ("id"), reply.data) ;
    }
    catch (CommException e) {
    }
    // send the reply
    try {
      comm.send(reply) ;
    } catch (Exception e) {
      e.printStackTrace() ;
    }
  }

  //list contents of a directory
  Xml listContents(String name) {
    File dir ;
    // "/" means the base itself; any other name is taken relative to base.
    if (name.equals("/")) {
      dir = base ;
    }
    else {
      dir = new File (base, name) ;
    }
    Xml xml = new Xml ("ls", name);
    try {
      // Failures such as a bad path or a non-directory are only printed, and the result is then an
      // "ls" element with no entries.
      checkValidity(dir) ;
      if (!dir.isDirectory()) {
        throw new CommException ("tried to list a non-directory: "+dir) ;
      }
      String fileList[] = dir.list() ;
      for (int i=0; i<fileList.length; i++) {
        File d1 = new File(dir, fileList[i]) ;
        if (d1.isDirectory()) {
          new Xml ("directory", fileList[i], xml) ;
        }
        else if (d1.isFile()) {
          // Entries that are neither directories nor regular files are left out; files carry their
          // size in bytes.
          Xml x1 = new Xml ("file", fileList[i], xml) ;
          new Xml ("length", Long.toString (d1.length()), x1) ;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace() ;
    }
    return xml ;
  }

  //remove a job from the file transfer queue
  synchronized void cancelJob (String id, String dest) {
    int len = queue.size () ;
    // After a removal the later elements shift down, so i and len both step back; with [A,B,C] and
    // B removed at 1, C moves to index 1 and is checked next.
    for (int i=0; i<len; i++) {
      ScheduledFile f = (ScheduledFile) queue.elementAt (i) ;
      if (f.id.equals (id) && f.dest.equals (dest)) {
        queue.remove(i) ;
        // Closes the stream of a job that had already started sending.
        try { if (f.in != null) f.in.close() ; } catch (Exception e) { }
        i-- ;
        len-- ;
      }
    }
  }

  //make sure file is within appropriate area
  void checkValidity(File dir) throws CommException {
    try {
      output ("checking file:"+dir.toString()) ;
      // compare canonical paths so ".." cannot leave the base directory
      File canonicalBase = base.getCanonicalFile() ;
      dir = dir.getCanonicalFile() ;
      boolean found = false ;
      while (dir != null) {
        // The base counts as found when it equals the file or any ancestor. The walk still goes on
        // up to the root because every ancestor is also checked against the name "bradavo".
        if (canonicalBase.compareTo (dir) == 0) found = true ;
        if (dir.getName().equals ("bradavo")) {
          throw new CommException ("security violation: cannot access "+
                                    "files called \"bradavo\"") ;
        }
        dir = dir.getParentFile () ;
      }
      if (!found) {
        throw new CommException ("file is not a child of the base directory") ;
      }
      else {
        output ("file is OK") ;
      }
    }
    catch (Exception e) {
      // Every failure, including the two rejections above, is rethrown with "cannot access file: "
      // before its message.
      throw new CommException ("cannot access file: "+e.getMessage()) ;
    }
  }

  //add a file to the transfer queue
  void scheduleFile (String fileName, long start, String dest) {
  // get new id
    String id = Integer.toString(fileCount++) ;
    // Left-pads the id with zeros to seven characters, e.g. count 42 gives "0000042"; longer ids
    // are kept whole because the loop count goes negative.
    StringBuffer buff = new StringBuffer() ;
    for (int i=0, len=7 - id.length(); i<len; i++) {
      buff.append ('0') ;
    }
    buff.append(id) ;
 // create record for new file
    ScheduledFile sf = new ScheduledFile() ;
    sf.id = new String (buff) ;
    sf.dest = dest ;
    sf.fileName = fileName ;
    sf.transFile = new File (base, fileName) ;
    // Size is captured now, and the transfer completes when transPos reaches this value.
    sf.length = sf.transFile.length() ;
    // A negative start is treated as zero.
    sf.transPos = start > 0 ? start : 0 ;
    sf.in = null ;
 // add to queue
    synchronized (this) {
      queue.add(sf) ;
    }
    output ("scheduled file "+fileName+" id "+sf.id) ;
  }

  //get queue status
  synchronized Xml getStatus(String dest) throws CommException {
    // Lists only dest's jobs, but lead counts the unsent bytes of every job ahead in the queue,
    // whatever its peer; e.g. [X: length 1000, pos 200] then [Y: length 500, pos 0] gives Y's job
    // a lead of 800.
    Xml status = new Xml ("status") ;
    long lead = 0 ;
    for (int i=0, len=queue.size(); i<len; i++) {
      ScheduledFile f = (ScheduledFile) queue.elementAt(i) ;
      if (f.dest.equals (dest)) {
        Xml xml = new Xml ("file", f.fileName, status) ;
        new Xml ("id", f.id, xml) ;
        new Xml ("lead", Long.toString (lead), xml) ;
        new Xml ("length", Long.toString (f.length), xml) ;
        new Xml ("pos", Long.toString (f.transPos), xml) ;
      }
      lead += f.length - f.transPos ;
    }
    return status ;
  }

  //package the status in a message
  Message getStatusMsg (String dest) throws CommException {
    Message status = new Message ("status", dest) ;
    status.data = getStatus(dest) ;
    return status ;
  }

  /**
   * Milliseconds run sleeps between chunks.
   */
  private int delay = 200 ;
  /**
   * Bytes per chunk; with the defaults at most 1024 bytes go out about five times a second.
   */
  private int size = 1024 ;
  void setTransmissionRate (int dly, int sz) {
    delay = dly ;
    size = sz ;
  }

  public void run () {
    while (doMore) {
      try {
        // An interrupt only cuts the sleep short.
        Thread.sleep (delay) ;
      }
      catch (InterruptedException e) {
      }
      // The lock keeps the listener's queue changes from interleaving with a chunk being sent.
      synchronized (this) {
        if (!queue.isEmpty()) {
          ScheduledFile f = (ScheduledFile) queue.firstElement() ;
          processChunk (f, size) ;
        }
      }
    }
  }

  //send a chunk of data
  void processChunk (ScheduledFile f, int chunkSize) {
    try {
      if (f.in == null) {
        // Opened on the first chunk and skipped to transPos, so a "get" with a start offset
        // resumes mid-file.
        f.in = new FileInputStream (f.transFile) ;
        if (f.transPos > 0) {
          f.in.skip (f.transPos) ;
        }
      }
      int len = chunkSize ;
      // Clips the last chunk: length 2500, pos 2048 and size 1024 give len 452.
      if (f.length < f.transPos + len) {
        len = (int) (f.length - f.transPos) ;
      }
      // The chunk's "pos" is its starting offset, taken before transPos advances.
      String s = Long.toString(f.transPos) ;
      f.transPos += len ;
      byte [] bytes = null ;
      // A zero-length file sends one chunk without bytes and then completes at once.
      if (len > 0) {
        bytes = new byte [len] ;
        f.in.read(bytes) ;
      }
      // send the chunk
      Message mesg = new Message ("chunk", f.dest) ;
      mesg.data = new Xml ("chunk") ;
      new Xml ("pos", s, mesg.data) ;
      new Xml ("file", f.fileName, mesg.data) ;
      // Every chunk also carries the receiver's current queue status.
      mesg.data.addChild(getStatus(f.dest)) ;
      mesg.bdata = bytes ;
      comm.send (mesg) ;
      // send completion message
      if (f.transPos == f.length) {
        f.in.close() ;
        Message m = new Message ("complete", f.dest) ;
        m.data = new Xml ("file", f.fileName) ;
        new Xml ("id", f.id, m.data) ;
        new Xml ("length", Long.toString(f.transPos), m.data) ;
        comm.send(m) ;
        // Index 0 is f, since run passes only the queue's head and holds the lock throughout.
        queue.remove(0) ;
      }
    }
    // a file that cannot be sent leaves the queue, and its peer is told why
    catch (Exception e) {
      e.printStackTrace() ;
      queue.remove(f) ;
      try {
        Message m = new Message ("error", f.dest) ;
        m.data = new Xml ("message", "cannot send file "+f.fileName+": "+e.getMessage()) ;
        comm.send(m) ;
      } catch (Exception se) {
      }
    }
  }

  public void dispose() {
    // Only stops the send loop; the Communicator is left open.
    doMore = false ;
  }

  public void finalize() {
    dispose() ;
  }

  public void output (String mesg) {
    System.out.println ("FileServer: "+comm.getId()+": "+mesg) ;
  }

  /**
   * Shared cursor into args, so successive getArg calls consume arguments in order.
   */
  static int argno = 0 ;

  /**
   * Returns the next argument, else def; with neither it prints usage and exits.
   */
  static String getArg (String def, String [] args) {
    String arg = null ;
    if (argno < args.length) arg = args[argno++] ;
    else if (def != null) arg = def ;
    if (arg == null) usage() ;
    return arg ;
  }

  public static void main (String [] args) {
    // The base directory and name are required; the host defaults to localhost and the port to
    // 2020.
    String baseDir = getArg(null, args) ;
    String name = getArg(null, args) ;
    String connectTo = getArg ("localhost", args) ;
    String port = getArg ("2020", args) ;
    try {
      // Not a daemon, so the process keeps running while the server does.
      FileServer fs = new FileServer (baseDir, name, connectTo, port, false) ;
      fs.start() ;
    }
    catch (Exception e) {
      e.printStackTrace() ;
    }
  }

  private static void usage() {
    System.out.println ("Usage: java com.bradavo.hub.FileServer base name "+
                        "[computer  [port]]") ;
    System.exit(-1) ;
  }

}
