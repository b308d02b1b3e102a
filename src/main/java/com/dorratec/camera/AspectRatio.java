/*
 * The three aspect classes that applyAspectPreview sorts capture and preview sizes into.
 */
package com.dorratec.camera;

public enum AspectRatio {
    RATIO_16_9,
    RATIO_4_3,
    RATIO_1_1;

    private AspectRatio() {
    }
}
