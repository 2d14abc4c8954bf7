package com.bradavo.hub;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

class Compressor
{
    private Deflater deflt = new Deflater();
    private Inflater inflt = new Inflater();
    // one buffer segment list
    private class BufferList
    {
        byte[] data = new byte[256];
        int len = 0;
        BufferList next = null;
    }
        /**
     * Compresses the input stream and returns the resultant
     * compressed byte array.
     * <br>---------------------
     */
    public byte[] compress(byte[] input)
    {
        if(input == null)
            return null;
        deflt.reset();
        deflt.setInput(input);
        deflt.finish();
        BufferList first = null, last = null;
        while(!deflt.finished())
        {
            BufferList temp = new BufferList();
            temp.len = deflt.deflate(temp.data);
            if(first == null)
                first = temp;
            else
                last.next = temp;
            last = temp; // add cumulatively to the end
        }
        return getBytes(first);
    }
    /**
     * Uncompresses the input stream and returns the resultant
     * uncompressed byte array.
     * <br>---------------------
     */
    public byte[] uncompress(byte[] input)
    throws Exception
    {
        if(input == null)
            return null;
        inflt.reset();
        inflt.setInput(input);
        BufferList first = null, last = null;
        try
        {
            while(!inflt.finished())
            {
                if(inflt.needsInput())
                    throw new Exception("cannot uncompress packet");
                BufferList temp = new BufferList();
                temp.len = inflt.inflate(temp.data);
                if(first == null)
                    first = temp;
                else
                    last.next = temp;
                last = temp; // add cumulatively to the end
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        return getBytes(first);
    }
    // gets the bytes for compress and uncompress
    private byte[] getBytes(BufferList first)
    {
        // calculate output buffer size
        int size = 0;
        for(BufferList temp = first; temp != null; temp = temp.next)
            size += temp.len;
        byte[] output = new byte[size];
        int mark = 0;
        for(BufferList temp = first; temp != null; temp = temp.next)
            for(int i = 0; i < temp.len; i++)
                output[mark++] = temp.data[i];
        return output;
    }
}
