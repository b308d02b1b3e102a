package com.dorratec.camera;

import android.widget.PopupWindow;

/** 
 * When PopupWindow is close, the sensor manger will unregister the sensor listener
 */
class HdrPopupDismissListener implements PopupWindow.OnDismissListener {

	final HdrPopup popup;
	
	HdrPopupDismissListener(HdrPopup popup) {
		this.popup = popup;
	}
	
	@Override
	public void onDismiss() {
		// Removes the listener from both sensors it was registered for in the popup constructor.
		popup.sensorManager.unregisterListener(popup.sensorListener);
	}
	
};
