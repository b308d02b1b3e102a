/*
 * Finds the newest JPEG under DCIM/Camera in the media store off the UI thread, then puts its
 * micro thumbnail into the activity's album view. The bitmap passes from doInBackground to
 * onPostExecute through the thumbnail field. The String result is always null.
 */
package com.dorratec.camera;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

class ThumbnailLoadTask extends AsyncTask<String, Void, String> {
	
	final MainActivity activity;
	private Bitmap thumbnail;
	
	ThumbnailLoadTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return loadThumbnail(params);
	}
	
	@Override
	protected void onPostExecute(String path) {
		showThumbnail(path);
	}
	
	protected String loadThumbnail(String... params) {
		String imageWhere = MediaStore.Images.ImageColumns.MIME_TYPE + "=?";
		String imageParam[] = new String[] {"image/jpeg"};

		// Rows come sorted by date added, then by id, both ascending.
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			null, imageWhere, imageParam, MediaStore.Images.Media.DATE_ADDED + ", " + MediaStore.Images.Media._ID);
		
		// Paths are matched by substring, so files in subfolders of this directory also count.
		String pathDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
		String path;
		long id = 0;
		// Every row is scanned oldest first and the last match wins, so the newest photo is shown.
		// With no match, id stays 0.
		while(cursor.moveToNext()) {
			path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			if(path.contains(pathDir)) {
				id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
		}
		cursor.close();
		// This is called with id 0 when no row matched. Only a non-null bitmap is shown.
		thumbnail = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
				id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		
		return null;
	}
	
	protected void showThumbnail(String path) {
		if(thumbnail != null) {
			activity.albumView.setImageBitmap(thumbnail);
		}
	}
	
};
