/*
 * Keeps HdrPopup's icons turned with the device. Each accelerometer or magnetometer event
 * recomputes pitch and roll and maps them to a quarter turn. rotateIcons is called only when that
 * turn differs from popup.rotation.
 */
package com.dorratec.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** 
 * Used to make the icons rotate consistent with the horizon
 *
 */
class SensorOrientationListener implements SensorEventListener {
		
	final HdrPopup popup;
	float []accelerometerValues = new float[3];
	float []magnetometerValues = new float[3];
	float []rotationMatrix = new float[9];
	float []orientationAngles = new float[3];
	/**
	 * Last computed quarter turn. Angles outside every band leave it unchanged.
	 */
	int direction;

	SensorOrientationListener(HdrPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values.clone();
		}
		
		// Uses the newest value of each sensor. Until the other sensor reports, its vector keeps
		// its initial zeros.
		SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
		SensorManager.getOrientation(rotationMatrix, orientationAngles);
		
		// Radian value is converted to the degrees
		double degreeXZ = Math.toDegrees(orientationAngles[1]);
		double degreeYZ = Math.toDegrees(orientationAngles[2]);
		
		// Example: pitch 60 and roll 0 fall in the fourth band and give 270. Pitch 0 and roll 0
		// miss the first four bands and reach the flat band, giving 0.
		if(degreeXZ > -45 && degreeXZ < 45 && degreeYZ > -90 && degreeYZ < -45) {
			direction = 0;
		} else if(degreeXZ > -90 && degreeXZ < -45 && degreeYZ > -45 && degreeYZ < 45) {
			direction = 90;
		} else if(degreeXZ > -45 && degreeXZ < 45 && degreeYZ > 45 && degreeYZ < 90) {
			direction = 180;
		} else if(degreeXZ > 45 && degreeXZ < 90 && degreeYZ > -45 && degreeYZ < 45) {
			direction = 270;
		} else if(degreeXZ > -30 && degreeXZ < 30 && degreeYZ > -30 && degreeYZ < 30) {
			direction = 0;
		}
		
		if(direction != popup.rotation) {
			// rotateIcons receives the old turn before rotation is replaced.
			popup.rotateIcons(popup.rotation, direction);
			popup.rotation = direction;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
};
