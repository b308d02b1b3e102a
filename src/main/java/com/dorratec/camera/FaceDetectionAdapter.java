/*
 * Turns face detection results into one callback per frame for the preview's faceListener, and
 * does nothing without a listener. No faces yields an empty rect and centre 0, 0, so the listener
 * can clear its marker. Otherwise the face with the largest rect area is chosen and its rect is
 * mapped to view coordinates.
 */
package com.dorratec.camera;

import android.graphics.Rect;
import android.hardware.Camera;

class FaceDetectionAdapter implements Camera.FaceDetectionListener {
    final CameraPreviewView cameraPreview;

    FaceDetectionAdapter(CameraPreviewView cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (this.cameraPreview.faceListener != null) {
            Camera.Face largest;
            if (faces.length == 0) {
                this.cameraPreview.faceListener.onFaceDetected(new Rect(0, 0, 0, 0), 0, 0);
            } else {
                largest = faces[0];

                for (Camera.Face face : faces) {
                    if (face.rect.width() * face.rect.height() > largest.rect.width() * largest.rect.height()) {
                        largest = face;
                    }
                }

                // mapRectToView mirrors the face rect in place for a nonzero camera index, so the
                // centre passed next is read after that mirroring, in camera coordinates.
                Rect viewRect = this.cameraPreview.mapRectToView(largest.rect);
                this.cameraPreview.faceListener.onFaceDetected(viewRect, largest.rect.centerX(), largest.rect.centerY());
            }
        }

    }
}
