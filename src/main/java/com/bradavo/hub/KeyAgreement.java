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
        String sn = setup.childValue("n");
        String sg = setup.childValue("g");
        n = new BigInteger(sn);
        g = new BigInteger(sg);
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
            String sXtha = msg.childValue("X");
            BigInteger xtha = new BigInteger(sXtha);
            // 0, 1, n-1 and beyond would make the agreed value predictable
            if(xtha.compareTo(BigInteger.ONE) <= 0 || xtha.compareTo(n.subtract(BigInteger.ONE)) >= 0)
                throw new CommException("agreement value out of range");
            BigInteger phrase = xtha.modPow(x, n);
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
    public static Xml generateConfig(String fmt, int kl, int pl, int gl, int cert)
    throws CommException
    {
        SecureRandom sr = getRandom();
        BigInteger p = null, g = null;
        while(p == null)
        {
            Object[] obj = Prime.getElGamal(pl, cert, sr, 0);
            BigInteger tmpp = (BigInteger)obj[0];
            BigInteger[] qa = (BigInteger[])obj[1];
            String ps = tmpp.toString();
            for(int i = 0; p == null && i < 4; i++) // try up to 4 candidate generators
            {
                BigInteger tmpg = new BigInteger(pl-4, sr);
                BigInteger[] q = new BigInteger[qa.length];
                for(int j = 0; j < q.length; j++)
                    q[j] = ((new BigInteger(ps)).subtract(BigInteger.ONE)).divide(qa[j]);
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
        new Xml("gen-len", Integer.toString(gl), msg);
        new Xml("sess-alg-name", fmt, msg);
        new Xml("sess-key-len", Integer.toString(kl), msg);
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
