/*
 * Builds, copies, parses and prints a small tree of named text nodes. Each node links to its
 * parent, its first child and its next sibling, so children form a singly linked chain. Every read
 * method skips to the first tag and hands the reader to readFileInternal, which recurses per
 * element through searchDelim; toString and save walk the same links to write the tags back out.
 */
package com.bradavo.hub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

/**
* A class that represents the xml as tree structured data. Is used
* as a data object in the message class to convey verbose data to
* and from the server. Ultimately this class should probably be 
* written out a bit more since it's a little constricted in use.
*/
public class Xml {
    private String name, value;
    /**
     * children holds only the first child; later children hang off its sibling link, and every
     * node in that chain has the same parent.
     */
    private Xml parent, children, sibling;

    /** The internal constructor. **/
    public Xml(String name) {
		this.value = "";
		sibling = children = parent = null;
		this.name = name;
    }

    public Xml(String name, Xml parent) throws CommException {
		this(name);
		parent.addChild(this);
    }

    public Xml(String name, String value, Xml parent) throws CommException {
		this(name, parent);
		setValue(value);
    }

    public Xml(String name, String value) {
		this(name);
		setValue(value);
    }

    public String getNodeName() { return name; }
    public void setValue(String value) { this.value = value; } 
    public String getValue() { return value; }
    public Xml getParent() { return parent; }
    public Xml getChildren() { return children; }
    public Xml getSibling() { return sibling; }

    /**
     * Checks the first child itself, then lets childNext scan that child's later siblings,
     * returning the first child with a matching name or null.
     */
    public Xml childFind(String name) {		
		Xml node = children;
		if (node != null) {
		    if (node.name.equals(name)) return node;
		    return node.childNext(name);
		}
		return null;
    }        
    /**
     * Scans only the siblings after this node, not this node, which lets callers step from one
     * match to the next.
     */
    public Xml childNext(String name) {
    		Xml node;
		for (node = sibling; node != null; node = node.sibling) {
		    if (node.name.equals(name)) return node;
		}		
		return null;
    }
    public Xml childNext() { return childNext(getNodeName()); }

    public String childValue(String name) throws CommException {
		Xml node = childFind(name);
		if (node == null) {
	    	throw new CommException("could not find value "+ name + " in "+ this);
		}
		return node.value; 
    }

    public String childValue(String name, String def) {
		Xml node = childFind(name);
		return (node != null) ? node.value : def; 
    }
    public int childIntValue(String name) throws CommException {
		try { return Integer.parseInt(childValue(name)); }
		catch (Exception e) { throw new CommException(
		    "childIntValue called on bad node"
		);
	    }
    }
        
    /**
     * Copies this node, its descendants and every sibling after it, because each copy duplicates
     * its own sibling recursively; the returned copy has no parent.
     */
    public Xml duplicate() throws CommException {
  		Xml x = new Xml(name, value);
  		x.setParent(null);
  		if (children != null) x.addChild(children.duplicate());
  		if (sibling  != null) x.addSibling(sibling.duplicate());
  		return x;
    }

    /**
     * setParent runs before linking, so a child that already has a parent is refused before this
     * node's chain changes; a child carrying siblings brings them all along.
     */
    public void addChild(Xml child) throws CommException {
		child.setParent(this);		

		if (children != null) {
		    Xml last = children, node = children.sibling;
  	    while (node != null) {
	    		last = node;
	    		node = node.sibling;
	    }
	    last.sibling = child;
		} else children = child;
    }
    
    /** Sets the sibling of this node, giving it this node's parent. **/
    public void addSibling(Xml sibling) throws CommException {    
    		// A parentless node passes null, which setParent always accepts; any sibling
    		// previously linked here is replaced.
    		if (sibling != null) sibling.setParent(parent);
  		this.sibling = sibling;
    }
    
    /**
    * Detaches all child nodes from this node.
    **/
    public void deleteChildren() throws CommException {
		if (children != null) children.setParent(null);
		children = null;
    }

    /**
    * Sets the parent of this node and all its following siblings.
    **/
    private void setParent(Xml parent) throws CommException {
		Xml node = this;
		while (node != null) {
	    	// Checked for each node in the chain: a non-null parent is refused where one is
	    	// already set, while null can always be assigned.
	    	if (node.parent != null && parent != null) {
		            throw new CommException("Xml.addChild node already has parent");
		    }
	            node.parent = parent;
	    		node = node.sibling;
		}
    }


    public static Xml readFile(String filename) throws CommException {
	    String name;
	    BufferedReader fi = null;
	    try {
		    fi = new BufferedReader(new FileReader(filename));
		    // Text before the first '<' is dropped, and everything up to the next '>' becomes the
		    // root name, trimmed and unparsed.
		    searchDelim(fi, '<');
		    name = searchDelim(fi, '>');

		    Xml data = readFileInternal(name, fi);
		    fi.close();
		    return data;


		} catch (Exception e) {
		    throw new CommException("cannot parse XML file "+ filename);
		}

    }

