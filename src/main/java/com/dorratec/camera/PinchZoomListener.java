/*
 * Maps pinch gestures to camera zoom. Each gesture starts from the preview's current zoom and adds
 * scale changes into a fractional level, which is applied only while it is in range.
 */
package com.dorratec.camera;

import android.view.ScaleGestureDetector;

/** 
 * Control the camera zoom with pinch gesture
 *
 */
class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
	
	private float zoomLevel;
	final MainActivity activity;

	PinchZoomListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// A scale factor of 1.05 adds 2 steps. The level is not clamped, so after passing a limit
		// the fingers must pinch back past it before zoom moves again.
		zoomLevel += (detector.getScaleFactor() - 1) * 40;

		if((int) zoomLevel >= 0 && (int) zoomLevel <= activity.cameraPreview.getMaxZoom()) {
			if(activity.cameraPreview.isSmoothZoomSupported()) {
				activity.cameraPreview.smoothZoomTo((int) zoomLevel);
			} else {
				activity.cameraPreview.setZoom((int) zoomLevel);
			}
		}
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		zoomLevel = activity.cameraPreview.getZoom();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
	}
	
};
