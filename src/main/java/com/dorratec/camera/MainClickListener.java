/*
 * Dispatches taps on the main screen's buttons, by view id, to MainActivity and its camera
 * preview. Popups opened here get the activity's messageHandler, so the user's choices come back
 * through MainHandler. Some flags set here, controlsHidden and the menu-open state, are cleared
 * there.
 */
package com.dorratec.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

class MainClickListener implements View.OnClickListener {
	
	final MainActivity activity;

	MainClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_take:
				activity.onCaptureClick();
				break;
			case R.id.album:
				// lastUri is first opened with the camera app's review action. If no activity
				// handles that action, it falls back to a plain VIEW intent.
				Uri uri = MediaHelper.getInstance(activity).lastUri;
				try {	
					activity.startActivity(new Intent("com.android.camera.action.REVIEW", uri));
				} catch(ActivityNotFoundException ex) {
					activity.startActivity(new Intent("android.intent.action.VIEW", uri));
				}
				break;
				
			case R.id.shot:
				activity.cameraPreview.saveSnapshot();
				break;
				
			case R.id.ble_connect:
				DeviceConnectPopup connectPopup = new DeviceConnectPopup(activity, activity.messageHandler);
				connectPopup.showAtLocation(activity.cameraFrame, Gravity.CENTER, 0, 0);
				// controlsHidden stays true until MainHandler receives WINDOW_CONNECT. While it is
				// set, focus feedback and motion-triggered focus are suppressed.
				activity.controlsHidden = true;
				break;
			
			case R.id.play:
				// While paused, a click starts the next segment and shows the pause icon.
				// RecordTimerTask counts seconds only while recordingPaused is false.
				if(activity.recordingPaused) {
					activity.playButton.setText(activity.getString(R.string.icon_pause));
					activity.cameraPreview.startRecording();
					activity.recordingPaused = false;
				} else {
					activity.playButton.setText(activity.getString(R.string.icon_play));
					activity.cameraPreview.stopRecorder();
					activity.recordingPaused = true;
				}
				break;
				
			case R.id.menu:
				MenuPopup menuPopup = new MenuPopup(activity, activity.messageHandler);
				menuPopup.showAtLocation(activity.cameraFrame, Gravity.CENTER, 0, 0);
				// MainHandler clears the open flag on WINDOW_MENU and on each menu entry it
				// handles.
				activity.setMenuOpen(true);
				break;
				
			case R.id.turn:
				// With a single camera the tap does nothing. After a switch, the focus and face
				// overlays are hidden.
				if(Camera.getNumberOfCameras() >= 2) {
					activity.cameraPreview.switchCamera();
					activity.focusView.setVisibility(View.GONE);
					activity.faceView.setVisibility(View.GONE);
				}
				break;
				
			case R.id.hdr:
				// The argument follows the current scene mode: 0 when it is HDR and 1 otherwise.
				// This decides which option HdrPopup highlights.
				if(activity.cameraPreview.getSceneMode().equals(Camera.Parameters.SCENE_MODE_HDR)) {
					HdrPopup hdrPopup = new HdrPopup(activity, activity.messageHandler,0);
					// Offsets are converted from dp, so the popup sits 50 dp right of and 48 dp
					// above the button's lower-left corner.
					hdrPopup.showAsDropDown(activity.hdrButton, activity.dp2px(50), activity.dp2px(-48));
				} else {
					HdrPopup hdrPopup = new HdrPopup(activity, activity.messageHandler,1);
					hdrPopup.showAsDropDown(activity.hdrButton, activity.dp2px(50), activity.dp2px(-48));
				} 
				break;
				
			case R.id.flash:
				// The flash icon, as read at capture, maps to the popup argument: auto is 0, off is 1,
				// on is 2, and any other icon, such as torch, is 3.
				if(activity.flashButton.getText().equals(activity.getString(R.string.icon_flash_auto))) {
					
					FlashModePopup flashModePopup = new FlashModePopup(activity, activity.messageHandler,0);
					flashModePopup.showAsDropDown(activity.flashButton, activity.dp2px(50), activity.dp2px(-48));
				} else if(activity.flashButton.getText().equals(activity.getString(R.string.icon_flash_off))) {
					
					FlashModePopup flashModePopup = new FlashModePopup(activity, activity.messageHandler,1);
					flashModePopup.showAsDropDown(activity.flashButton, activity.dp2px(50), activity.dp2px(-48));
				} else if(activity.flashButton.getText().equals(activity.getString(R.string.icon_flash_on))) {
				
					FlashModePopup flashModePopup = new FlashModePopup(activity, activity.messageHandler,2);
					flashModePopup.showAsDropDown(activity.flashButton, activity.dp2px(50), activity.dp2px(-48));
				} else {
					
					FlashModePopup flashModePopup = new FlashModePopup(activity, activity.messageHandler,3);
					flashModePopup.showAsDropDown(activity.flashButton, activity.dp2px(50), activity.dp2px(-48));
				} 
				break;
				
		}
	}
	
};
