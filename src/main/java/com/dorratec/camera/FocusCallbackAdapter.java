/*
 * Forwards autofocus results and focus areas to the on-screen focus indicator, but shows nothing
 * while face detection runs or the controls are hidden.
 */
package com.dorratec.camera;

import android.graphics.Rect;

class FocusCallbackAdapter implements FocusCallback {
		
	final MainActivity activity;
	
	FocusCallbackAdapter(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusResult(boolean focused) {
		if(!activity.cameraPreview.isFaceDetecting() && !activity.controlsHidden) {
			activity.focusView.showFocusResult(focused);
		}
	}

	@Override
	public void onFocusArea(Rect region) {
		if(!activity.cameraPreview.isFaceDetecting() && !activity.controlsHidden) {
			// The indicator is centred on the midpoint of the reported area.
			activity.focusView.moveTo(region.centerX(), region.centerY());
		}
	}
}
