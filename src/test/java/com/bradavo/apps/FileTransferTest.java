/*
 * Starts a hub on a fixed port and a FileServer over a temporary base folder seeded with three
 * random files, plus one file just outside that folder, then drives the server two ways. One test
 * speaks the server's message protocol directly through a TestControl client: ls, get from an
 * offset, the status queue, cancel, error replies and quit. The other opens a Downloader window,
 * selects the server, expands and selects tree nodes on the Swing event thread, and compares the
 * saved bytes with what setUp wrote. tearDown disposes the server, stops the hub and forgets the
 * task and every client name used here, so each test registers afresh.
 */
package com.bradavo.apps;

import static com.bradavo.hub.TestControl.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradavo.hub.Hub;
import com.bradavo.hub.HubControl;
import com.bradavo.hub.Message;
import com.bradavo.hub.TestControl;
import com.bradavo.hub.TestControl.Client;
import com.bradavo.hub.Xml;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A FileServer answering a client, and the Downloader fetching from it. */
public class FileTransferTest {
  /**
   * The port and task are shared by setUp, tearDown and every Client; requests address the server
   * by its alias "server-ft", which tearDown forgets along with the client names.
   */
  static final String PORT = "2271", TASK = "test-files" ;

  /**
   * Each test gets a fresh root folder: base is created under it, and outside.txt sits beside base
   * so the path check below has a real file to refuse.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder() ;
  Hub hub ;
  FileServer fs ;
  File base ;
  /**
   * The contents setUp wrote, kept so that transferred bytes can be compared with what is on disk.
   */
  byte[] a, b, big ;

  /**
   * The Random is seeded with the size, so a file of a given size gets the same bytes on every
   * run; missing parent folders (sub for b.txt) are created first, and the written bytes are
   * returned.
   */
  static byte[] write (File f, int size) throws Exception {
    byte[] data = new byte[size] ;
    new Random(size).nextBytes (data) ;
    f.getParentFile().mkdirs() ;
    Files.write (f.toPath(), data) ;
    return data ;
  }

  @Before
  public void setUp () throws Exception {
    base = dir.newFolder ("base") ;
    // The sizes show up below: 700 is a.txt's listed length and part of its Downloader label
    // "a.txt (700)", and 3000 appears in "b.txt (3000)".
    a = write (new File (base, "a.txt"), 700) ;
    b = write (new File (base, "sub/b.txt"), 3000) ;
    big = write (new File (base, "big.bin"), 8000) ;
    write (new File (dir.getRoot(), "outside.txt"), 10) ;
    // The hub must be listening on PORT before the FileServer, which connects to it, is started.
    hub = new Hub (TASK, PORT, new TestControl()) ;
    fs = new FileServer (base.getPath(), "ft", "localhost", PORT, true) ;
    fs.start() ;
  }

  @After
  public void tearDown () throws Exception {
    // The server is disposed before the hub stops; forgetting the aliases afterwards drops their
    // registrations so the next test does not inherit them.
    fs.dispose() ;
    TestControl.stop (hub) ;
    TestControl.forget (TASK, "server-ft", "ft-client", "ft-other", "downloader-ft") ;
  }

  /**
   * Sends without waiting and returns the sent message; replies are collected separately, by type,
   * with c.await.
   */
  static Message request (Client c, String type, Xml data) throws Exception {
    Message m = new Message (type, "server-ft") ;
    m.data = data ;
    c.comm.send (m) ;
    return m ;
  }

  /**
   * Body of a get request: a files element with one file child, an optional start offset inside
   * that file, and an id that the status reply echoes. Every call uses the same id, "req-1".
   */
  static Xml get (String file, String start) throws Exception {
    Xml data = new Xml ("files") ;
    Xml f = new Xml ("file", file, data) ;
    if (start != null) new Xml ("start", start, f) ;
    new Xml ("id", "req-1", data) ;
    return data ;
  }

