/*
 * Checks the building blocks under the hub's messages one at a time, with no hub running. It
 * prints an Xml tree and reads it back, runs a key agreement between two KeyAgreement objects made
 * from one generated config, and sends data that packs well, data that does not, and an empty
 * array through a Compressor. It also fills, empties and copies an Alias table that maps ids to
 * aliases in both directions. Each failure a part must report is provoked and caught, mostly as
 * CommException and sometimes checked by its message text, so an exception of another type fails
 * the test.
 */
package com.bradavo.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The parts every message rests on: Xml, Compressor, Alias and the key agreement. */
public class MessagePartsTest
{
    @Test
    public void xmlPrintedThenParsedGivesTheSameTree() throws Exception
    {
        // The tree mixes plain values, a child nested under a valued node, and a long hex value,
        // so the round trip covers nesting as well as text.
        Xml root = new Xml("chunk");
        new Xml("pos", "1024", root);
        Xml file = new Xml("file", "/sub/b.txt", root);
        new Xml("length", "2500", file);
        new Xml("key", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789", root);
        // The test counts printing and reparsing as lossless when both trees print the same.
        Xml parsed = Xml.readString(root.toString());
        assertEquals(root.toString(), parsed.toString());
        assertEquals("1024", parsed.childValue("pos"));
        assertEquals("2500", parsed.childFind("file").childValue("length"));
        assertEquals("0123456789abcdef0123456789abcdef0123456789abcdef0123456789", parsed.childValue("key"));
        assertEquals(1024, parsed.childIntValue("pos"));
        // The two-argument form returns the default for a missing child where the one-argument
        // form below throws.
        assertEquals("none", parsed.childValue("missing", "none"));
        try
        {
            parsed.childValue("missing");
            fail("found a missing child");
        }
        catch(CommException e)
        {
            assertTrue(e.getMessage().startsWith("could not find value missing"));
        }
        try
        {
            // "file" holds "/sub/b.txt", which is not a number. The catch takes only
            // CommException, so a raw NumberFormatException would fail the test.
            parsed.childIntValue("file");
            fail("read a name as a number");
        }
        catch(CommException e)
        {
        }
        // a node has one parent only
        try
        {
            // The pos node already belongs to parsed, so adding it under root must be refused.
            root.addChild(parsed.childFind("pos"));
            fail("added a node that has a parent");
        }
        catch(CommException e)
        {
        }
        // repeated children are walked by name
        Xml list = new Xml("list");
        new Xml("client", "a", list);
        new Xml("other", "x", list);
        new Xml("client", "b", list);
        // childFind gives the first client, "a", and childNext skips the "other" sibling to reach
        // "b".
        assertEquals("b", list.childFind("client").childNext().getValue());
        // deleting no children changes nothing; a save says whether it was written
        new Xml("empty").deleteChildren();
        File saved = File.createTempFile("saved", ".xml");
        saved.deleteOnExit();
        assertTrue(root.save(saved.getPath()));
        assertEquals(root.toString(), Xml.readFile(saved.getPath()).toString());
        // The parent directory "saved.xml.d" does not exist, so save must report false rather than
        // throw.
        assertFalse(root.save(new File(saved.getPath() + ".d", "no.xml").getPath()));
    }

    @Test
    public void keyAgreementGivesBothSidesOneKey() throws Exception
    {
        // These are the values, in the same order, that TestControl puts in its server-config:
        // cipher, key length 448, prime and message lengths of 512, and certainty 25.
        Xml config = KeyAgreement.generateConfig("Blowfish", 448, 512, 512, 25);
        KeyAgreement hub = new KeyAgreement(config), client = new KeyAgreement(config);
        Xml fromHub = hub.generateMessage(), fromClient = client.generateMessage();
        // Each side combines the other's public message with its own secret, so the encoded keys
        // must match byte for byte.
        assertArrayEquals(hub.calculateKey(fromClient).getEncoded(), client.calculateKey(fromHub).getEncoded());
        // a value that would make the agreed one predictable is refused
        BigInteger n = new BigInteger(config.childValue("n"));
        // These are 0, 1, n-1 and n. Raising them to any power mod n gives only 0, 1 or ±1, so a
        // peer sending one of them would fix the agreed value in advance.
        for(BigInteger x : new BigInteger[] { BigInteger.ZERO, BigInteger.ONE, n.subtract(BigInteger.ONE), n })
        {
            // The message carries only the X child. The refusal must come as CommException and not
            // as some other exception.
            Xml msg = new Xml("agree-message");
            new Xml("X", x.toString(), msg);
            try
            {
                hub.calculateKey(msg);
                fail("agreed on " + x);
            }
            catch(CommException e)
            {
            }
        }
    }

    @Test
    public void compressorRoundTrip() throws Exception
    {
        Compressor c = new Compressor();
        byte[] text = new byte[5000];
        Arrays.fill(text, (byte)'a');
        byte[] noise = new byte[3000];
        // Seed 1 makes the "noise" the same bytes on every run, so the sizes below are repeatable.
        new Random(1).nextBytes(noise);
        for(byte[] data : new byte[][] { text, noise, new byte[0] })
            assertArrayEquals(data, c.uncompress(c.compress(data)));
        // 5000 copies of one byte must pack to under 100 bytes.
        assertTrue(c.compress(text).length < 100);
        // Null gives null both ways instead of throwing.
        assertNull(c.compress(null));
        assertNull(c.uncompress(null));
        byte[] packed = c.compress(noise);
        try
        {
            // The first half of a packet must fail with exactly this message and not return
            // partial data.
            c.uncompress(Arrays.copyOf(packed, packed.length / 2));
            fail("uncompressed half a packet");
        }
        catch(Exception e)
        {
            assertEquals("cannot uncompress packet", e.getMessage());
        }
    }

    @Test
    public void aliasMapsIdsAndAliasesBothWays() throws Exception
    {
        Alias a = new Alias();
        a.addId("talker-jim", "jim");
        a.addId("talker-alf", "alf");
        assertEquals("jim", a.getAlias("talker-jim"));
        assertEquals("talker-alf", a.getId("alf"));
        // getObject must give back the very object that was attached, checked here with the test
        // instance itself.
        a.setObject("talker-jim", this);
        assertEquals(this, a.getObject("talker-jim"));
        try
        {
            a.getId("bob");
            fail("found an unknown alias");
        }
        catch(CommException e)
        {
            assertEquals("cannot find alias symbol: bob", e.getMessage());
        }
        try
        {
            // A second add of the same id fails even with a different alias, and the message names
            // the id.
            a.addId("talker-jim", "jimmy");
            fail("added an id twice");
        }
        catch(CommException e)
        {
            assertEquals("client already exists talker-jim", e.getMessage());
        }
        a.deleteId("talker-jim");
        assertFalse(a.isPresent("talker-jim"));
        try
        {
            a.getObject("talker-jim");
            fail("kept a deleted id");
        }
        catch(CommException e)
        {
        }
        // a client list replaces the table
        Alias b = new Alias();
        // After the deletion, a's list holds only talker-alf, which b takes over.
        b.update(a.getList());
        assertEquals("talker-alf", b.getId("alf"));
        // An empty list leaves b with nothing, so update replaces the table rather than merging
        // into it.
        b.update(new Xml("list"));
        assertFalse(b.isPresent("talker-alf"));
    }
}
