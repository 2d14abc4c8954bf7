/*
 * Lists every JVM system property on standard output when run.
 */
package com.bradavo.util;

public class Info {

  public static void main (String args[])  {
    System.getProperties().list(System.out);
  }

}
