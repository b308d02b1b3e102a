package com.dorratec.camera;

import android.hardware.Camera;

// Passed to takePicture only when not muted; the callback itself does nothing.
class ShutterSoundCallback implements Camera.ShutterCallback {
    final CameraPreviewView preview;

    ShutterSoundCallback(CameraPreviewView preview) {
        this.preview = preview;
    }

    public void onShutter() {
    }
}
