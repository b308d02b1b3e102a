package com.dorratec.camera;

import java.util.TimerTask;

/**
 * Run each second by MainActivity's modeTimer: asks the gimbal for its working mode (register 295),
 * which MainActivity shows when it changes.
 */
class FocusTimerTask2 extends TimerTask{
	final MainActivity activity;
	
	FocusTimerTask2(MainActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void run() {
		// Asks only while the l_bt view is shown and a device is connected.
		if(activity.findViewById(R.id.l_bt).isShown() && activity.application.isConnected()) {
			activity.application.sendCommand(0x01, 0x27, 0);
		}
	}
};
