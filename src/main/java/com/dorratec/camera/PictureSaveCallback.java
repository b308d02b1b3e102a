/*
 * After a capture, saves the JPEG bytes with PhotoSaveTask except in PANO mode, turns the flash
 * off and restarts preview. Only then does it set ready true; if the restart throws, ready stays
 * false.
 */
package com.dorratec.camera;

import android.hardware.Camera;

class PictureSaveCallback implements Camera.PictureCallback {
    final CameraPreviewView preview;

    PictureSaveCallback(CameraPreviewView preview) {
        this.preview = preview;
    }
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data != null && this.preview.mode != CaptureMode.PANO) {
            (new PhotoSaveTask(this.preview)).execute(new byte[][]{data});
        }

        this.preview.setFlashMode("off");

        try {
            this.preview.camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.preview.ready = true;
    }
}
