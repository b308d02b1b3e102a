/*
 * Saves captured JPEG bytes to a new file in the save directory on a background thread and
 * registers the file in the MediaStore image table, adding the location when the owner's GPS is
 * enabled. For camera index 0 the bytes are written unchanged. Any other index is decoded,
 * mirrored as its orientation dictates and re-encoded at quality 100. After a successful save,
 * onPostExecute passes the owner's current bitmap to its listener, but only while the owner
 * reports ready.
 */
package com.dorratec.camera;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class PhotoSaveTask extends AsyncTask {

    final CameraPreviewView owner;

    PhotoSaveTask(CameraPreviewView owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return savePhoto((byte[][]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showSaveResult((String) result);
    }

    protected String savePhoto(byte[]... params) {

        String saveDir = MediaHelper.getSaveDir();
        // The file name is the current time in milliseconds.
        String name = System.currentTimeMillis() + ".jpg";
        String filepath = saveDir + "/" + name;
        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        // Index 0 keeps the camera's encoded bytes as they are, with no decode or re-encode.
        if (owner.cameraIndex == 0) {
            try (FileOutputStream out = new FileOutputStream(filepath)) {
                out.write(params[0]);
            } catch (IOException e) {
                // Nothing is registered or shown for a file that could not be written.
                e.printStackTrace();
                return null;
            }
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
            Matrix matrix = new Matrix();
            // At orientation 0 or 180 the image is flipped left to right; at any other value, such
            // as 90, it is flipped top to bottom.
            if (owner.orientation == 0 || owner.orientation == 180) {
                matrix.postScale(-1, 1);
            } else {
                matrix.postScale(1, -1);
            }

            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filepath))) {
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Recycled in finally whether or not the write succeeded, since newBitmap is not
                // used afterwards.
                newBitmap.recycle();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filepath);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        if (owner.gpsEnabled) {
            values.put(MediaStore.Images.Media.LATITUDE, owner.gpsLatitude);
            values.put(MediaStore.Images.Media.LONGITUDE, owner.gpsLongitude);
        }
        // The DATA column points the new row at the file just written.
        owner.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        return filepath;
    }

    protected void showSaveResult(String info) {
        // Unlike the bitmap task, this also requires owner.ready, and it sends the owner's current
        // bitmap rather than the saved image.
        if (info != null && owner.takePictureListener != null && owner.ready) {
            owner.takePictureListener.onPictureTaken(owner.getBitmap());
        }
    }
}
