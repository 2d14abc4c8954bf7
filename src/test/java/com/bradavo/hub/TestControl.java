package com.bradavo.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The HubControl an embedding application hands the hub in the tests: it gives the
 * initialization parameters and answers registrations for the user.
 */
public class TestControl implements HubControl
{
    public volatile boolean allow = true;
    public final List<String> asked = new CopyOnWriteArrayList<String>();

    public Xml getInitializationParameters()
    throws CommException
    {
        Xml server = new Xml("server-config");
        new Xml("sess-alg-name", "Blowfish", server);
        new Xml("sess-key-len", "448", server);
        new Xml("dh-prime-len", "512", server);
        new Xml("dh-msg-len", "512", server);
        new Xml("dh-prime-certainty", "25", server);
        return server;
    }
    public boolean allowRegistration(String clientName, Socket s)
    {
        asked.add(clientName);
        return allow;
    }
    public void status(String message)
    {
    }
    public void clientsChanged()
    {
    }

    /** Removes the configuration files of a hub task and of its clients. */
    public static void forget(String task, String... clients)
    throws CommException
    {
        new File(CommBase.getBase(), "bradavo.server." + task + ".xml").delete();
        for(String client : clients)
            Communicator.resetClient(client);
    }

    /** whether a hub's listening thread still runs */
    public static boolean hubRunning()
    {
        for(StackTraceElement[] trace : Thread.getAllStackTraces().values())
            for(StackTraceElement frame : trace)
                if(frame.getClassName().equals(HubExec.class.getName()) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    /** Disposes of hubs and waits until their listening sockets are closed, as their threads end. */
    public static void stop(Hub... hubs)
    throws InterruptedException
    {
        for(Hub hub : hubs)
            if(hub != null)
                hub.dispose();
        assertTrue(waitFor(5000, () -> !hubRunning()));
    }

    /** What the program printed on standard output while it ran. */
    public static String printed(Runnable program)
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            program.run();
        }
        finally
        {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    /** whether this JVM holds the file open */
    public static boolean isOpen(File f) throws IOException
    {
        Path path = f.getCanonicalFile().toPath();
        for(File fd : new File("/proc/self/fd").listFiles())
            try
            {
                if(Files.readSymbolicLink(fd.toPath()).equals(path))
                    return true;
            }
            catch(IOException e)
            {
            }
        return false;
    }

    /** Waits up to ms milliseconds for the condition. */
    public static boolean waitFor(long ms, BooleanSupplier condition)
    throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** the showing dialog of that title, once it is there */
    public static Dialog dialog(String title) throws Exception
    {
        Dialog[] found = new Dialog[1];
        assertTrue("no dialog " + title, waitFor(20000, () -> {
            for(Window w : Window.getWindows())
                if(w instanceof Dialog && w.isShowing() && ((Dialog)w).getTitle().equals(title))
                    found[0] = (Dialog)w;
            return found[0] != null;
        }));
        return found[0];
    }

    /** the first component below c, at any depth, that shows the text */
    static Component find(Container c, Class<? extends Component> type, String text)
    {
        for(Component comp : c.getComponents())
        {
            String shown = comp instanceof AbstractButton ? ((AbstractButton)comp).getText()
                         : comp instanceof JTextField ? ((JTextField)comp).getText() : null;
            if(type.isInstance(comp) && text.equals(shown))
                return comp;
            if(comp instanceof Container)
            {
                Component found = find((Container)comp, type, text);
                if(found != null)
                    return found;
            }
        }
        return null;
    }

    public static AbstractButton button(Container c, String text)
    {
        return (AbstractButton)find(c, AbstractButton.class, text);
    }

    /** types the text in the dialog's text field that shows the old one */
    public static void retype(String title, String old, String text) throws Exception
    {
        JTextField f = (JTextField)find(dialog(title), JTextField.class, old);
        SwingUtilities.invokeAndWait(() -> f.setText(text));
    }

    public static void press(String title, String text) throws Exception
    {
        AbstractButton b = button(dialog(title), text);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** A connected client and the messages its listener has received. */
    public static class Client implements MessageListener
    {
        public final Communicator comm;
        final BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

        public Client(String name, String port) throws Exception
        {
            comm = new Communicator(name, "localhost", port);
            comm.addMessageListener(this);
            // its own id is known once a client list naming it has come in
            while(!await("list").getXml().contains(name))
                ;
        }
        public void messageReceived(Message msg)
        {
            got.add(msg);
        }
        public Message await(String type) throws InterruptedException
        {
            for(Message m = got.poll(20, TimeUnit.SECONDS); m != null; m = got.poll(20, TimeUnit.SECONDS))
                if(m.type.equals(type))
                    return m;
            throw new AssertionError("no message " + type);
        }
        /** sends a message to its own id and checks that it comes back */
        public void echo() throws Exception
        {
            Message m = new Message("echo", comm.getId());
            m.bdata = "payload".getBytes();
            comm.send(m);
            Message back = await("echo");
            assertEquals(comm.getId(), back.peer);
            assertEquals("payload", new String(back.bdata));
        }
        public void close() throws Exception
        {
            comm.close();
            assertTrue(waitFor(5000, () -> !HubControl.aliases.isPresent(comm.getId())));
        }
    }
}