    public static Xml readURL(URL url) throws CommException {
	    String name;
	    BufferedReader fi = null;
	    try {
		    URLConnection conn = url.openConnection();
			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
		    fi = new BufferedReader(isr);
		    searchDelim(fi, '<');
		    name = searchDelim(fi, '>');

		    Xml data = readFileInternal(name, fi);
		    fi.close();
		    return data;


		} catch (Exception e) {
		    throw new CommException("cannot parse Xml at URL "+ url);
		}

    }
    
    public static Xml readStream(InputStream stream) throws CommException {
	    String name;
	    BufferedReader fi = null;
	    
	    try {
			InputStreamReader isr = new InputStreamReader(stream);
		    fi = new BufferedReader(isr);
		    
		    searchDelim(fi, '<');
		    name = searchDelim(fi, '>');

		    Xml data = readFileInternal(name, fi);
		    fi.close();
		    return data;


		} catch (Exception e) {
		    throw new CommException("cannot parse XML from stream");
		}    
    }
    
    public static Xml readString(String xml) throws CommException {
    		    String name;
    		    BufferedReader fi = null;
    		    StringReader sr = new StringReader(xml);
    		     
    		    try {
    			    fi = new BufferedReader(sr);    			    
				    searchDelim(fi, '<');
				    name = searchDelim(fi, '>');

				    Xml data = readFileInternal(name, fi);
				    fi.close();
				    return data;


			} catch (Exception e) {
			    throw new CommException("cannot parse XML from string "+ xml);
			}    
    }    

    /**
     * The opening tag is already consumed: text up to the next '<' becomes the value, then each
     * tag other than '/'+name starts a recursive child. For "<msg>hi<a>1</a></msg>", this reads
     * value "hi" and tag "a", the child reads "1" and stops at "/a", then tag "/msg" ends the
     * loop.
     */
    private static Xml readFileInternal(String name, BufferedReader fi) throws CommException {
		String value = searchDelim(fi, '<');
		Xml data = new Xml(name, value);
	
		String tag = searchDelim(fi, '>');		
		String close = "/"+ name;
		// read child elements until the closing tag of this node
		while (tag != null && tag.length() > 0 && !tag.equals(close)) {
	       	data.addChild(readFileInternal(tag, fi));			
	        // Text between a child's closing tag and the next '<' is discarded, so only text
	        // before the first child becomes the value.
	        searchDelim(fi, '<'); 
	        tag = searchDelim(fi, '>'); 
		}
		return data;
    }
	
    /**
     * The delimiter is consumed but not returned, and the collected text is trimmed.
     */
    private static String searchDelim(BufferedReader fi, char delim) throws CommException {
	    int ch;    
    		StringBuffer buffer = new StringBuffer("");
    		try {
		    for (ch = fi.read(); ch >= 0 && ch != delim; ch = fi.read()) {
		    		buffer.append((char)ch);
		    }
		} catch (Exception e) {
		    throw new CommException("read error while parseing XML");
		}
		return buffer.toString().trim();
    }

    /**
    * Saves the current tree structured data to an xml file.
    **/
    public boolean save(String filename) {
		String str = toString();
	 
		BufferedWriter fi = null;
		try {
		    fi = new BufferedWriter(new FileWriter(filename));
	    		fi.write(str);
	    		fi.close();
    	} catch (IOException e) {
    		try { if (fi != null) fi.close(); } catch (IOException ce) { }
    		return false;
    	}
		return true;
    }
	
    /**
     * Indents two spaces per level and puts values over 50 characters on their own line. A closing
     * tag follows the last child's newline unindented: root a with value x and child b with value
     * y prints as "<a>x  <b>y</b>\n</a>\n".
     */
    private void toStringInternal(StringBuffer str, int tab) {
		for (int i = 0; i < tab; i++) { str.append("  "); }
 		str.append("<"+ name +">");
		if (value.length() > 50) {
 	    	str.append("\n");
		 		for (int i = 0; i<= tab; i++) { str.append("  "); }
		    str.append(value);
		    str.append("\n");
		} else str.append(value);
		Xml node = getChildren();                                              
		while (node != null) {                                                 
		    node.toStringInternal(str, tab + 1);                               
		    node = node.getSibling();                                          
		}
 		str.append("</"+ name +">");
 		str.append("\n");		 		 
    }

    /** 
    * Returns a string representation of the Xml object
    * as indented tree structured data.
    **/
    public String toString() {		
		StringBuffer block = new StringBuffer();
		toStringInternal(block, 0);
		return block.toString(); 
    }
}
