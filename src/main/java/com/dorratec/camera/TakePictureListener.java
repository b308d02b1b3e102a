/*
 * A null bitmap leaves the album thumbnail unchanged; any other bitmap replaces it at once, for
 * photos and videos alike.
 */
package com.dorratec.camera;

import android.graphics.Bitmap;

/**
 * Shows what was just saved, a photo or a frame of the video, in the album view.
 */
class TakePictureListener {

    final MainActivity activity;

    TakePictureListener(MainActivity activity) {
        this.activity = activity;
    }

    void onPictureTaken(Bitmap bitmap) {
        if (bitmap != null) {
            activity.albumView.setImageBitmap(bitmap);
        }
    }
}
