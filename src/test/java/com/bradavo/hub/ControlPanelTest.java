/*
 * Drives the hub's control window from the test thread. Each hub is built with a ControlPanel on a
 * thread of its own, because its constructor waits for a dialog. The test finds that dialog by
 * title and presses its buttons through TestControl, and clients connect the same way to be
 * allowed, denied or left unanswered. tearDown stops any hub, disposes of the panel and deletes
 * the configuration of every task and client named in TASKS and CLIENTS, so each run meets new
 * tasks and unregistered clients.
 */
package com.bradavo.hub;

import static com.bradavo.hub.TestControl.button;
import static com.bradavo.hub.TestControl.dialog;
import static com.bradavo.hub.TestControl.press;
import static com.bradavo.hub.TestControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dialog;
import java.io.File;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The hub's own control window: its dialogs answered by pressing their buttons. */
public class ControlPanelTest
{
    /**
     * Every test uses this one port. TestControl.stop waits until the hub's listening thread has
     * ended, so the next hub can take the port.
     */
    static final String PORT = "2241";
    /**
     * Every task a test starts must be listed here, or tearDown leaves its configuration file
     * behind.
     */
    static final String[] TASKS = { "test-panel0", "test-panel1", "test-panel2", "test-panel-cancel" };
    static final String[] CLIENTS = { "cp-allowed", "cp-denied", "cp-late", "cp-slow" };

    Hub hub;
    ControlPanel panel;

    @After
    public void tearDown() throws Exception
    {
        // hub may already be null, since the first test clears it after each stop; stop skips null
        // hubs.
        TestControl.stop(hub);
        if(panel != null)
            panel.dispose();
        for(String task : TASKS)
            TestControl.forget(task, CLIENTS);
    }

    /** starts a hub for the task in another thread, as it waits for the dialog */
    FutureTask<Hub> startHub(String task)
    {
        panel = new ControlPanel("Task: " + task + " - Port: " + PORT);
        // The Hub constructor does not return until the dialog is answered, so it runs here while
        // the caller presses the button. get() then gives the hub, or rethrows its failure inside
        // an ExecutionException.
        FutureTask<Hub> start = new FutureTask<Hub>(() -> new Hub(task, PORT, panel));
        new Thread(start).start();
        return start;
    }

    static FutureTask<Communicator> connect(String name)
    {
        // Like startHub: the Communicator constructor waits on the hub's registration answer, so
        // the test stays free to give it.
        FutureTask<Communicator> c = new FutureTask<Communicator>(() -> new Communicator(name, "localhost", PORT));
        new Thread(c).start();
        return c;
    }

    @Test(timeout = 120000)
    public void newTaskAsksForItsParametersEveryTime() throws Exception
    {
        for(int i = 0; i < 3; i++)
        {
            FutureTask<Hub> start = startHub(TASKS[i]);
            press("Nodeway Hub Initialization Parameters", "OK");
            hub = start.get();
            // Pressing OK kept the dialog's defaults, and these are read back from the task's
            // server configuration file.
            Xml config = CommBase.getConfig(new File(CommBase.getBase(), "bradavo.server." + TASKS[i] + ".xml"));
            assertEquals("Blowfish", config.childValue("sess-alg-name"));
            assertEquals("2048", config.childValue("dh-prime-len"));
            TestControl.stop(hub);
            hub = null;
            panel.dispose();
        }
        FutureTask<Hub> start = startHub("test-panel-cancel");
        press("Nodeway Hub Initialization Parameters", "Cancel");
        try
        {
            start.get();
            fail("initialized after Cancel");
        }
        catch(Exception e)
        {
            // The ExecutionException from get() takes its message from its cause, so the hub's own
            // message shows through.
            assertTrue(e.getMessage().contains("Server configuration cancelled"));
        }
    }

    @Test(timeout = 120000)
    public void registrationsAreAllowedOrDenied() throws Exception
    {
        FutureTask<Hub> start = startHub(TASKS[0]);
        // a shorter prime than the default, as each registration makes one
        TestControl.retype("Nodeway Hub Initialization Parameters", "2048", "512");
        press("Nodeway Hub Initialization Parameters", "OK");
        hub = start.get();

        FutureTask<Communicator> allowed = connect("cp-allowed");
        assertTrue(button(dialog("Registration Requested"), "Allow") != null);
        press("Registration Requested", "Allow");
        allowed.get();
        // The client count changes after the registration, so it is polled for up to 5 s.
        assertTrue(waitFor(5000, () -> panel.clients.noClients() == 1));

        // Deny, with further registrations denied too
        FutureTask<Communicator> denied = connect("cp-denied");
        Dialog reg = dialog("Registration Requested");
        // The checkbox inside the dialog is clicked on the event thread before Deny. The assertion
        // below expects that to leave panel.regAllowChk unticked.
        SwingUtilities.invokeAndWait(button(reg, "Deny further registrations")::doClick);
        press("Registration Requested", "Deny");
        try
        {
            denied.get();
            fail("registered after Deny");
        }
        catch(Exception e)
        {
        }
        assertFalse(panel.regAllowChk.isSelected());
        try
        {
            connect("cp-late").get();
            fail("registered with registration off");
        }
        catch(Exception e)
        {
        }

        // no answer within 30 s refuses it
        SwingUtilities.invokeAndWait(() -> panel.regAllowChk.setSelected(true));
        FutureTask<Communicator> slow = connect("cp-slow");
        // This only waits for the dialog to show and never answers it. get() must end in a failure
        // within the 120 s test timeout.
        dialog("Registration Requested");
        try
        {
            slow.get();
            fail("registered without an answer");
        }
        catch(Exception e)
        {
        }
        // Of the four clients, only cp-allowed got through.
        assertEquals(1, panel.clients.noClients());
    }
}
