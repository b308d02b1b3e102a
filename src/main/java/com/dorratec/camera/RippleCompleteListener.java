/*
 * RippleCompleteHandler implements it to act on settings rows after their ripple ends.
 */
package com.dorratec.camera;

/**
 * Called by RippleView once its ripple animation has finished.
 */
public interface RippleCompleteListener {
    void onRippleComplete(RippleView rippleView);
}
