/*
 * Forwards the camera's autofocus result to the preview's focusListener when one is set; focusAt,
 * focusAtCenter and startAutoFocus register it.
 */
package com.dorratec.camera;

import android.hardware.Camera;

class AutoFocusAdapter implements Camera.AutoFocusCallback {
    final CameraPreviewView cameraPreview;

    AutoFocusAdapter(CameraPreviewView cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    public void onAutoFocus(boolean success, Camera camera) {
        if (this.cameraPreview.focusListener != null) {
            this.cameraPreview.focusListener.onFocusResult(success);
        }

    }
}