  @Test(timeout = 120000)
  public void fileServerAnswersItsRequests () throws Exception {
    // The server registers after fs.start() returns, so nothing is sent until the hub knows its
    // alias.
    assertTrue (waitFor (30000, () -> HubControl.aliases.isPresent ("server-ft"))) ;
    Client c = new Client ("ft-client", PORT) ;
    request (c, "ls", new Xml ("dir", "/")) ;
    // The ls reply carries the directory as its value and one child per entry; the loop below
    // walks the file children until it reaches a.txt, since their order is not asserted.
    Xml ls = c.await("ls").data ;
    assertEquals ("/", ls.getValue()) ;
    assertEquals ("sub", ls.childValue ("directory")) ;
    Xml file = ls.childFind ("file") ;
    while (!file.getValue().equals ("a.txt")) file = file.childNext ("file") ;
    assertEquals ("700", file.childValue ("length")) ;

    // get from an offset
    request (c, "get", get ("/a.txt", "300")) ;
    // A get is first acknowledged with a status carrying the request id. Starting at 300 of 700,
    // the single chunk reports pos 300 and holds the 400 bytes from 300 to 699, while complete
    // still gives the full length 700.
    Message status = c.await ("status") ;
    assertEquals ("req-1", status.data.childValue ("id")) ;
    Message chunk = c.await ("chunk") ;
    assertEquals ("300", chunk.data.childValue ("pos")) ;
    assertArrayEquals (Arrays.copyOfRange (a, 300, 700), chunk.bdata) ;
    Xml complete = c.await("complete").data ;
    assertEquals ("/a.txt", complete.getValue()) ;
    assertEquals ("700", complete.childValue ("length")) ;
    // Once complete has arrived, the file must no longer be held open.
    assertFalse (TestControl.isOpen (new File (base, "a.txt"))) ;

    // status lists the queue, cancel takes a job out of it
    request (c, "get", get ("/big.bin", null)) ;
    // Each get is answered with a status; the second status lists both queued jobs in order,
    // big.bin then a.txt, each with an id of its own.
    request (c, "get", get ("/a.txt", null)) ;
    c.await ("status") ;
    Xml queued = c.await("status").data ;
    Xml second = queued.childFind("file").childNext ("file") ;
    assertEquals ("/a.txt", second.getValue()) ;
    Xml cancel = new Xml ("cancel") ;
    // The cancel uses the id the server assigned in the status listing, not the request's "req-1".
    new Xml ("id", second.childValue ("id"), cancel) ;
    request (c, "cancel", cancel) ;
    // After the cancel only big.bin is left; an explicit status request shows the same queue
    // before big.bin completes.
    Xml left = c.await("status").data ;
    assertEquals ("/big.bin", left.childFind("file").getValue()) ;
    assertEquals (null, left.childFind("file").childNext ("file")) ;
    request (c, "status", null) ;
    assertEquals ("/big.bin", c.await("status").data.childFind("file").getValue()) ;
    assertEquals ("/big.bin", c.await("complete").data.getValue()) ;

    // errors: an unknown type, a path outside the base, a file called "bradavo"
    request (c, "frobnicate", new Xml ("x")) ;
    Xml error = c.await("error").data ;
    assertEquals ("no such command", error.getValue()) ;
    assertEquals ("frobnicate", error.childValue ("cmd")) ;
    // /../outside.txt names a real file one level above base, so the refusal comes from the check
    // that the path stays under base, not from a missing file.
    request (c, "get", get ("/../outside.txt", null)) ;
    assertTrue (c.await("error").data.getValue().startsWith ("cannot access file: file is not a child")) ;
    // A file named "bradavo" that exists inside base is still refused, and the error message
    // quotes the name.
    write (new File (base, "bradavo"), 10) ;
    request (c, "get", get ("/bradavo", null)) ;
    assertTrue (c.await("error").data.getValue().contains ("\"bradavo\"")) ;

    // a queued file gone by its turn is reported, and the file after it still comes
    File gone = new File (base, "gone.txt") ;
    // Three gets are queued and gone.txt is deleted only after all three statuses have arrived, so
    // it disappears while waiting behind big.bin; its error comes when its turn is reached, and
    // a.txt is still sent after it.
    write (gone, 10) ;
    for (String name : new String[] { "/big.bin", "/gone.txt", "/a.txt" })
      request (c, "get", get (name, null)) ;
    for (int i = 0; i < 3; i++) c.await ("status") ;
    gone.delete() ;
    assertTrue (c.await("error").data.getValue().startsWith ("cannot send file /gone.txt")) ;
    assertEquals ("/a.txt", c.await("complete").data.getValue()) ;

    // quit stops it
    request (c, "quit", null) ;
    // quit ends the server's thread; join waits up to five seconds for that.
    fs.join (5000) ;
    assertFalse (fs.isAlive()) ;
  }

