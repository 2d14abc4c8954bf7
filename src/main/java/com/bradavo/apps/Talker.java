/*
 * A Swing window that chats with other talker clients through a hub, by text and by audio. Hub
 * messages arrive in hubMessageReceived: member lists rebuild the alias table and the member list,
 * text is appended to the conversation, audio goes to a lazily created renderer, and security
 * reports update a warning label. Captured audio comes back through audioPacket and is sent to the
 * members who were selected when transmission started. The renderer, the listening flag and the
 * rate counters are shared with the Updater thread under the Talker's own lock.
 */
package com.bradavo.apps;

import com.bradavo.audio.AudioGrabber;
import com.bradavo.audio.AudioRenderer;
import com.bradavo.hub.Alias;
import com.bradavo.hub.CommException;
import com.bradavo.hub.Message;
import com.bradavo.hub.Xml;
import com.bradavo.util.ClientList;
import com.bradavo.util.VerticalLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Text and audio chat client connected through a hub.
 */
class Talker extends HubApp implements com.bradavo.audio.AudioListener,
		ActionListener {

	boolean debugging = false;
	ClientList clients;
	JTextArea txtMessage, txtToSend;
	JButton talkBtn;
	JLabel rateLbl, diag1Lbl, diag2Lbl, statusLbl;
	JToggleButton transmitChk, receiveChk, nativeChk;
	boolean listening;
	JToggleButton testChk;
	String name; // name of user
	AudioGrabber aud;
	AudioRenderer rend;
	Alias clientNames; // aliases for users
	String[] audioDests;
	String codecName;
	JLabel securityMessage;
	JButton securityDetails;
	Xml securityData;

	/**
	 * Modal dialog that shows the fields of a security report, each falling back to a default text
	 * when the report lacks it.
	 */
	static class SecurityReport extends JDialog implements ActionListener {
		JButton dismissBtn, clearBtn;
		Container base;
		Xml data;
		private final Talker owner;

		/**
		 * The third super argument makes the dialog modal. The position centres it on the parent:
		 * for example, parent x 100 with width 400 and dialog width 200 gives x = 100 + (400 -
		 * 200) / 2 = 200.
		 */
		SecurityReport(Talker p, Xml data) {
			super(p, "Security Violation", true);
			owner = p;
			dismissBtn = new JButton("Dismiss");
			clearBtn = new JButton("Clear");
			clearBtn.addActionListener(this);
			dismissBtn.addActionListener(this);
			this.data = data;
			// display message
			base = getContentPane();
			base.setLayout(new VerticalLayout());
			addField("message", "No Message");
			addField("description", "No Description");
			addField("time", "Time unavailable");
			addField("source", "Source host unavailable");
			addField("address", "Source address unavailable");
			addField("severity", "unknown");
			Container buttons = new JPanel();
			buttons.add(dismissBtn);
			buttons.add(clearBtn);
			base.add(buttons);
			pack();
			Point parentLocation = p.getLocation();
			Dimension parentSize = p.getSize();
			Dimension mySize = getSize();
			setLocation(
					parentLocation.x + (parentSize.width - mySize.width) / 2,
					parentLocation.y + (parentSize.height - mySize.height) / 2);
		}

		/**
		 * Any exception from childValue, including a null report, leads to the default text, so
		 * the dialog always shows all six rows.
		 */
		void addField(String fieldName, String defaultValue) {
			String value;
			try {
				value = data.childValue(fieldName);
			} catch (Exception e) {
				value = defaultValue;
			}
			base.add(new JLabel(fieldName + ": " + value));
		}

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == dismissBtn)
				dispose();
			else if (source == clearBtn) {
				// Clearing passes null, which empties the owner's warning label and hides its
				// Details button.
				owner.securityViolation(null);
				dispose();
			}
		}
	};

	/**
	 * Initializes the talker application.
	 * 
	 * @param name
	 *            user name.
	 * @param someHost
	 *            the name of the computer that the hub is running on.
	 * @param portStr
	 *            the port that the hub is running on.
	 */
	public Talker(String name, String someHost, String portStr)
			throws Exception {
		// The hub id is the user name with the prefix "talker-". hubMessageReceived keeps only
		// list entries with this prefix.
		super(name, "talker-" + name, someHost, portStr);
		this.name = name;
		Container contentPane = getContentPane();
		setResizable(false);
		Font font = new Font("SansSerif", Font.PLAIN, 11);
		clientNames = new Alias();
		clients = new ClientList(new Dimension(200, 70), true);
		contentPane.setLayout(new VerticalLayout());
		Container p1 = new JPanel();
		p1.add(new JLabel("Members: "));
		p1.add(clients);
		contentPane.add(p1);
		Container p2 = new JPanel();
		p2.add(new Label("Conversation"));
		securityMessage = new JLabel("                               ");
		p2.add(securityMessage);
		securityDetails = new JButton("Details...");
		securityDetails.addActionListener(this);
		// Called once securityMessage and securityDetails both exist, so the Details button starts
		// hidden and the label starts empty.
		securityViolation(null);
		p2.add(securityDetails);
		contentPane.add(p2);
		txtMessage = makeTextArea(contentPane, font, false, 14);
		contentPane.add(new Label("Your next message"));
		txtToSend = makeTextArea(contentPane, font, true, 2);
		Container p3 = new JPanel();
		transmitChk = new JToggleButton("transmit audio", false);
		receiveChk = new JToggleButton("receive audio", true);
		boolean nativeFlag = false;
		nativeChk = new JCheckBox("acceleration", nativeFlag);
		// With the flag false, codecName starts as "gsm".
		changeCodec(nativeFlag);
		testChk = new JCheckBox("test signal", false);
		listening = true;
		rateLbl = new JLabel("      ", SwingConstants.RIGHT);
		p3.add(transmitChk);
		p3.add(receiveChk);
		p3.add(rateLbl);
		contentPane.add(p3);
		diag1Lbl = new JLabel("this is a test");
		diag2Lbl = new JLabel("audio diagnostics");
		statusLbl = new JLabel("initializing");
		Container p4 = new JPanel();
		p4.add(nativeChk);
		p4.add(testChk);
		p4.add(statusLbl);
		contentPane.add(p4);
		if (debugging) {
			Container p5 = new JPanel();
			p5.add(diag2Lbl);
			contentPane.add(p5);
			Container p6 = new JPanel();
			p6.add(diag1Lbl);
			contentPane.add(p6);
		}
		pack();
		transmitChk.addActionListener(this);
		receiveChk.addActionListener(this);
		nativeChk.addActionListener(this);
		// Keys typed on the member list, the conversation area or the frame are passed to the
		// input area, so typing anywhere goes into the next message.
		KeyAdapter fwd = new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				txtToSend.dispatchEvent(event);
			}
		};
		clients.addKeyListener(fwd);
		txtMessage.addKeyListener(fwd);
		addKeyListener(fwd);
		// Enter sends the message. Consuming the event keeps the newline out of the input area,
		// which send has just cleared.
		KeyAdapter sender = new KeyAdapter() {
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == '\n') {
					send();
					event.consume();
				}
			}
		};
		txtToSend.addKeyListener(sender);
		// Empty until transmission starts, so audio packets go nowhere before that.
		audioDests = new String[0]; // length zero no default
		initialize();
	} // Talker

	/**
	 * Returns the selected clients.
	 * 
	 * @return array of items.
	 */
	String[] getSelectedClients() {
		String[] selected;
		try {
			// The list shows display names, and each one is turned into its hub id through the
			// alias table. If any lookup fails, nothing is selected.
			selected = clients.getSelected();
			for (int i = 0; i < selected.length; i++)
				selected[i] = clientNames.getId(selected[i]);
			return selected;
		} catch (Exception e) {
			selected = new String[0]; // just don't select anything...
		}
		return selected;
	} // getSelectedClients

	/**
	 * Respond to mouse click events.
	 * 
	 * @param e
	 *            the event that has occurred.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == transmitChk) { // change transmission status
			if (transmitChk.isSelected()) { // start transmitting
				if (aud == null) {
					// Destinations are display names taken from the selection at this moment.
					// Later selection changes do not affect them until a new grabber is made.
					audioDests = clients.getSelected();
					output("initiating audio capture");
					try {
						aud = new AudioGrabber(codecName, this);
					} catch (Exception excp) {
						com.bradavo.util.ErrorDialog.reportException(
								getClass(), excp);
						// A failed grabber leaves aud null, so the next time the button is turned
						// on, creation is tried again.
						return;
					}
					if (testChk.isSelected())
						try {
							aud.setTestMode(true);
						} catch (Exception excp) {
							excp.printStackTrace();
						}
					aud.startCapture();
				}
			} else { // finish transmitting
				if (aud != null) {
					output("stopping capture");
					// aud is not cleared here. It is disposed and cleared in audioPacket when the
					// grabber delivers an empty packet.
					aud.stopCapture();
				}
			}
		} else if (source == receiveChk) { // listen to network
			// Locked because processAudioPacket, which is synchronized, reads listening and uses
			// rend on the hub thread.
			synchronized (this) {
				if (receiveChk.isSelected()) // enable listening
					listening = true;
				else {
					listening = false;
					if (rend != null) {
						// The renderer is dropped, and processAudioPacket makes a new one once
						// listening is turned back on.
						rend.dispose();
						rend = null;
					}
				}
			}
		} else if (source == nativeChk) {
			// Only the next AudioGrabber picks this up, because codecName is read only when a
			// grabber is created.
			changeCodec(nativeChk.isSelected());
		} else if (source == securityDetails) {
			SecurityReport report = new SecurityReport(this, securityData);
			report.show();
		}
	}

	private synchronized void changeCodec(boolean nativeFlag) {
		codecName = nativeFlag ? "gsm-native" : "gsm";
	}

	/**
	 * Called when audio grabber has a network packet ready to send.
	 * 
	 * @param packetNumber
	 *            index of the packet.
	 * @param d
	 *            the packet itself.
	 */
	public void audioPacket(int packetNumber, byte[] d) {
		// An empty packet marks the end of capture. The empty packet is still sent to each
		// destination below.
		if (d.length == 0 && aud != null) { // if closing down network
			output("disposing of audio");
			aud.dispose();
			aud = null;
		}
		// Fixed false. When true, the branch would feed this client's own packets straight into
		// the renderer instead of the hub.
		boolean local = false; // test for local loop back
		if (local) {
			processAudioPacket(d);
		} else {
			// One Message is reused for every destination, with only peer changed each time. The
			// sender's own id is skipped.
			Message m = new Message("audio", "nobody");
			m.bdata = d;
			String myId = getId();
			for (int i = 0; i < audioDests.length; i++) {
				try {
					m.peer = clientNames.getId(audioDests[i]);
					if (!myId.equals(m.peer))
						send(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	} // audioPacket

	/**
	 * Called when audio event occurs. These are mostly only useful for
	 * debugging.
	 * 
	 * @param source
	 *            the originator of the event.
	 * @param msg
	 *            the content of the event.
	 */
	public void audioEvent(String source, String msg) {
		// When debugging is false the diagnostic labels are never added to the window, so events
		// are dropped.
		if (debugging) {
			if (source.equals("grabber-thread")
					|| source.equals("render-thread")) {
				diag2Lbl.setText(msg);
				diag2Lbl.repaint();
			} else {
				diag1Lbl.setText(msg);
				diag1Lbl.repaint();
			}
		}
	}

	/**
	 * Send text message to specified user.
	 */
	public void send() {
		String mess = txtToSend.getText();
		// Each selected hub id gets its own Message. A failure for one destination is printed and
		// the rest are still sent. The input is cleared even when nothing was selected.
		String[] dests = getSelectedClients();
		for (int i = 0; i < dests.length; i++) {
			try {
				String dest = dests[i];
				Message m = new Message("message", dest);
				m.data = new Xml("text", mess);
				send(m);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		txtToSend.setText("");
	} // send

	static int pktNo = 0;

	/**
	 * Called when a message has arrived from the central hub.
	 * 
	 * @param m
	 *            the message.
	 */
	public void hubMessageReceived(Message m) {
		// display message
		int myPkt = pktNo++;
		audioEvent("talker", "got packet " + myPkt);
		try {
			// The alias table is replaced, not merged, so members missing from the new list are
			// forgotten. For example, "talker-demo" is shown as "demo" (substring from 7, the
			// length of "talker-"). Every member is then selected, so text goes to all of them by
			// default.
			if (m.type.equals("list")) { // update clients +audio interface
				String[] users = m.getClientList();
				clients.removeAllClients();
				clientNames = new Alias();
				for (int i = 0; i < users.length; i++) {
					String user = users[i];
					if (user.startsWith("talker-")) {
						String nameStr = user.substring(7);
						clientNames.addId(user, nameStr);
						clients.add(nameStr);
					}
				}
				clients.selectAll();
				repaint();
			} else if (m.type.equals("security")) {
				securityViolation(m.data);
				securityDetails.setVisible(true);
			} else if (m.type.equals("message")) {
				String txt = m.data.getValue();
				// The sender's hub id is turned back into its display name through the current
				// alias table.
				String senderNick = clientNames.getAlias(m.peer);
				txtMessage.append(senderNick + ": " + txt + "\n");
			} else if (m.type.equals("audio")) {
				processAudioPacket(m.bdata);
			}
		} catch (CommException excp) {
			excp.printStackTrace();
		}
		audioEvent("talker", "finished processing mgs " + myPkt);
	} // hubMessageReceived

	/**
	 * Process an audio packet.
	 * 
	 * @param d
	 *            data for audio packet.
	 */
	synchronized void processAudioPacket(byte[] d) {
		// now render message
		try {
			// When listening is off, packets are dropped without being counted in the rate
			// display.
			if (listening) { // only do work if anyone is listening
				if (rend == null) {
					rend = new AudioRenderer();
					rend.setListener(this);
				}
				// Runs under this method's lock, so the counts it adds cannot mix with the
				// Updater's read-and-reset.
				displayRate(d.length);
				rend.render(d);
			}
		} catch (Exception excp) {
			com.bradavo.util.ErrorDialog.reportException(getClass(), excp);
		}
	} // processAudioPacket

	/**
	 * Display security violation.
	 */
	void securityViolation(Xml data) {
		// Null clears the warning. A report with no readable message still shows the Details
		// button, with a placeholder text.
		securityData = data;
		if (securityData != null) {
			String message;
			try {
				message = securityData.childValue("message");
			} catch (Exception e) {
				message = "message unavailable";
			}
			securityMessage.setText(message);
			securityDetails.setVisible(true);
		} else {
			securityMessage.setText("");
			securityDetails.setVisible(false);
		}
		repaint();
	}

	/**
	 * Packets and bits counted since the Updater last reset them. Both are guarded by the Talker's
	 * lock.
	 */
	int totNoBits = 0, totNoPack = 0;

	static class Updater extends Thread {
		private final Talker owner;

		Updater(Talker owner) {
			this.owner = owner;
		}

		/**
		 * About once a second, shows the per-second rates, using the measured elapsed time rather
		 * than assuming exactly 1000 ms. For example, 2640 bits over 1000 ms shows a bit rate of
		 * 2640.
		 */
		public void run() {
			Date last = new Date();
			// ends once the window is disposed
			while (owner.isDisplayable()) {
				try {
					sleep(1000);
				} catch (Exception e) {
				}
				Date now = new Date();
				int noBits, noPack;
				// read and reset under the lock that processAudioPacket counts under
				synchronized (owner) {
					noBits = owner.totNoBits;
					noPack = owner.totNoPack;
					owner.totNoBits = 0;
					owner.totNoPack = 0;
				}
				long elapsed = now.getTime() - last.getTime();
				last = now;
				owner.rateLbl.setText("bit rate: "
						+ (int) (1000.f * noBits / elapsed) + " pack rate "
						+ (int) (1000.f * noPack / elapsed));
				owner.rateLbl.setHorizontalAlignment(SwingConstants.LEFT);
				owner.rateLbl.repaint();
			}
		}
	};

	Updater upd = null;

	/**
	 * Calculate and display bit rate.
	 * 
	 * @param noBytes
	 *            number of bytes in this packet.
	 */
	void displayRate(int noBytes) {
		// The Updater starts with the first counted packet. As a daemon thread, it does not keep
		// the JVM running.
		if (upd == null) {
			upd = new Updater(this);
			upd.setDaemon(true);
			upd.start();
		}
		++totNoPack;
		// For example, a 33-byte packet adds 264 to the bit count.
		totNoBits += 8 * noBytes;
	}

	/**
	 * Create a text area inside a scroll pane and add it to the container.
	 */
	private JTextArea makeTextArea(Container contentPane, Font font,
			boolean editable, int noLines) {
		// Forty columns wide, inside a scroll pane, with line wrapping.
		JTextArea textArea = new JTextArea("", noLines, 40);
		JScrollPane scroller = new JScrollPane(textArea);
		textArea.setEditable(editable);
		textArea.setLineWrap(true);
		textArea.setFont(font);
		// Turns off focus requests for the area, as with mouse clicks. The key forwarding in the
		// constructor sends typing on the conversation area to the input area.
		textArea.setRequestFocusEnabled(false);
		contentPane.add(scroller);
		return textArea;
	}

	private JComponent makeTextArea(Font font, boolean editable, int noLines) {
		JTextArea textArea = new JTextArea("", noLines, 40);
		textArea.setEditable(editable);
		textArea.setLineWrap(true);
		textArea.setFont(font);
		return textArea;
	}

	/**
	 * Release the audio resources and dispose of this window.
	 */
	public void dispose() {
		// Frees the grabber and renderer before the window goes away. Once the window is disposed,
		// the Updater loop stops at its next check.
		if (aud != null)
			aud.dispose();
		if (rend != null)
			rend.dispose();
		super.dispose();
	}

	/**
	 * Shared position in the argument array, so each getArg call takes the next argument in order.
	 */
	static int argno = 0;

	/**
	 * Returns the next argument, or defVal once the arguments run out. A missing argument with a
	 * null default exits through usage.
	 */
	static String getArg(String defVal, String[] args) {
		String arg = null;
		if (argno < args.length)
			arg = args[argno++];
		else if (defVal != null)
			arg = defVal;
		if (arg == null)
			usage();
		return arg;
	}

	/**
	 * Each status message also goes to the status label, so the latest one is shown in the window.
	 */
	public void output(String text) {
		super.output(text);
		statusLbl.setText(text);
		statusLbl.repaint();
	}

	public static void main(String[] args) {
		// The name is required. The host and port default to "localhost" and "2020": for example,
		// the single argument "demo" gives those two defaults.
		String talkerName = getArg(null, args);
		String someHost = getArg("localhost", args);
		String portStr = getArg("2020", args);
		try {
			Component talker = new Talker(talkerName, someHost, portStr);
			talker.setVisible(true);
			talker.setLocation(100, 20);
		} catch (Exception excp) {
			excp.printStackTrace();
		}
	} // main

	private static void usage() {
		System.out
				.println("Usage: java com.bradavo.hub.Talker name [computer  [port]]");
		// Exits the JVM with status -1 after printing the usage line.
		System.exit(-1);
	} // usage

} // Talker
