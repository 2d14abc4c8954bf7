package com.bradavo.hub;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

/**
* When a client joins the hub it does so by creating a new worker
* object (this object) on the server. The hub constructs this object 
* with a string name and a socket from the client. All methods for
* exchanging messages between the client and the hub reside here.
*/
class Worker implements Runnable {

	boolean verbose = false;
	CommServer comm;	
	Socket client;
	int msgId;
	String name, clientId;
	boolean interactive;
	HubControl control;

    // Construct a worker taking a name and a socket
	public Worker(String name, Socket client, HubControl control) {

		this.name = name;
		this.control = control; 
		this.client = client;
	    clientId = "unknown";
	    msgId = 0;
    }

    /**
    * This is the method executed upon the threaded worker spawned for each new client.
    * Establishes communication (CommServer class) and continues to receive client messages.
    **/
	public void run() {
		boolean stayActive = true;
		output("client connecting");

		try { 
			comm = new CommServer(name, client, control);
    	    clientId = comm.getId();
			addWorker(); 
		} catch (Exception e) {
			securityViolation("failed connection attempt", "mild", null, e);
			// the refused client's connection ends here
			try { client.close(); } catch (Exception ce) { }
			return;
		}
	    
	    Message m;
	    
	    while (stayActive) {
			m = null;
			try {
			    m = comm.receive();
			    msgId++;
			} catch (Exception e) {
				securityViolation("malformed packet from " + clientId, "medium", null, e);
			    stayActive = false;
			    continue;
			}
			
			try {
			    // Distribute action based on the recipient of the message 'peer'
	    	    if (m.peer.equals("server")) {  
	    	    	// Special case where message is for the server
					if (m.type.equals("quit")) {
					    output("terminating");
					    stayActive = false;
					} else if (m.type.equals("list")) {
			    		getList(this);
					}			
				} else if (m.peer.equals("all")) {		
					m.peer = clientId;
					broadcast(m);
				} else {
					Worker peer = (Worker)HubControl.aliases.getObject(m.peer);
					if (peer != null) {
						m.peer = clientId;		
						peer.send(m);
					} else {
						output("no worker called "+ m.peer);
					}
				} 
			} catch (Exception e) {
                securityViolation(
					"packet delivery error", "low", clientId, e
                );
			}
	    }
	    
	    dispose();
		output("terminating");
	    System.out.println("Worker: terminating");
	}
    
    // Anything goes wrong with the client it counts as a security violation
	void securityViolation(String type, String severity, String client, Exception e) {
		try {
    	    Message m = new Message("security", "server");
    	    m.data = new Xml("security");
    	    new Xml("message", type, m.data);
    	    new Xml("description", e.getMessage(), m.data);
    	    new Xml("time", new Date().toString(), m.data);
    	    new Xml("severity", severity, m.data);
    	    
    	    if (client == null) {
    	    	if (this.client == null) {
		    	    new Xml("source", "unknown client", m.data);
    	    	} else {
		    	    InetAddress host = this.client.getInetAddress(); 
		    	    new Xml("source", host.getHostName(), m.data);		    	    
		    	    new Xml("address",host.getHostAddress(), m.data);
		    	}
    	        broadcast(m);
    	    } else {
    	        comm.send(m);
    	    }
		} catch (Exception se) {
		}
	}
	
    // Likewise to communicate a message with the client this method is used
	public void send(Message m) throws CommException { comm.send(m); }

	// A broadcast is sent separately to every connected client
	public void broadcast(Message m) {	    
	    synchronized(HubControl.aliases) {
        	    try {
	        	   	Worker peers[] = getWorkers();
	        	    for (int i = 0; i < peers.length; i++) {
	        	        try {
	                	    	peers[i].send(m); 
	        	        } catch (Exception e) {
	        	            e.printStackTrace();
	        	        }
	        	    }
    		} catch (Exception e) {
        	    e.printStackTrace();
	    	}
	    }
	}
    
    /**
    * Attempts to send a list to the specified worker, or broadcasts if no worker is specified.
    * A list is a list of all clients that are currently connected.
    * All clients must know this at all times so that if at any time their view is out of date
    * they can ask the server for an updated list.
    **/
	public void getList(Worker caller) throws Exception {
		Message m = new Message("list", "server"); 
		    try {
	        	    synchronized(HubControl.aliases) {
		        	    m.data = HubControl.aliases.getList();    
		        	
			    if (caller != null) {
				caller.send(m);
			    } else {
				output("broadcasting list message");
		    		control.clientsChanged();
				broadcast(m);
			    }
	    	    }
		    } catch (Exception e) {
			throw new Exception("cannot send list to client");
		    } 
	}
	
	public String getName() { return clientId; }

    /** 
    * Collects the workers of all clients registered in the hub aliases.
    **/
	public Worker[] getWorkers() throws CommException {
        synchronized(HubControl.aliases) {
    	    Xml list = HubControl.aliases.getList();
    	    int i = 0;
    	    for (Xml node = list.childFind("client"); node != null; node = node.childNext()) i++;
    	    Worker workers[] = new Worker[i];
    	    i = 0;
    	    for (Xml node = list.childFind("client"); node != null; node = node.childNext()) {
    	        String id = node.childValue("id");
    	        workers[i++] = (Worker)HubControl.aliases.getObject(id);
    	    }
    	    return workers;
    	}
	}

	// Add a worker to the list of objects able to send and receive messages
    public void addWorker() throws Exception {
        synchronized(HubControl.aliases) {
	        if (HubControl.aliases.isPresent(clientId)) {
			    throw new Exception("worker has already been added: " + clientId);
	        }
	        HubControl.aliases.addId(clientId, clientId);
	        HubControl.aliases.setObject(clientId, this);
		    output("added worker "+ clientId);
		    getList(null);
    	}
    }

	private void output(String msg) {
	      control.status(msg);
	}

    /** 
    * Closes the connection to the client and broadcasts the updated client list.
    **/
	public void dispose() {
		try {
	        synchronized(HubControl.aliases) {	        
	            comm.close();
				output("deleted worker "+ clientId);
		    	getList(null);
	        }
		} catch (Exception e) {
			// Should provide some way to react to this
		}
	}

    /** 
    * Removes all workers from the hub.
    **/
	public void disposeAllWorkers() throws CommException {
    	Worker workers[] = getWorkers();
	    for (int i = 0; i < workers.length; i++) workers[i].dispose();
	}
}
