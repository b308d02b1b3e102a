/*
 * Confirm handler for the update dialog built on INTERNET_LOG: it closes the dialog, then starts
 * the download through MainActivity.downloadUpdate.
 */
package com.dorratec.camera;

import cn.pedant.SweetAlert.SweetAlertDialog;

class LogDialogClickListener implements SweetAlertDialog.OnSweetClickListener {
	
	final MainHandler handler;
	final MainActivity activity;

	LogDialogClickListener(MainHandler handler, MainActivity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void onClick(SweetAlertDialog sweetAlertDialog) {
		sweetAlertDialog.cancel();
		activity.downloadUpdate();
	}
};
