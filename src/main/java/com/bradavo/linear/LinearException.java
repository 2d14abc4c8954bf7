package com.bradavo.linear;

/**
 * Checked exception that Matrix throws for bad dimensions and out-of-range indices.
 */
public class LinearException extends Exception {

  public LinearException(String s){
    super(s);
  }

}
