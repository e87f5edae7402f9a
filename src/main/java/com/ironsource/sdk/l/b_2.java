/*
 * Plain holder for an int, a byte array and a string, with no behavior of its own.
 */
package com.ironsource.sdk.l;

final public class b_2 {

    public int C;
    public byte[] k;
    public String z;
}
