/*
 * These are two separate calls, so the focused area can be shown before the result arrives.
 */
package com.dorratec.camera;

import android.graphics.Rect;

/**
 * Focus events of CameraPreviewView: the result of an auto focus run and the area being focused,
 * in view pixels.
 */
public interface FocusCallback {
    void onFocusResult(boolean focused);

    void onFocusArea(Rect region);
}
