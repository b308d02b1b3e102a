/*
 * Turns a tap on an HdrPopup option into a WINDOW_HDR message for the popup's handler, with obj 0
 * for on and 1 for off.
 */
package com.dorratec.camera;

import android.os.Message;
import android.view.View;

/** 
 * HDR on/off clickListener
 */
class HdrOptionClickListener implements View.OnClickListener {
	
	final HdrPopup popup;

	HdrOptionClickListener(HdrPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		Message msg = Message.obtain();
		msg.what = MessageType.WINDOW_HDR.ordinal();
		
		// The popup closes on every click, even for an id outside both cases, which sends no
		// message.
		popup.dismiss();
		switch(v.getId()) {
			case R.id.hdr_on:
				msg.obj = 0;
				popup.handler.sendMessage(msg);
				break;
			case R.id.hdr_off:
				msg.obj = 1;
				popup.handler.sendMessage(msg);
				break;
		}
	}
}
