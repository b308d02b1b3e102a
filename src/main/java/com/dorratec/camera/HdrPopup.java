/*
 * Shows the HDR on/off choice as a popup under the HDR button and keeps its two icons turned with
 * the device. The constructor registers a SensorOrientationListener for the accelerometer and
 * magnetic sensors, and the dismiss listener unregisters it. That listener calls rotateIcons with
 * the old and new turn, then stores the new one in rotation. Option taps go to
 * HdrOptionClickListener, which posts the choice to handler.
 */
package com.dorratec.camera;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

/**
 * HDR windows, used to set the hdr options 
 *
 */
public class HdrPopup extends PopupWindow {
	
	Handler handler;
	SensorManager sensorManager;
	SensorOrientationListener sensorListener;
	private IconTextView hdrOnView;
	private IconTextView hdrOffView;
	/**
	 * Last quarter turn applied to the icons, in degrees: 0, 90, 180 or 270.
	 */
	int rotation = 0;      

    /**
     * hdrMode 0 highlights the "on" option and 1 highlights the "off" option. Any other value
     * highlights neither. Sensor listeners are registered here, and the dismiss listener
     * unregisters them.
     */
    public HdrPopup(Activity context, Handler handler,int hdrMode) {

        super(context);

        this.handler = handler;

        View content = View.inflate(context, R.layout.window_hdr, null);
        setContentView(content);
        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);

        // A background, together with the outside-touchable and focusable settings, lets a touch
        // outside the window dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setOnDismissListener(new HdrPopupDismissListener(this));
        
        sensorManager = (SensorManager)context.getSystemService(Activity.SENSOR_SERVICE);
		sensorListener = new SensorOrientationListener(this);
		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
		
		hdrOnView = (IconTextView)content.findViewById(R.id.hdr_on);
		hdrOffView = (IconTextView)content.findViewById(R.id.hdr_off);
	
		
		switch (hdrMode) {
			case 0:
				hdrOnView.setTextColor(content.getResources().getColor(R.color.blue));
				break;
			case 1:
				hdrOffView.setTextColor(content.getResources().getColor(R.color.blue));
				break;
			default:
				break;
		}
		
		
        hdrOnView.setOnClickListener(new HdrOptionClickListener(this));
        hdrOffView.setOnClickListener(new HdrOptionClickListener(this));
    }
    
    final void rotateIcons(float from, int to) {
		// Angles are negated, so the icons turn against the device and stay level with the
		// horizon.
		if(from != 0) from = -from;
		if(to != 0) to = -to;
		
		// The wrap between 270 and 0 is taken as a quarter turn. From 270 to 0 becomes -270 to 0,
		// then 90 to 0, instead of a three-quarter spin. From 0 to 270 likewise becomes 0 to 90.
		if(from == -270 && to == 0) {
			from = 90;
			to = 0;
		} else if(from == 0 && to == -270) {
			from = 0;
			to = 90;
		}
		
		RotateAnimation animation = new RotateAnimation(from, to, 
			Animation.RELATIVE_TO_SELF, 0.5f,	Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(300);
		// Fill-after keeps the icons at the end angle once the 300 ms animation finishes, so the
		// next call starts from there.
		animation.setFillAfter(true);
		
		hdrOnView.startAnimation(animation);
		hdrOffView.startAnimation(animation);
	}
}
