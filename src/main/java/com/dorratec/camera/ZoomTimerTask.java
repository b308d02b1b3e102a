package com.dorratec.camera;

import java.util.TimerTask;

/***
 * Steps the camera zoom by the current zoom direction
 *
 */

class ZoomTimerTask extends TimerTask {
	
	final MainActivity activity;

	ZoomTimerTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if(activity.zooming) {
			// Moves one zoomDirection step per tick while zooming is set. Steps outside
			// 0..getMaxZoom() are dropped, so zoom stops at either limit.
			int level = activity.cameraPreview.getZoom() + activity.zoomDirection;
			if(level >= 0 && level <= activity.cameraPreview.getMaxZoom()) {
				if(activity.cameraPreview.isSmoothZoomSupported()) {
					activity.cameraPreview.smoothZoomTo(level);
				} else {
					activity.cameraPreview.setZoom(level);
				}
			}
		}
	}
};
