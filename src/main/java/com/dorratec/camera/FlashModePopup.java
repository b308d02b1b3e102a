/*
 * Shows a focusable popup of four flash-mode choices, colors the current mode blue and gives each
 * choice its own click listener bound to this popup. While the popup is open it keeps one listener
 * on the accelerometer and magnetic-field sensors, and rotateIcons turns all four icons together
 * with a short animation. The sensor listener is registered in the constructor and unregistered
 * only when the popup is dismissed, so sensor updates keep arriving until each instance is
 * dismissed.
 */
package com.dorratec.camera;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

public class FlashModePopup extends PopupWindow {

	private IconTextView flashAutoView;
	private IconTextView flashOffView;
	private IconTextView flashOnView;
	private IconTextView flashTorchView;
    int rotation = 0;
	Handler handler;
	SensorManager sensorManager;
	OrientationListener sensorListener;
	
	public FlashModePopup(final Activity activity, Handler handler, int mode) {
		super(activity);
		
		this.handler = handler;

		View view = View.inflate(activity, R.layout.window_flash, null);

		setContentView(view);
		
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
		
		// The listener reads sensorManager and sensorListener only when the popup is dismissed,
		// which is after the constructor below has assigned them.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				sensorManager.unregisterListener(sensorListener);
			}

		});
		
    	sensorManager = (SensorManager) activity.getSystemService(activity.SENSOR_SERVICE);
    	sensorListener = new OrientationListener(this);
    	
    	final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	final Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    	
    	sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    	sensorManager.registerListener(sensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
		

		flashAutoView = (IconTextView) view.findViewById(R.id.flash_auto);
		flashOffView = (IconTextView) view.findViewById(R.id.flash_off);
		flashOnView = (IconTextView) view.findViewById(R.id.flash_on);
		flashTorchView = (IconTextView) view.findViewById(R.id.flash_torch);
		
		// Mode 0 to 3 picks auto, off, on or torch; any other value leaves every choice uncolored.
		switch(mode) {
		case 0:
			flashAutoView.setTextColor(view.getResources().getColor(R.color.blue));
			break;
		case 1:
			flashOffView.setTextColor(view.getResources().getColor(R.color.blue));
			break;
		case 2:
			flashOnView.setTextColor(view.getResources().getColor(R.color.blue));
			break;
		case 3:
			flashTorchView.setTextColor(view.getResources().getColor(R.color.blue));
			break;
		}
		
		flashAutoView.setOnClickListener(new FlashModeClickListener(this));
		flashOffView.setOnClickListener(new FlashModeClickListener(this));
		flashOnView.setOnClickListener(new FlashModeClickListener(this));
		flashTorchView.setOnClickListener(new FlashModeClickListener(this));
	}

	final void rotateIcons(float from, int to) {
		// Both angles are negated so the icons turn the opposite way to the given rotation; for
		// example from 90 to 180 becomes a turn from -90 to -180.
		from = from == 0 ? 0 : -1 * from;
		to = to == 0 ? 0 : -1 * to;
		
		// Turn -270 into 90 so the icons rotate the short way between the two angles
		if(from == -270 && to == 0) {
			from = 90;
			to = 0;
		} else if(from == 0 && to == -270) {
			from = 0;
			to = 90;
		}

		// The animation pivots at each view's centre. One Animation object is shared by all four
		// views, and fill-after holds them at the final angle once the 300 ms run ends.
		Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);

		flashAutoView.startAnimation(animation);
		flashOffView.startAnimation(animation);
		flashOnView.startAnimation(animation);
		flashTorchView.startAnimation(animation);
	}
}
