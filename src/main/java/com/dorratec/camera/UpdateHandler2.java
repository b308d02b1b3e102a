/*
 * Runs on the handler's looper and turns msg.what back into a MessageType by ordinal. Download
 * results fill the version labels or the progress dialog text. Errors end a running update with
 * resetUpdate and tell the user by toast or dialog. Message types not listed are ignored.
 */
package com.dorratec.camera;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.ref.WeakReference;

/**
 * Shows on UpdateActivity what its downloads and checks report.
 */
class UpdateHandler2 extends Handler {

    /**
     * The reference is weak, so a message still queued does not keep a closed activity alive.
     */
    WeakReference<UpdateActivity> activityRef;

    UpdateHandler2(UpdateActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        UpdateActivity activity = activityRef.get();
        // A what outside the MessageType ordinals throws here.
        switch (MessageType.values()[msg.what]) {
            case INTERNET_JSON:
                activity.lastVersionText.setText(activity.formatVersion(activity.remoteVersion));
                activity.changeDateText.setText(activity.remoteDate);
                // The label turns orange only when the device version is known (non-zero) and
                // differs. Device 0x0102 against remote 0x0103 turns orange, while device 0 keeps
                // the default colour.
                if (activity.deviceVersion != 0 && activity.deviceVersion != activity.remoteVersion) {
                    activity.lastVersionText.setTextColor(activity.getResources().getColor(R.color.orange));
                }
                break;
            case INTERNET_LOG:
                SweetAlertDialog logDialog = new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE);
                logDialog.setTitleText(activity.getString(R.string.update_info));
                // msg.obj must be set; its toString() becomes the dialog text.
                logDialog.setContentText(msg.obj.toString());
                logDialog.show();
                break;
            case INTERNET_ERR:
                Toast.makeText(activity, activity.getString(R.string.update_json_error), Toast.LENGTH_SHORT).show();
                // Without an update in progress, the error is only shown as a toast.
                if (activity.updating) {
                    activity.resetUpdate();
                }
                break;
            case INTERNET_DOWNLOAD_DONE:
                activity.progressDialog.setContentText(activity.getString(R.string.update_downloading) + " 100%");
                break;
            case PTZ_CHECK_OK:
                activity.progressDialog.setContentText(activity.getString(R.string.update_ptz_ok));
                break;
            case PTZ_CHECK_ERR:
                activity.resetUpdate();
                SweetAlertDialog errorDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);
                errorDialog.setTitleText(activity.getString(R.string.update_failed));
                errorDialog.setContentText(activity.getString(R.string.update_ptz_err));
                errorDialog.show();
                break;
        }
    }
}
