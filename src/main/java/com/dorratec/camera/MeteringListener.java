/*
 * A face centred in the preview gives x=0, y=0 on this scale.
 */
package com.dorratec.camera;

import android.graphics.Rect;

/**
 * Receives the largest detected face: its rect in view pixels (empty when no face is seen) and its
 * centre in camera units (-1000..1000).
 */
public interface MeteringListener {
    void onFaceDetected(Rect region, int x, int y);
}
