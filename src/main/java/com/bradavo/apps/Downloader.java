/*
 * Downloads files from a server chosen among the hub's clients and stores them under a local base
 * directory. Hub messages arrive in hubMessageReceived and are dispatched by type: "list" refills
 * the server list, "ls" fills the FileViewer tree, "status" updates the StatusMonitor table, and
 * "chunk" and "complete" write a temporary file and then move it into place. Expanding a tree
 * directory sends an "ls" request, and the Download button sends a "get" request for the selected
 * files. Both go to the server whose id is held in svrName, which changeServer sets before
 * resetting the tree.
 */
package com.bradavo.apps;

import com.bradavo.hub.Alias;
import com.bradavo.hub.CommException;
import com.bradavo.hub.Message;
import com.bradavo.hub.Xml;
import com.bradavo.util.ClientList;
import com.bradavo.util.ClientSelectionListener;
import com.bradavo.util.VerticalLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class Downloader extends HubApp 
    implements ClientSelectionListener, ActionListener {

    ClientList          servers;
    JButton             downloadBtn;
    Alias               clientNames;
    FileViewer          viewer;
    StatusMonitor       monitor;
    /**
     * Full client id of the selected server, e.g. "server-alpha", or null when none is selected;
     * the list widget shows only the part after the prefix.
     */
    String              svrName = null;
    File                base;
    /**
     * Temporary file that receives the chunks of the file being downloaded, named after this
     * client's id inside the base directory; windupFile renames it to its final place.
     */
    File                downloadFile;

    public Downloader(String base, String name, String host, String port)
        throws Exception {
        super(name, "downloader-" + name, host, port);

        setResizable(false);
        this.base = new File(base);
        downloadFile = new File(this.base, getId() + ".bradavo");

        downloadBtn = new JButton("Download");
        downloadBtn.addActionListener(this);

        Container   content = getContentPane();
        content.setLayout(new VerticalLayout());

        Container   upper = new JPanel();
        clientNames = new Alias();

        servers = new ClientList(
            new Dimension(200, 70), false);
        servers.setListener(this);
        upper.add(servers);

        upper.add(downloadBtn);
        content.add(upper);
        
        viewer = new FileViewer(
            this, 
            new JTree( new FileNode("/")),
            new Dimension(400, 250));
        content.add(viewer);

        monitor = new StatusMonitor(
            this,
            new JTable(new DefaultTableModel()),
            new Dimension(400, 150));
        content.add(monitor);

        pack();
        initialize();
    }

    public void actionPerformed(ActionEvent evnt) {
        if(evnt.getSource() == downloadBtn) {
            try {
                // downloadFiles catches its own failures, so the empty catch only covers its
                // declared CommException.
                viewer.downloadFiles();
            } catch(Exception ex) {}
        }
    }

    synchronized void changeServer(String newSvrid) {
        if((svrName != null) && svrName.equals(newSvrid))
            return;

        // svrName must be set before viewer.reset, because reset fires an expansion of the root
        // whose handler sends an "ls" for "/" to svrName, or does nothing when it is null.
        // Choosing the current server again returns early, so the tree is not reloaded.
        svrName = newSvrid;
        viewer.reset();
        repaint();
    }

    ////////////////////////////////////////
    // HubApp methods implemented
    //

    /**
     * this is called when a message from the hub is received and dispatches
     * it according to its type.
     */
    public void hubMessageReceived(Message msg) {

        try {
            if(msg.type.equals("list")) {
                String[] clientIds = msg.getClientList();

                servers.removeAllClients();
                // A fresh Alias drops the mappings of servers that are no longer in the list.
                clientNames = new Alias();

                for(int i = 0; i < clientIds.length; ++i) {
                    String clientId = clientIds[i];
                    // Only ids starting with "server-" are listed, and the 7-character prefix is
                    // cut off for display, so "server-alpha" shows as "alpha" and clientNames maps
                    // "alpha" back to the full id.
                    if(!clientId.startsWith("server-"))
                        continue;

                    String name = clientId.substring(7);
                    clientNames.addId(clientId, name);
                    servers.add(name); 
                }

                // the list shows names, svrName is the server's id
                if((svrName == null) || !servers.select(svrName.substring(7)))
                    svrName = null;

                repaint();
            } else if(msg.type.equals("ls")) {
                viewer.update(msg.data);
            } else if(msg.type.equals("status")) {
                if(msg.data != null)
                    monitor.update(msg.data);
            } else if(msg.type.equals("chunk")) {
                processChunk(msg);
            } else if(msg.type.equals("complete")) {
                windupFile(msg.data);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clientSelectionChanged(ClientList list) {
        if(list == servers) {
            String[] names = servers.getSelected();

            // An empty or multiple selection leaves the current server unchanged.
            if(names.length != 1)
                return;

            // Any failure while mapping the name to an id, or while switching, clears the selected
            // server instead.
            try {
                String svrId = clientNames.getId(names[0]);
                if((svrName == null) || !svrName.equals(svrId))
                    changeServer(svrId);
            } catch(Exception e) {
                try { changeServer(null); }
                catch(Exception ex) {}
            }
        }
    }

    /////////////////////////////////////////////////////////
    // Routines to handle downloading of files from server
    //

    FileOutputStream outfile = null;
    String filename;

    void processChunk(Message msg) throws CommException {
        try {
            Xml status = msg.data.childFind("status");
            monitor.update(status);

            // pos must parse as a long; otherwise the exception is rethrown below as a
            // CommException.
            long pos = (Long.valueOf(msg.data.childValue("pos"))).longValue();
            // Position 0 starts a new file: any open stream is closed and the temporary file is
            // recreated empty. Other positions are appended in arrival order; pos is not used to
            // seek.
            if(pos == 0) {
                if(outfile != null)
                    outfile.close();
                downloadFile.delete();
                outfile = new FileOutputStream(downloadFile);
            }

            // If no position-0 chunk has opened a stream yet, this write fails and surfaces as a
            // CommException.
            outfile.write(msg.bdata);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new CommException(ex.getMessage());
        }
    }

    void windupFile(Xml status) throws CommException {

        try {
            outfile.close();

            String filename = status.getValue();
            // only validates the length field
            Long.valueOf(status.childValue("length"));
            String id = status.childValue("id");

            // The target path is resolved canonically and must lie inside the canonical base
            // directory, so a name such as "../x" that resolves outside base is rejected.
            File newFile = new File(base, filename).getCanonicalFile();
            String basePath = base.getCanonicalFile().getPath();
            // The trailing separator keeps a base of "/dl" from accepting "/dl2/x".
            if(!basePath.endsWith(File.separator))
                basePath += File.separator;
            if(!newFile.getPath().startsWith(basePath))
                throw new CommException(
                    "cannot store download file as " + filename);
            // The status row is removed before the move, so it is gone even if mkdirs or the
            // rename then fails.
            monitor.remove(id);
            // Creates any missing directories for names with subdirectories, such as "a/b.txt".
            newFile.getParentFile().mkdirs();
            if(!downloadFile.renameTo(newFile))
                throw new CommException(
                    "cannot rename download file to " + newFile);
        } catch(Exception ex) {
            // Every failure, including the path check, is rethrown as a CommException carrying
            // only the message, which hubMessageReceived prints.
            throw new CommException(ex.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Table to show the status of all the files being downloaded
    //

    static class StatusMonitor extends JScrollPane {

        JTable              table;
        Dimension           dim;
        DefaultTableModel   model;

        StatusMonitor(Downloader down, JTable table, Dimension dim) {
            super(table);
            this.table = table;
            this.dim = dim;

            table.setRowSelectionAllowed(true);
            table.setColumnSelectionAllowed(false);

            // The table must use a DefaultTableModel. Later code addresses the columns by index: 1
            // is Id, 3 is Position and 4 is Lead.
            model = (DefaultTableModel)table.getModel();
            model.addColumn("File");
            model.addColumn("Id");
            model.addColumn("Length");
            model.addColumn("Position");
            model.addColumn("Lead");
        }

        /**
         * Makes the table mirror the file entries of status, in their order. A row cursor walks
         * the table: for each entry, rows at the cursor with another id are deleted until a match
         * is found, whose Position and Lead are then refreshed. With no match left, the entry is
         * appended, which lands at the cursor since every row after it was deleted. Rows past the
         * last entry are removed. For example, rows a,b,c and entries b,d: a is deleted, b
         * updated, c deleted and d appended, giving b,d.
         */
        synchronized void update(Xml status) throws CommException {
            Xml entry = status.childFind("file");
            int row = 0;

            for(; entry != null; entry = entry.childNext("file")) {
                // drop rows until one with the entry's id is found
                String id = entry.childValue("id");
                boolean done = false;

                while(!done && (row < model.getRowCount())) {
                    if(id.equals(table.getValueAt(row, 1)))
                        done = true;
                    else
                        model.removeRow(row);
                }

                if(done) {
                    model.setValueAt(entry.childValue("pos"), row, 3);
                    model.setValueAt(entry.childValue("lead"), row, 4);
                } else {
                    Object[] vals = new Object[5];
                    vals[0] = entry.getValue();
                    vals[1] = entry.childValue("id");
                    vals[2] = entry.childValue("length");
                    vals[3] = entry.childValue("pos");
                    vals[4] = entry.childValue("lead");
                    model.addRow(vals);
                }
                ++row;
            }

            while(row < model.getRowCount())
                model.removeRow(row);
        }

        synchronized void remove(String id) {

            int rows = model.getRowCount();

            // Walks backwards so that removing a row does not shift rows not yet checked; every
            // row with the id is removed.
            for(int row = rows - 1; row >= 0; --row) {
                if(id.equals(table.getValueAt(row, 1)))
                    model.removeRow(row);
            }
        }

        /**
         * Reports the one given size as preferred, minimum and maximum, so the pane asks for a
         * fixed size.
         */
        public Dimension getPreferredSize() { return dim; }
        public Dimension getMinimumSize() { return dim; }
        public Dimension getMaximumSize() { return dim; }
    }


    /////////////////////////////////////////////////
    // Class for visualizing the contents of a server
    //

    static class FileViewer extends JScrollPane 
        implements TreeExpansionListener {
        Dimension               dim;
        JTree                   tree;
        DefaultTreeModel        model;
        FileNode                root;
        private final Downloader down;

        FileViewer(Downloader down, JTree tree, Dimension dim) {
            super(tree);
            this.down = down;
            this.tree = tree;
            this.dim = dim;

            model = (DefaultTreeModel)tree.getModel();
            // JTree(TreeNode) builds a DefaultTreeModel, and its root here is the FileNode for
            // "/".
            root = (FileNode)model.getRoot();

            tree.addTreeExpansionListener(this);
        }

        public Dimension getPreferredSize() { return dim; }
        public Dimension getMinimumSize() { return dim; }
        public Dimension getMaximumSize() { return dim; }

        /**
         * this method is called whenever the file tree is expanded.
         */
        public void treeExpanded(TreeExpansionEvent evnt) {
            FileNode node = (FileNode)evnt.getPath().getLastPathComponent();

            // Each directory is listed at most once: nothing is sent when no server is selected or
            // the node was already explored. explore adds an "exploring..." placeholder child,
            // which stays until the matching "ls" reply reaches update and replaces the children.
            if((down.svrName == null) || node.isExplored())
                return;

            node.explore();
            try {
                Message msg = new Message("ls", down.svrName);
                msg.data = new Xml("dir", node.getFullName());
                down.send(msg);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // Redraws the node's children so the placeholder shows; this also runs when sending
            // failed, which leaves the placeholder in place.
            model.nodeStructureChanged(node);
        }

        /**
         * this method is called whenever the file tree is collapsed.
         */
        public void treeCollapsed(TreeExpansionEvent evnt) {
            // Nothing to do
        }

        /**
         * Applies an "ls" reply: its value is the directory path, and that directory's children
         * become its directory entries followed by its file entries with lengths. Paths not
         * starting with "/" are ignored.
         */
        void update(Xml data) throws CommException {
            String dirName = data.getValue();
            if(!dirName.startsWith("/"))
                return;

            DefaultMutableTreeNode node = root;

            if(!dirName.equals("/")) {
                int segStart = 1;
                // Walks the path one segment at a time. For "/usr/lib": segStart is 1 and the next
                // '/' is at 4, giving "usr" and segStart 5. No further '/' makes indexOf return
                // -1, so "lib" runs to the end and segStart becomes 0, which ends the loop.
                while(segStart > 0) {
                    int segEnd = dirName.indexOf('/', segStart);
                    String seg = (segStart < segEnd) ?
                        dirName.substring(segStart, segEnd) :
                        dirName.substring(segStart);
                    segStart = segEnd + 1;

                    Enumeration children = node.children();
                    node = null;
                    while((node == null) && children.hasMoreElements()) {
                        FileNode child = (FileNode)children.nextElement();
                        // Matches by displayed text, which for a directory is its bare name; file
                        // nodes display a length suffix.
                        if(seg.equals(child.toString()))
                            node = child;
                    }

                    // A path through a node that is not in the tree throws, for example when reset
                    // has cleared the tree before the reply arrived.
                    if(node == null)
                        throw new CommException("cannot find node with path " +
                                                dirName);
                }
            }

            // Drops the placeholder and any earlier listing before the new entries are added.
            node.removeAllChildren();

            Xml entry = data.childFind("directory");
            while(entry != null) {
                String newName = entry.getValue();
                node.add(new FileNode(newName));
                entry = entry.childNext("directory");
            }

            entry = data.childFind("file");
            while(entry != null) {
                String newName = entry.getValue();
                long length = 
                    (Long.valueOf(entry.childValue("length"))).longValue();
                node.add(new FileNode(newName, length));
                entry = entry.childNext("file");
            }

            model.nodeStructureChanged(node);
        }

        /**
         * Clears the whole tree and fires an expansion of the root, so treeExpanded requests a
         * fresh listing of "/" from the current server.
         */
        void reset() { 
            root.reset();
            tree.fireTreeExpanded(new TreePath(root));
        }

        void downloadFiles() throws CommException {
            try {
                Message msg = new Message("get", down.svrName);
                Xml data = new Xml("files");
                // getSelectionPaths returns null when nothing is selected; the resulting exception
                // is caught below, so nothing is sent.
                TreePath[] paths = tree.getSelectionPaths();

                for(int i = 0; i < paths.length; ++i) {
                    FileNode node = (FileNode)paths[i].getLastPathComponent();

                    // Only leaves, meaning files, are requested; selected directories are skipped.
                    if(node.isLeaf())
                        new Xml("file", node.getFullName(), data);
                }

                tree.clearSelection();

                msg.data = data;
                down.send(msg);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /////////////////////////////////////////////
    // Main program code
    //

    static int argno = 0;
    /**
     * Takes command-line arguments in order through the shared argno cursor. A missing argument
     * falls back to dflt; with no default, usage prints help and exits. For example, args "dl"
     * "bob" give host "localhost" and port "2020".
     */
    static String getArg(String dflt, String[] args) {
        String parm = null;
        if(argno < args.length)
            parm = args[argno++];
        else if(dflt != null)
            parm = dflt;

        if(parm == null)
            usage();

        return parm;
    }

    public static void main(String[] args) {
        String dnldDir = getArg(null, args);
        String name = getArg(null, args);
        String host = getArg("localhost", args);
        String port = getArg("2020", args);

        try {
            Downloader down = new Downloader(dnldDir, name, host, port);
            down.setVisible(true);
            down.setLocation(400, 20);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void usage() {
        System.out.println("Usage: java com.bradavo.hub.Downloader " +
                           "dnld-dir name [computer  [port]]");
        System.exit(-1);
    }
}
