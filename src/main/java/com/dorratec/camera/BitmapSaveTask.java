/*
 * Saves a Bitmap as a full-quality JPEG in the save directory on a background thread, then
 * registers it in the MediaStore image table. Images from camera index 1 are mirrored before they
 * are written. The location is added only when the owner's GPS is enabled. The bitmap field
 * carries the image that was written from doInBackground to onPostExecute, where the owner's
 * listener receives it only if saving returned a path.
 */
package com.dorratec.camera;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BitmapSaveTask extends AsyncTask {

    final CameraPreviewView owner;
    /**
     * Set in saveBitmap to the input or to its mirrored copy, then read by showSaveResult.
     */
    Bitmap bitmap;

    BitmapSaveTask(CameraPreviewView owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return saveBitmap((Bitmap[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showSaveResult((String) result);
    }

    protected String saveBitmap(Bitmap... params) {

        String saveDir = MediaHelper.getSaveDir();
        // The file name is the current time in milliseconds, so saves made at different times get
        // distinct names.
        String name = System.currentTimeMillis() + ".jpg";
        String filepath = saveDir + "/" + name;
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        bitmap = params[0];
        // Camera index 1 is mirrored along an axis chosen by orientation: at 0 or 180 the image is
        // flipped left to right, and at any other value, such as 90, it is flipped top to bottom.
        if (owner.cameraIndex == 1) {
            Matrix matrix = new Matrix();
            if (owner.orientation == 0 || owner.orientation == 180) {
                matrix.postScale(-1, 1);
            } else {
                matrix.postScale(1, -1);
            }
            // Builds a new bitmap of the same size through the matrix, and params[0] is left as it
            // was.
            bitmap = Bitmap.createBitmap(params[0], 0, 0, params[0].getWidth(), params[0].getHeight(), matrix, false);
        }

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filepath))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            // Nothing is registered or shown for a file that could not be written.
            e.printStackTrace();
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filepath);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        if (owner.gpsEnabled) {
            values.put(MediaStore.Images.Media.LATITUDE, owner.gpsLatitude);
            values.put(MediaStore.Images.Media.LONGITUDE, owner.gpsLongitude);
        }
        // Points the new row at the file through the DATA column.
        owner.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // A non-null path is the success signal that showSaveResult checks.
        return filepath;
    }

    protected void showSaveResult(String info) {
        // The listener gets the bitmap that was written, which is the mirrored copy for camera
        // index 1.
        if (info != null && owner.takePictureListener != null) {
            owner.takePictureListener.onPictureTaken(bitmap);
        }
    }
}