  /**
   * Linear search of a node's children by displayed label, which for files includes the length, as
   * in "a.txt (700)". It returns null while a child is not loaded yet, which lets waitFor poll for
   * it.
   */
  static FileNode child (FileNode node, String label) {
    for (Enumeration e = node.children(); e.hasMoreElements(); ) {
      FileNode n = (FileNode) e.nextElement() ;
      if (n.toString().equals (label)) return n ;
    }
    return null ;
  }

  @Test(timeout = 120000)
  public void downloaderFetchesSelectedFiles () throws Exception {
    // The Downloader saves into its own temporary folder and rebuilds the server-side paths there,
    // so /sub/b.txt arrives as download/sub/b.txt.
    File dl = dir.newFolder ("download") ;
    Downloader down = new Downloader (dl.getPath(), "ft", "localhost", PORT) ;
    try {
      down.setVisible (true) ;
      // The server list must hold exactly one entry before "ft" can be selected from it.
      assertTrue (waitFor (30000, () -> down.servers.noClients() == 1)) ;
      // Selection, expansion and clicks touch Swing components, so they run on the event thread
      // through invokeAndWait.
      SwingUtilities.invokeAndWait (() -> down.servers.select ("ft")) ;
      FileNode root = down.viewer.root ;
      assertTrue (waitFor (10000, () -> child (root, "sub") != null && child (root, "a.txt (700)") != null)) ;
      // a client joining the hub leaves the chosen server in place
      new Client ("ft-other", PORT) ;
      // The joining client changes the hub's client list; the one-second sleep gives that update
      // time to reach the Downloader before the tree is used again.
      Thread.sleep (1000) ;
      FileNode sub = child (root, "sub") ;
      // Expanding sub makes its children load asynchronously, hence the wait for b.txt's node.
      SwingUtilities.invokeAndWait (() -> down.viewer.tree.expandPath (new TreePath (sub.getPath()))) ;
      assertTrue (waitFor (10000, () -> child (sub, "b.txt (3000)") != null)) ;
      SwingUtilities.invokeAndWait (() -> {
        down.viewer.tree.setSelectionPaths (new TreePath[] {
          new TreePath (child (root, "a.txt (700)").getPath()),
          new TreePath (child (sub, "b.txt (3000)").getPath()) }) ;
        down.downloadBtn.doClick() ;
      }) ;
      // progress shows in the table until the files are complete
      assertTrue (waitFor (5000, () -> down.monitor.model.getRowCount() > 0)) ;
      File gotA = new File (dl, "a.txt"), gotB = new File (dl, "sub/b.txt") ;
      assertTrue (waitFor (20000, () -> gotA.exists() && gotB.exists())) ;
      assertArrayEquals (a, Files.readAllBytes (gotA.toPath())) ;
      assertArrayEquals (b, Files.readAllBytes (gotB.toPath())) ;
      // The monitor table gains rows while transfers run and must be empty again once both files
      // are complete.
      assertTrue (waitFor (5000, () -> down.monitor.model.getRowCount() == 0)) ;
    }
    finally {
      // Disposed in finally so that a failed assertion does not leave the window open for later
      // tests.
      down.dispose() ;
    }
  }
}
