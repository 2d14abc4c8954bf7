/*
 * Swing window used by the hub as its GUI HubControl: it lists registered client ids, shows one
 * status line and holds an allow-registration checkbox. Startup settings come from a modal
 * InitDialog whose fields become a server-config Xml. Each prompted registration request opens a
 * modal RegDialog that denies by itself after 30 seconds. The regChecking flag and the checkbox
 * decide whether a request is prompted at all, and unprompted requests are rejected. RegDialog
 * writes back into the panel, clearing the checkbox when its deny-further box is ticked.
 */
package com.bradavo.hub;

import com.bradavo.util.ClientList;
import com.bradavo.util.VerticalLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ControlPanel extends JFrame implements HubControl
{
    ClientList clients;
    Container base;     // reference for every native component
    /**
     * True while a registration dialog is open; a request arriving meanwhile is rejected without a
     * dialog.
     */
    boolean regChecking;
    /**
     * When unticked, allowRegistration rejects every request without asking; RegDialog.dispose can
     * untick it.
     */
    JCheckBox regAllowChk;
    JLabel regStatus;

    public ControlPanel(String type)
    {
        super("Nodeway Hub Control - " + type + " Version: " + Hub.getVersion());
        setResizable(false);
        // Closing the panel ends the whole JVM with exit code 0, so a hub running in the same
        // process stops with it.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                setVisible(false);
                dispose();
                System.exit(0);
            }
        });
        // The frame is not packed yet here, so this placement uses a size that is not final;
        // centerWindow repeats the centering after pack and show.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension win = getSize();
        base = getContentPane();
        setLocation((dim.width - win.width) / 2, (dim.height - win.height) / 2);
        base.setLayout(new VerticalLayout());
        base.add(new JLabel("Clients"));
        clients = new ClientList(new Dimension(350, 150), true);
        base.add(clients);
        regAllowChk = new JCheckBox("allow registration", true);
        addComponent(regAllowChk, 150, 30);
        regStatus = new JLabel("initializing");
        addComponent(regStatus, 250, 30);
        // pack gives the frame its real size, which centerWindow then needs to center it
        // correctly.
        pack();
        regChecking = false;
        setVisible(true);
        centerWindow(this);
        status("awaiting client");
    }

    /**
     * Sets the component's current size, not its preferred size, before adding it to the content
     * pane.
     */
    private void addComponent(JComponent comp, int x, int y)
    {
        Dimension dim = new Dimension(x, y);
        comp.setSize(dim);
        base.add(comp);
    }
    /**
     * Method receives initialization parameters from
     * the user in a dialog box (only for gui version)
     * @return the parameters in an xml object
     */
    public Xml getInitializationParameters()
    throws CommException
    {
        // The dialog is modal, so show blocks until OK or Cancel disposes it; getConfig then
        // throws CommException unless OK was pressed.
        InitDialog dlg = new InitDialog(this, this,
                                        "Nodeway Hub Initialization Parameters");
        this.toFront();
        Toolkit.getDefaultToolkit().beep();
        dlg.show();
        return dlg.getConfig();
    }
    /**
     * Method instantiates a dialog box demanding user
     * registration approval.  This is only the gui version.
     */
    public boolean allowRegistration(String clientName, Socket s)
    {
        // Stays false when no dialog is shown, so a busy panel or an unticked checkbox rejects the
        // request.
        boolean regAllow = false;
        if(!regChecking)
        {
            regChecking = true;
            if(regAllowChk.isSelected())
            {
                // Blocks until Allow, Deny or the 30-second timer closes the dialog.
                RegDialog dlg = new RegDialog(this, this, clientName, s);
                Toolkit.getDefaultToolkit().beep();
                dlg.show();
                regAllow = dlg.regAllowed();
            }
            // Cleared after the dialog returns so the next request can be prompted.
            regChecking = false;
        }
        if(regAllow)
            status("registration of " + clientName + " accepted");
        else
            status("registration of " + clientName + " rejected");
        return regAllow;
    }

    /**
     * Synchronized so two calls cannot interleave their clear and refill; it rebuilds the list
     * from the shared HubControl.aliases table, adding the id value of each client child.
     */
    public synchronized void clientsChanged()
    {
        try
        {
            // The walk ends when no further client child is found, so an empty table leaves the
            // list empty; an exception is only printed, which can leave the list partly filled.
            Xml xml = aliases.getList().childFind("client");
            clients.removeAllClients();
            while(xml != null)
            {
                String id    = xml.childValue("id");
                clients.add(id);
                xml = xml.childNext("client");
            }
            repaint();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Centers the window on the screen.
     */
    private void centerWindow(Window win)
    {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension me = win.getSize();
        base = getContentPane();
        win.setLocation((dim.width - me.width) / 2, (dim.height - me.height) / 2);
    }
    // gui mode HubControl.status - prints to window
    public void status(String msg)
    {
        // Replaces the single status line; earlier messages are not kept.
        regStatus.setText(msg);
        repaint();
    }

    private static class InitDialog extends JDialog implements ActionListener
    {
        private JTextField sessAlgorithm;
        private JTextField sessKeyLen;
        private JTextField primeLen;
        private JTextField genLen;
        private JTextField certainty;
        private JCheckBox devMode;
        private JButton okBtn, cancelBtn;
        /**
         * Set only by the OK button; Cancel or closing the dialog leaves it false.
         */
        boolean valid;
        /**
         * The panel used for status text and centering, kept apart from the Frame passed to the
         * JDialog constructor.
         */
        private final ControlPanel owner;

        public InitDialog(ControlPanel ctrlPanel, Frame owner, String title)
        {
            super(owner, title, true);
            this.owner = ctrlPanel;
            // Defaults shown to the user; the texts go unparsed into the config Xml.
            sessAlgorithm    = new JTextField("Blowfish", 20);
            sessKeyLen       = new JTextField("448", 7);
            primeLen         = new JTextField("2048", 7);
            genLen           = new JTextField("512", 7);
            certainty        = new JTextField("25", 7);
            devMode          = new JCheckBox("Developer Mode");
            okBtn            = new JButton("OK");
            cancelBtn        = new JButton("Cancel");
            valid            = false;
            Container c = getContentPane();
            c.setLayout(new VerticalLayout());
            c.add(new JLabel("Just Press \"OK\" if you don't know what these settings mean."));
            addField("Session Algorithm", sessAlgorithm);
            addField("Session Key Length", sessKeyLen);
            c.add(new JLabel("Diffie-Hellman Parameters"));
            addField("Prime Length in Bits", primeLen);
            addField("Generated Message Length in Bits", genLen);
            addField("Certainty of Primeness is 1-2^c, where c = ", certainty);
            c.add(devMode, "center");
            Container btnBox = new JPanel(new FlowLayout());
            btnBox.add(okBtn);
            btnBox.add(cancelBtn);
            c.add(btnBox, "center");
            pack();
            okBtn.addActionListener(this);
            cancelBtn.addActionListener(this);
            setResizable(false);
            ctrlPanel.centerWindow(this);
        }
        /**
         * valid is set before dispose so getConfig, running after show returns, sees the choice.
         */
        public void actionPerformed(ActionEvent evt)
        {
            Object obj = evt.getSource();
            if(obj == okBtn)
            {
                valid = true;
                dispose();
            }
            else if(obj == cancelBtn)
                dispose();
        }

        /**
         * Posts the status before checking valid, so a cancel still shows it; on OK it returns
         * server-config with six children taken from the fields as typed, with dev-mode as 1 or 0.
         */
        public Xml getConfig()
        throws CommException
        {
            owner.status("generating configuration info (about five minutes)...");
            if(!valid)
                throw new CommException("Server configuration cancelled");
            Xml server   = new Xml("server-config");
            new Xml("sess-alg-name", sessAlgorithm.getText(),
                    server);
            new Xml("sess-key-len", sessKeyLen.getText(),
                    server);
            new Xml("dh-prime-len", primeLen.getText(),
                    server);
            new Xml("dh-msg-len", genLen.getText(),
                    server);
            new Xml("dh-prime-certainty", certainty.getText(),
                    server);
            new Xml("dev-mode", devMode.isSelected() ? "1" : "0",
                    server);
            return server;
        }
        /**
         * Each field gets its own panel row holding the label and then the text field, added with
         * the left constraint.
         */
        private void addField(String str, JTextField jtf)
        {

            Container c = getContentPane();
            Container cp = new JPanel();
            JComponent lbl = new JLabel(str);
            lbl.getPreferredSize();
            c.add(cp, "left");
            cp.add(lbl);
            cp.add(jtf);

        }

    } // InitDialog
    /**
     * Dialog for accepting/rejecting a registration
     */
    private static class RegDialog extends JDialog implements ActionListener, Runnable
    {
        JLabel message;
        JButton okBtn, denyBtn;
        JCheckBox denyFurther;
        JLabel locLbl;
        /**
         * valid holds the answer; decided turns true in dispose so the timer no longer acts once a
         * choice is made.
         */
        private boolean valid, decided;
        private final ControlPanel owner;

        public RegDialog(ControlPanel ctrlPanel, Frame owner,
                         String clientName, Socket s)
        {
            super(owner, "Registration Requested", true);
            this.owner          = ctrlPanel;
            okBtn               = new JButton("Allow");
            denyBtn             = new JButton("Deny");
            denyFurther         = new JCheckBox("Deny further registrations");
            valid               = false;
            decided             = false;
            // A failed host-name lookup is printed and the label falls back to an unknown
            // location.
            String hst;
            try
            {
                hst = s.getInetAddress().getHostName();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                hst = "an unknown location";
            }
            locLbl              = new JLabel("from " + hst);
            message             = new JLabel(clientName + " is requesting registration");
            Container c = getContentPane();
            c.setLayout(new VerticalLayout());
            Container btnBox = new JPanel();
            btnBox.add(denyBtn);
            btnBox.add(okBtn);
            c.add(message);
            c.add(locLbl);
            c.add(btnBox);
            c.add(denyFurther);
            okBtn.addActionListener(this);
            denyBtn.addActionListener(this);
            pack();
            setResizable(false);
            ctrlPanel.centerWindow(this);
            // The timer starts before the modal show, so its 30 seconds count from construction.
            new Thread(this).start();
        }
        public void actionPerformed(ActionEvent evt)
        {
            Object obj = evt.getSource();
            // Shares the dialog's lock with dispose; the lock is reentrant, so disposing from
            // inside it on the same thread does not block.
            synchronized(this)
            {
                if(obj == okBtn)
                {
                    valid = true;
                    dispose();
                }
                else if(obj == denyBtn)
                {
                    valid = false;
                    dispose();
                }
            }
        }
        public boolean regAllowed()
        {
            return valid;
        }
        // denies the registration if no decision is made within 30 seconds
        public void run()
        {
            try
            {
                Thread.sleep(30000);
                // decided on the event thread, as the buttons are: disposing from here
                // while holding this dialog's lock would deadlock with it
                EventQueue.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // Checked on the event thread, after any button click queued before it has
                        // run.
                        if(!decided)
                        {
                            valid = false;
                            dispose();
                        }
                    }
                });
            }
            catch(Exception e)
            {
            }
        }
        /**
         * Every close path that calls dispose (Allow, Deny, the timeout) marks the dialog decided
         * and, if deny-further is ticked, unticks the panel's allow checkbox so later requests are
         * rejected without a dialog.
         */
        public void dispose()
        {
            synchronized(this)
            {
                decided = true;
                if(denyFurther.isSelected())
                    owner.regAllowChk.setSelected(false);
                super.dispose();
            }
        }
    } // RegDialog
}
