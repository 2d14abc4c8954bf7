/*
 * Runs hubs inside this JVM with a TestControl and connects TestControl.Client and Communicator
 * instances to cover registration, reconnection with a kept key, concurrent registration and
 * sending, delivery to one client and to "all", listener removal, client deletion, disposing the
 * hub, and a hub with no control. ctl.asked records each name the control was asked to approve, so
 * the tests count registrations through it. tearDown stops whichever hubs were started and forgets
 * both tasks and the client names, so each test's clients register afresh.
 */
package com.bradavo.hub;

import static com.bradavo.hub.TestControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradavo.hub.TestControl.Client;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

/** The hub run inside an application, with Communicator clients. */
public class CommunicatorTest
{
    /**
     * Each hub needs its own port; PORT2 and PORT3 are only used with the second task.
     */
    static final String PORT = "2231", PORT2 = "2232", PORT3 = "2233";
    static final String TASK = "test-comm", TASK2 = "test-comm2";
    static final String[] CLIENTS = { "cc-one", "cc-two", "cc-new" };

    /**
     * One control per test, shared by both hubs in communicatorRules so that asked counts the
     * registrations made across them.
     */
    TestControl ctl = new TestControl();
    Hub hub, hub2;

    @After
    public void tearDown() throws Exception
    {
        TestControl.stop(hub, hub2);
        TestControl.forget(TASK, CLIENTS);
        TestControl.forget(TASK2);
    }

