/*
 * Focuses and draws at the same raw tap coordinates, so both the camera and the square get the
 * point in view pixels.
 */
package com.dorratec.camera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap on the preview focuses there and shows the focus square.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {

    final MainActivity activity;

    GestureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // While the controls are hidden, taps are left unconsumed and nothing moves.
        if (activity.controlsHidden) {
            return false;
        }
        activity.cameraPreview.focusAt(e.getX(), e.getY());
        activity.focusView.moveTo(e.getX(), e.getY());
        return true;
    }
}
