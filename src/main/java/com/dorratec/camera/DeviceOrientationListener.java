/*
 * Turns the raw angle from OrientationEventListener into one of four quarter turns, kept in
 * orientation for getOrientation to read.
 */
package com.dorratec.camera;

import android.content.Context;
import android.view.OrientationEventListener;

class DeviceOrientationListener extends OrientationEventListener {
	
	int orientation;
	final MainActivity activity;
	
	public DeviceOrientationListener(MainActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}
	
	
	@Override
	public void onOrientationChanged(int i) {
		// Angles in the gaps between bands, such as 45, keep the previous value. For example, 90
		// falls in 60..119 and gives 180, and -1, the unknown-orientation value, resets to 0.
		if(i >= 60 && i < 120) {
			orientation = 180;
		} else if(i >= 150 && i < 210) {
			orientation = 270;
		} else if(i >= 240 && i < 300) {
			orientation = 0;
		} else if((i >= 330 && i <= 359) || (i >= 0 && i < 30)) {
			orientation = 90;
		}else if(i == -1){
			orientation = 0;
		} 
	}
	
	public int getOrientation() {
		return orientation;
	}
};
