/*
 * Combines accelerometer and magnetometer readings into azimuth, pitch and roll while the l_bt
 * view is shown. From the change between readings it decides whether the device is moving and asks
 * for a centre focus when it comes to rest. From pitch and roll it picks a quarter-turn
 * orientation and calls MainActivity.rotateButtons when that changes. MainActivity's motionState
 * and buttonOrientation hold the last states between calls.
 */
package com.dorratec.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class RotationSensorListener implements SensorEventListener {
	
	/**
	 * Angles from the previous reading, in degrees, compared with the new ones to measure motion.
	 */
	float lastAzimuth;
	float lastPitch;
	float lastRoll;
	float[] accelerometerValues;
	float[] magnetometerValues;
	float[] rotationMatrix;
	float[] orientationAngles;
	int orientation;
	/**
	 * 1 while moving, 0 while still.
	 */
	int motionState;
	final MainActivity activity;
	
	RotationSensorListener(MainActivity activity) {
		this.activity = activity;
		lastAzimuth = 0;
		lastPitch = 0;
		lastRoll = 0;
		accelerometerValues = new float[3];
		magnetometerValues = new float[3];
		rotationMatrix = new float[9];
		orientationAngles = new float[3];
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// While l_bt is hidden, events are dropped, so the stored angles and sensor vectors keep
		// their old values.
		if(!activity.findViewById(R.id.l_bt).isShown()) {
			return;
		}
		
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		} else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values.clone();
		}
		
		// Each event updates only one sensor vector, and the angles are recomputed from the latest
		// of both.
		SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
		SensorManager.getOrientation(rotationMatrix, orientationAngles);
		
		float azimuthAngle = (float)Math.toDegrees(orientationAngles[0]);
		float pitchAngle = (float)Math.toDegrees(orientationAngles[1]);
		float rollAngle =  (float)Math.toDegrees(orientationAngles[2]);
		
		float deltaAzimuth = Math.abs(lastAzimuth - azimuthAngle);
		float deltaPitch = Math.abs(lastPitch - pitchAngle);
		float deltaRoll = Math.abs(lastRoll - rollAngle);
		
		// Euclidean size of the change across all three angles. For example, changes of 2, 1 and 1
		// degrees give about 2.45, still below the 2.5 threshold.
		double delta = Math.sqrt(
				deltaAzimuth * deltaAzimuth + deltaPitch * deltaPitch + deltaRoll * deltaRoll);
		
		lastAzimuth = azimuthAngle;
		lastPitch = pitchAngle;
		lastRoll = rollAngle;
		
		if(delta > 2.5) {
			motionState = 1;
		} else {
			motionState = 0;
		}
		
		// activity.motionState holds the last one. A change from moving to still triggers one
		// centre focus, unless the focus indicator is shown or the controls are hidden.
		if(motionState != activity.motionState) {
			if(motionState == 0 && !activity.focusView.isShown() && !activity.controlsHidden) {
				activity.cameraPreview.focusAtCenter();
			}
			activity.motionState = motionState;
		}
		
		// Uses the same quarter-turn ranges as SensorOrientationListener, and unmatched angles
		// keep the previous orientation. buttonOrientation holds the last orientation passed to
		// rotateButtons.
		if(lastPitch > -45 && lastPitch < 45 && lastRoll > -90 && lastRoll < -45) {
			// Example: pitch 10 and roll -60 land here.
			orientation = 0;
		} else if(lastPitch > -90 && lastPitch < -45 && lastRoll > -45 && lastRoll < 45) {
			orientation = 90;
		} else if(lastPitch > -45 && lastPitch < 45 && lastRoll > 45 && lastRoll < 90) {
			orientation = 180;
		} else if(lastPitch > 45 && lastPitch < 90 && lastRoll > -45 && lastRoll < 45) {
			orientation = 270;
		} else if(lastPitch > -30 && lastPitch < 30 && lastRoll > -30 && lastRoll < 30) {
			orientation = 0;
		}
		
		// The old orientation is passed before it is replaced, so rotateButtons receives both the
		// from and to angles.
		if(orientation != activity.buttonOrientation) {
			activity.rotateButtons(activity.buttonOrientation, orientation);
			activity.buttonOrientation = orientation;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
};
