/*
 * Combines the latest accelerometer and magnetic readings into pitch and roll and maps them to a
 * rotation of 0, 90, 180 or 270. When that differs from the popup's stored rotation, it asks the
 * popup to rotate its icons from the old value to the new one, then records the new value.
 */
package com.dorratec.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Derives the device orientation (0, 90, 180, 270) from the accelerometer
 * and magnetic field sensors and passes changes on to the popup.
 */
class OrientationListener implements SensorEventListener {

    final FlashModePopup flashPopup;
    float[] gravity;
    float[] magnetic;
    float[] rotationMatrix;
    float[] orientationAngles;
    int orientation;

    OrientationListener(FlashModePopup flashPopup) {
        this.flashPopup = flashPopup;
        gravity = new float[3];
        magnetic = new float[3];
        rotationMatrix = new float[9];
        orientationAngles = new float[3];
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A copy keeps this reading independent of the event's array.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetic = event.values.clone();
        }
        // Both readings are used; until a sensor has reported once, its array still holds zeros.
        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magnetic);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        double pitch = Math.toDegrees(orientationAngles[1]);
        double roll = Math.toDegrees(orientationAngles[2]);
        // Pitch :vertical angle  [-90,90]    Roll:horizontal angle [-180,180]
        if (pitch > -45 && pitch < 45  && roll > -90 && roll < -45) {
            orientation = 0;
        } else if (pitch > -90 && pitch < -45  && roll > -45 && roll < 45) {
            orientation = 90;
        } else if (pitch > -45 && pitch < 45  && roll > 45 && roll < 90) {
            orientation = 180;
        } else if (pitch > 45 && pitch < 90  && roll > -45 && roll < 45) {
            orientation = 270;
        } else if (pitch > -30 && pitch < 30  && roll > -30 && roll < 30) {
            orientation = 0;
        }

        // Icons rotate only on a change. rotation holds the orientation last applied.
        if (orientation != flashPopup.rotation) {
            flashPopup.rotateIcons(flashPopup.rotation, orientation);
            flashPopup.rotation = orientation;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
