package com.bradavo.linear;

/**
 * Checked exception that Matrix throws for bad dimensions, out-of-range indices and failed
 * conversions.
 */
public class LinearException extends Exception {

  public LinearException(String s){
    super(s);
  }

}
