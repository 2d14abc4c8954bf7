/*
 * Tree node for one file or directory of a server, or for the "exploring..." placeholder shown
 * while a listing is pending. Directories start unexplored. explore adds the placeholder, and
 * reset clears the children so the directory is listed again.
 */
package com.bradavo.apps;

import com.bradavo.hub.Xml;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * There is one node of this class for each file or directory within one
 * server.
 */
class FileNode extends DefaultMutableTreeNode {
    String name;
    boolean isDir;
    long length;
    boolean explored;

    static final String placeHolder = "exploring...";

    FileNode() {
        name = placeHolder;
        isDir = false;
        explored = true;
    }

    FileNode(String name) {
        this.name = name;
        isDir = true;
        explored = false;
    }

    FileNode(String name, long length) {
        this.name = name;
        isDir = false;
        this.length = length;
        explored = true;
    }

    FileNode(Xml file) {
    }

    public boolean getAllowsChildren() {
        return isDir;
    }

    public boolean isLeaf() {
        return !isDir;
    }

    boolean isExplored() {
        return explored;
    }

    /**
     * The full name is built from the parent chain, ignoring the root's own name: "lib" under
     * "usr" under the root gives "/usr/lib".
     */
    String getFullName() {
        FileNode parent = (FileNode)getParent();
        if(parent == null)
            return "/";

        String parentName = parent.getFullName();
        if(!parentName.endsWith("/"))
            parentName += "/";

        return parentName + name;
    }

    void reset() {
        removeAllChildren();
        if(isDir)
            explored = false;
    }

    void explore() { 
        if(!isDir)
            return;

        add(new FileNode());
        explored = true;
    }

    /**
     * Files show their length, e.g. "a.txt (120)". Directories and the placeholder, matched by
     * reference, show just the name.
     */
    public String toString() {
        String modName = name;
        if(isDir || (name == placeHolder))
            ;
        else
            modName = name + " (" + length + ")";

        return modName;
    }
}
