/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bradavo.hub;

class Compressor$1
{
}
