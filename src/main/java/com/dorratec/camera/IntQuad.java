package com.dorratec.camera;

/**
 * Mutable holder of four public ints, all starting at zero, with no methods.
 */
public class IntQuad {

    public int first;
    public int second;
    public int third;
    public int fourth;

}
