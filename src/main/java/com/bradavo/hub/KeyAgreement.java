package com.bradavo.hub;

import cryptix.util.math.Prime;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import xjava.security.ExtendedKeyGenerator;
import xjava.security.KeyGenerator;

/** Diffie-Hellman key agreement between a client and the server */
class KeyAgreement
{
    String algorithm;
    BigInteger n, g, x;                 // agreement publics
    int genlen;                                         // generated length

    /**
     * Constructs an agreement by passing in the setup Xml parameters
     */
    public KeyAgreement(Xml setup)
    throws CommException
    {
        n = new BigInteger(setup.childValue("n"));
        g = new BigInteger(setup.childValue("g"));
        genlen = setup.childIntValue("gen-len");
        algorithm = setup.childValue("sess-alg-name");
    }
    /**
     * generates a message for a key agreement protocol
     * <br>---------------------
     */
    public Xml generateMessage()
    throws CommException
    {
        SecureRandom sr = getRandom();
        x = new BigInteger(genlen, sr);
        BigInteger xi = g.modPow(x, n);
        Xml msg = new Xml("agree-message");
        new Xml("X", xi.toString(), msg);
        return msg;
    }
    /**
     * calculates common key for a key agreement protocol
     * <br>---------------------
     */
    public Key calculateKey(Xml msg)
    throws CommException
    {
        try
        {
            BigInteger peerX = new BigInteger(msg.childValue("X"));
            // 0, 1, n-1 and beyond would make the agreed value predictable
            if(peerX.compareTo(BigInteger.ONE) <= 0 || peerX.compareTo(n.subtract(BigInteger.ONE)) >= 0)
                throw new CommException("agreement value out of range");
            BigInteger phrase = peerX.modPow(x, n);
            KeyGenerator kg = KeyGenerator.getInstance(algorithm);
            // the key is derived from the agreed value by a hash, alike on both sides
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(phrase.toByteArray());
            return ((ExtendedKeyGenerator)kg).generateKey(secret);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommException(e.getMessage());
        }
    }
    /**
     * generates a common configuration (key length, prime,
     * generator, etc.) for a key agreement protocol
     * <br>---------------------
     */
    public static Xml generateConfig(String algName, int keyLen, int primeLen, int msgLen, int certainty)
    throws CommException
    {
        SecureRandom sr = getRandom();
        BigInteger p = null, g = null;
        while(p == null)
        {
            Object[] obj = Prime.getElGamal(primeLen, certainty, sr, 0);
            BigInteger tmpp = (BigInteger)obj[0];
            BigInteger[] qa = (BigInteger[])obj[1];
            for(int i = 0; p == null && i < 4; i++) // try up to 4 candidate generators
            {
                BigInteger tmpg = new BigInteger(primeLen-4, sr);
                BigInteger[] q = new BigInteger[qa.length];
                for(int j = 0; j < q.length; j++)
                    q[j] = tmpp.subtract(BigInteger.ONE).divide(qa[j]);
                if(Prime.isGeneratorModP(tmpp, tmpg, q))
                {
                    p = tmpp;
                    g = tmpg;
                }
            }
        }
        Xml msg = new Xml("agree-config");
        new Xml("n", p.toString(), msg);
        new Xml("g", g.toString(), msg);
        new Xml("gen-len", Integer.toString(msgLen), msg);
        new Xml("sess-alg-name", algName, msg);
        new Xml("sess-key-len", Integer.toString(keyLen), msg);
        return msg;
    }
    private static SecureRandom getRandom()
    throws CommException
    {
        try
        {
            return SecureRandom.getInstance("SHA1PRNG");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CommException(e.getMessage());
        }
    }
}
