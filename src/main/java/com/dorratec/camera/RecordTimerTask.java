package com.dorratec.camera;

import java.util.TimerTask;

class RecordTimerTask extends TimerTask {
	
	final MainActivity activity;
	
	RecordTimerTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Posts a tick only while recording, when recordingPaused is false. The handler updates the
		// counter on the UI thread.
		if(!activity.recordingPaused) {
			activity.messageHandler.sendEmptyMessage(MessageType.WINDOW_REC.ordinal());
		}
	}
	
};
