package com.dorratec.camera;

import java.util.TimerTask;

class FocusTimerTask2 extends TimerTask{
	final MainActivity activity;
	
	FocusTimerTask2(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void run() {
		// Sends this command only while the l_bt view is shown and a device is connected.
		if(activity.findViewById(R.id.l_bt).isShown() && activity.application.isConnected()) {
			activity.application.sendCommand(0x01, 0x27, 0);
		}
	}
};
