/*
 * Capture modes; VIDEO uses video sizes, and PANO skips saving pictures.
 */
package com.dorratec.camera;

public enum CaptureMode {
    PHOTO,
    VIDEO,
    PANO;
}
