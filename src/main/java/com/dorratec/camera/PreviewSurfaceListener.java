/*
 * Ties the camera to the preview surface's lifetime: when the surface texture becomes available,
 * the owner's camera is activated, and when it is destroyed, the camera is deactivated. Size
 * changes and frame updates are ignored.
 */
package com.dorratec.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

    final CameraPreviewView owner;

    public PreviewSurfaceListener(CameraPreviewView owner) {
        this.owner = owner;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        owner.setCameraActive(true);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        owner.setCameraActive(false);
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
