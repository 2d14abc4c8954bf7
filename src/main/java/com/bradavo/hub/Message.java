package com.bradavo.hub;

/**
* This class represents the basic message of the hub.
* All communication with the server passes these message objects.
* They are converted to and from XML format for transmission
* on the net.
**/
public final class Message {	   

    /**
    * The type of the message and the alias of peer
    * either the source or destination based on context.
    * Special peers are server and all.
    **/
    public String type = null, peer = null;

    /**
    * The content of the message
    **/ 
    public Xml data = new Xml("null");

    /** 
    * A byte array to send directly to remote web clients. 
    **/
    public byte bdata[] = null;

    /** 
    * Has message passed security check. 
    **/
    public final boolean trusted = true;

    /**
    * Create new message with arguments 
    * type and peer.
    **/
    public Message(String type, String peer) {
	this.type = type;
	this.peer = peer;
    }  
     
    /**
    * Utility function to access separated out element of list message.
    **/
    public synchronized String[] getClientList() throws CommException {
		if (!type.equals("list")) throw new CommException("can only call getClientList on list messages");
		int i = 0;
		for (Xml node = data.childFind("client"); node != null; node = node.childNext("client")) {
		    i++;
		}
		String ids[] = new String[i];
		i = 0;
		for (Xml node = data.childFind("client"); node != null; node = node.childNext("client")) {
		    ids[i] = node.childValue("id");
		    i++;
		}
		return ids;
    }

    public void setXml(String block) throws CommException {
	data = Xml.readString(block);
    }

    public String getXml() { return data.toString(); }
}
