/*
 * Runs on the thread that created it and applies messages from popups, timers and update checks to
 * MainActivity. msg.what is a MessageType ordinal, and msg.obj carries each case's payload. The
 * update flow runs in order: a version check, a changelog dialog, download progress, then install.
 */
package com.dorratec.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

class MainHandler extends Handler {
	
	/**
	 * Held weakly, so queued messages do not keep the activity reachable.
	 */
	WeakReference<MainActivity> activityRef;
	
	public MainHandler(MainActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		MainActivity activity = activityRef.get();
		// what must be a MessageType ordinal, as senders set it; a value outside the enum's range
		// throws.
		MessageType type = MessageType.values()[msg.what];
		
		switch (type) {
			case WINDOW_FLASH:
				// obj is an Integer from the flash popup: 0 auto, 1 off, 2 on, 3 torch. Each case
				// sets the matching flash icon, and any other value changes nothing.
				switch ((int) msg.obj) {
					case 0:
						activity.flashButton.setText(activity.getString(R.string.icon_flash_auto));
						activity.cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						break;
					case 1:
						activity.flashButton.setText(activity.getString(R.string.icon_flash_off));
						activity.cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						break;
					case 2:
						activity.flashButton.setText(activity.getString(R.string.icon_flash_on));
						activity.cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						break;
					case 3:
						activity.cameraPreview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						activity.flashButton.setText(activity.getString(R.string.icon_flash_torch));
						break;
					default:
						break;
				}
				break;
				
			case WINDOW_HDR:
				// 0 comes from HdrPopup's "on" option; any other value selects the auto scene
				// mode.
				if((int) msg.obj == 0) {
					activity.cameraPreview.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
					activity.hdrButton.setText(activity.getString(R.string.icon_hdr_on));
				} else {
					activity.cameraPreview.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
					activity.hdrButton.setText(activity.getString(R.string.icon_hdr_off));				
				}
				break;
			case WINDOW_SETTING:
				activity.setMenuOpen(false);
				Intent intent = new Intent(activity, SettingActivity.class);
				
				// Supported sizes are passed as "WxH" strings, for example "1920x1080", along with
				// the camera index and ISO support. iso_values is added only when ISO is
				// supported.
				String[] photoSizes = new String[activity.cameraPreview.getSupportedPictureSizes().size()];
				String[] videoSizes = new String[activity.cameraPreview.getSupportedVideoSizes().size()];
				
				for(int i = 0; i < activity.cameraPreview.getSupportedPictureSizes().size(); i++) {
					Camera.Size camSize = activity.cameraPreview.getSupportedPictureSizes().get(i);
					photoSizes[i] = String.format(Locale.getDefault(), "%dx%d", camSize.width, camSize.height);
				}
				
				for(int i = 0; i < activity.cameraPreview.getSupportedVideoSizes().size(); i++) {
					Camera.Size camSize = activity.cameraPreview.getSupportedVideoSizes().get(i);
					videoSizes[i] = String.format(Locale.getDefault(), "%dx%d", camSize.width, camSize.height);
				}
				
				intent.putExtra("photo_sizes", photoSizes);
				intent.putExtra("video_sizes", videoSizes);
				intent.putExtra("camera_index", activity.cameraPreview.getCameraIndex());
				intent.putExtra("iso_support", activity.cameraPreview.isIsoSupported());
				if(activity.cameraPreview.isIsoSupported()) {
					intent.putExtra("iso_values", activity.cameraPreview.getISOValues());
				}
				activity.startActivity(intent);
				
				break;
			case WINDOW_OTA:
				activity.setMenuOpen(false);
				Intent otaIntent = new Intent(activity, OtaActivity.class);
				activity.startActivity(otaIntent);
				break;
			case WINDOW_CONNECT:
				// Clears the flag set when the connect popup opened, which re-enables focus
				// feedback and motion focus.
				activity.controlsHidden = false;
				break;
				
			case WINDOW_UPDATE:
				activity.setMenuOpen(false);
				Intent updateIntent = new Intent(activity, UpdateActivity.class);
				activity.startActivity(updateIntent);
				break;
			case WINDOW_FACE:
				activity.setMenuOpen(false);
				// The state is read back after the toggle, so the notice matches what was actually
				// set. Stopping also hides the face boxes.
				activity.cameraPreview.setFaceDetection(!activity.cameraPreview.isFaceDetecting());
				if(activity.cameraPreview.isFaceDetecting()) {
					activity.stateView.setInforText(activity.getString(R.string.face_detection_start));
				} else {
					activity.stateView.setInforText(activity.getString(R.string.face_detection_stop));
					activity.faceView.setVisibility(View.GONE);
				}
				break;
			case WINDOW_MENU:
				activity.setMenuOpen(false);
				break;
			case WINDOW_REC:
				// Each RecordTimerTask tick adds one second. For example, 75 shows as 01:15.
				// Minutes keep growing past 59 because there is no hour field, so 3600 shows as
				// 60:00.
				activity.recSeconds++;
				activity.recTimeView.setText(String.format(Locale.getDefault(),
					"%02d:%02d", activity.recSeconds / 60, activity.recSeconds % 60));
				break;
			
			case INTERNET_ERR:
				Toast.makeText(activity, activity.getString(R.string.update_json_error), Toast.LENGTH_SHORT).show();
				break;
			case INTERNET_VERSION:
				// obj is the server's version code. Only a code newer than the installed one is
				// stored and triggers loading the changelog.
				if(activity.getVersionCode() < (int) msg.obj) {
					activity.appVersion = (int) msg.obj;
					activity.loadChangelog();
				}
				break;
			case INTERNET_LOG:
				// obj's text becomes the dialog body. Confirm hands off to LogDialogClickListener,
				// which starts the download.
				SweetAlertDialog logDialog =  new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
				logDialog.setTitleText(activity.getString(R.string.update_software));
				logDialog.setContentText(msg.obj.toString());
				logDialog.setConfirmText(activity.getString(R.string.exit_yes));
				logDialog.setCancelText(activity.getString(R.string.exit_cancel));
				logDialog.setCancelable(true);
				logDialog.show();
				logDialog.setConfirmClickListener(new LogDialogClickListener(this, activity));
				break;
			case INTERNET_DOWNLOADING:
				// obj is the download progress, shown as a percentage, for example "42%".
				activity.updateDialog.
					setContentText(activity.getString(R.string.update_downloading) + " " + msg.obj.toString() + "%");
				break;
				
			case INTERNET_DOWNLOAD_DONE:
				activity.updateDialog.cancel();
				// obj is the downloaded File. Viewing it with the APK MIME type hands it to the
				// system package installer.
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile((File)msg.obj),
						                "application/vnd.android.package-archive");
				activity.startActivity(installIntent);
				break;
		}
	}

}
