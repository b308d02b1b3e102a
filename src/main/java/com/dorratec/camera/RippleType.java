/*
 * The ordinal is the stored type number, so reordering the constants changes which ripple a value
 * selects.
 */
package com.dorratec.camera;

/**
 * RippleView types, used by ordinal: 0 a plain ripple, 1 a ripple that also grows a clipped
 * snapshot of the view, 2 a ripple whose radius is the longer side of the view.
 */
public enum RippleType {
    SIMPLE,
    DOUBLE,
    RECTANGLE
}
