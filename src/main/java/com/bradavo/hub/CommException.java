package com.bradavo.hub;

/**
 * The <code>CommException</code>class is the base exception class
 * for exceptions within the hub packages.
 */
public class CommException extends Exception
{
   /** 
    * Constructs an instance.
    * 
    * @param  msg the detailed msg.
    */
   public CommException(String msg) {
      super(msg);
   }
}
