/*
 * On each face detection, draws the face box. When a connected device has tracking enabled, it
 * turns the face's offset into two clamped position commands.
 */
package com.dorratec.camera;

import android.graphics.Rect;

class TouchFocusListener implements MeteringListener {
		
	final MainActivity activity;
	
	TouchFocusListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFaceDetected(Rect region, int x, int y) {
		int x2 , y2;
		
        activity.faceView.showRegion(region);
        
        // Horizontal offsets under 200 and vertical offsets under 100 send nothing.
        if(activity.application.isConnected() && activity.application.isTrackingEnabled() && (Math.abs(x) >= 200 || Math.abs(y)  >= 100)){
        	
        	if(activity.cameraPreview.getCameraIndex() == 0){
            	 // Offsets scale by 2048/500 around 2048. For example, x = 250 gives 3072 here,
            	 // while other camera indexes flip both signs and give 1024. Results are then
            	 // clamped to 0..4095.
            	 x2 = 2048 + (int)(x * 2048.0/500);
            	 y2 = 2048 - (int)(y * 2048.0/500);
            }
            else{
            	 x2 = 2048 - (int)(x * 2048.0/500);
            	 y2 = 2048 + (int)(y * 2048.0/500);
            } 
        	
        	if(x2 < 0) x2 = 0;
        	if(x2 > 4095) x2 = 4095;
        	if(y2 < 0) y2 = 0;
        	if(y2 > 4095) y2 = 4095;
        	activity.application.sendCommand(0, 0x1002, x2);
            activity.application.sendCommand(0, 0x1001, y2);   
        }
	}
	
};