    @Test(timeout = 120000)
    public void clientRegistersThenReconnectsWithKeptKey() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        Client c = new Client("cc-one", PORT);
        // The first connection registers, which asks the control once.
        c.echo();
        assertEquals(Arrays.asList("cc-one"), ctl.asked);
        // reconnecting, many times: each time its first messages reach it
        for(int i = 0; i < 30; i++)
        {
            // Thirty close-and-reconnect cycles reuse the key kept from the first registration, so
            // asked still holds a single entry afterwards.
            c.close();
            c = new Client("cc-one", PORT);
            c.echo();
        }
        assertEquals(1, ctl.asked.size());
        // a client reaches another one and "all" reaches every one
        Client other = new Client("cc-two", PORT);
        // peer names the sender; below, a message to "all" also comes back to the client that sent
        // it.
        Message m = new Message("hello", "cc-two");
        c.comm.send(m);
        assertEquals("cc-one", other.await("hello").peer);
        c.comm.send(new Message("hi-all", "all"));
        assertEquals("cc-one", other.await("hi-all").peer);
        assertEquals("cc-one", c.await("hi-all").peer);
    }

    @Test(timeout = 120000)
    public void clientsRegisteringAtOnceAreBothKept() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        // Both registrations run on separate threads at once; reconnecting each afterwards shows
        // both were kept.
        FutureTask<Client> one = new FutureTask<Client>(() -> new Client("cc-one", PORT));
        FutureTask<Client> two = new FutureTask<Client>(() -> new Client("cc-two", PORT));
        new Thread(one).start();
        new Thread(two).start();
        one.get().close();
        two.get().close();
        new Client("cc-one", PORT).echo();
        new Client("cc-two", PORT).echo();
    }

    @Test(timeout = 120000)
    public void messagesSentAtOnceAllArrive() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        Client one = new Client("cc-one", PORT), two = new Client("cc-two", PORT);
        Client three = new Client("cc-new", PORT);
        // list messages are read until one names cc-new, so cc-new is known to both other clients
        // before sending starts.
        while(!two.await("list").getXml().contains("cc-new"))
            ;
        while(!one.await("list").getXml().contains("cc-new"))
            ;
        // two threads on one client, and another client, all send to a third at once
        Thread[] senders = new Thread[3];
        for(int t = 0; t < senders.length; t++)
        {
            // Threads 0 and 1 share one.comm and thread 2 uses two.comm; 3 senders × 100 messages
            // makes the 300 awaited below.
            Communicator from = t < 2 ? one.comm : two.comm;
            senders[t] = new Thread(() -> {
                try
                {
                    for(int i = 0; i < 100; i++)
                    {
                        Message m = new Message("data", "cc-new");
                        m.bdata = new byte[2000];
                        // Every byte of message i is i, so a message whose first and last bytes
                        // differ would show data mixed between concurrent sends.
                        Arrays.fill(m.bdata, (byte)i);
                        from.send(m);
                    }
                }
                catch(CommException e)
                {
                    throw new RuntimeException(e);
                }
            });
            senders[t].start();
        }
        for(int i = 0; i < 300; i++)
        {
            Message m = three.await("data");
            assertEquals(2000, m.bdata.length);
            assertEquals(m.bdata[0], m.bdata[1999]);
        }
    }

    @Test(timeout = 120000)
    public void communicatorRules() throws Exception
    {
        // Reserved names are refused by the constructor itself: no hub is running yet.
        for(String name : new String[] { "server", "all" })
        {
            try
            {
                new Communicator(name, "localhost", PORT);
                fail("claimed " + name);
            }
            catch(CommException e)
            {
                assertTrue(e.getMessage().contains("cannot claim the server name"));
            }
        }
        hub = new Hub(TASK, PORT, ctl);
        Client c = new Client("cc-one", PORT);
        // a removed listener gets nothing more, the others still do
        BlockingQueue<Message> removed = new LinkedBlockingQueue<Message>();
        // A method reference makes a new object each time it is evaluated, so ml is kept to pass
        // the same listener to remove.
        MessageListener ml = removed::add;
        c.comm.addMessageListener(ml);
        c.comm.removeMessageListener(ml);
        c.echo();
        assertTrue(removed.isEmpty());
        // the "server" answers "list"
        c.comm.send(new Message("list", "server"));
        assertTrue(c.await("list").getXml().contains("cc-one"));
        c.close();
        // after resetClient the client registers afresh, here with another task
        Communicator.resetClient("cc-one");
        // resetClient dropped cc-one's kept registration, so connecting to the second hub asks the
        // control again and adds a second entry to asked.
        hub2 = new Hub(TASK2, PORT2, ctl);
        c = new Client("cc-one", PORT2);
        c.echo();
        assertEquals(Arrays.asList("cc-one", "cc-one"), ctl.asked);
    }

    @Test(timeout = 120000)
    public void deletedClientLeavesTheOthersRegistered() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        Client one = new Client("cc-one", PORT);
        new Client("cc-two", PORT).close();
        ((Worker)HubControl.aliases.getObject("cc-one")).comm.deleteClient("cc-two");
        // The alias maps to cc-one's Worker in the hub, whose Communicator deleted cc-two; the
        // task's server configuration file must no longer mention it.
        String clients = CommBase.getConfig(new File(CommBase.getBase(), "bradavo.server." + TASK + ".xml")).toString();
        assertFalse(clients.contains("cc-two"));
        // the one left keeps its alias and key
        one.close();
        // After cc-two's deletion the remaining client still reconnects under its alias with its
        // kept key.
        new Client("cc-one", PORT).echo();
    }

    @Test(timeout = 120000)
    public void disposeStopsTheHub() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        Client c = new Client("cc-one", PORT);
        c.close();
        Communicator comm = new Communicator("cc-one", "localhost", PORT);
        assertTrue(waitFor(5000, () -> HubControl.aliases.isPresent("cc-one")));
        hub.dispose();
        hub = null;
        // the client's connection ends
        try
        {
            // Messages are drained until receive returns null or throws; either means the
            // connection ended.
            while(comm.receive() != null)
                ;
        }
        catch(CommException e)
        {
        }
        assertFalse(HubControl.aliases.isPresent("cc-one"));
        // the hub's thread ends and the port is free again
        assertTrue(waitFor(5000, () -> !TestControl.hubRunning()));
        // Once hubRunning is false the port is free, so a new hub can open it at once; tearDown
        // stops it.
        hub = new Hub(TASK, PORT, ctl);
    }

    @Test(timeout = 120000)
    public void hubWithoutControlServesOnlyRegisteredClients() throws Exception
    {
        hub = new Hub(TASK, PORT, ctl);
        new Client("cc-one", PORT).close();
        TestControl.stop(hub);
        // A hub with a null control still serves cc-one, registered above, but cannot register
        // anyone new.
        hub = new Hub(TASK, PORT, null);
        Client c = new Client("cc-one", PORT);
        c.echo();
        try
        {
            // The refused name leaves no client file, and the connected client receives a
            // failed-connection security message.
            new Communicator("cc-new", "localhost", PORT);
            fail("registered without a control");
        }
        catch(CommException e)
        {
        }
        assertFalse(new File(CommBase.getBase(), "bradavo.cc-new.xml").exists());
        assertEquals("failed connection attempt", c.await("security").data.childValue("message"));
        // a task with no configuration yet cannot be initialized
        try
        {
            // A task with no saved configuration cannot be initialized without a control; the
            // error mentions non-gui.
            hub2 = new Hub(TASK2, PORT3, null);
            fail("initialized without a control");
        }
        catch(CommException e)
        {
            assertTrue(e.getMessage().contains("non-gui"));
        }
    }
}
