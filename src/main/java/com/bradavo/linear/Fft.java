/*
 * Declares an empty class in the linear package, with no members.
 */
package com.bradavo.linear;

public class Fft {

}
