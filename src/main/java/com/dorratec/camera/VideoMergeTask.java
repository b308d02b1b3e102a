package com.dorratec.camera;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Merges and file work run in doInBackground; the listener callback runs on the UI thread
 * afterwards through onPostExecute.
 */
class VideoMergeTask extends AsyncTask {

    final CameraPreviewView owner;

    VideoMergeTask(CameraPreviewView owner) {
        this.owner = owner;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Expects one String[] of part paths as the first execute argument; parts are appended in
        // that array's order.
        return mergeVideos((String[][]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showMergeResult((String) result);
    }

    protected String mergeVideos(String[]... params) {

        String output;
        ArrayList<Movie> list = new ArrayList<>();
        ArrayList<Track> videoList = new ArrayList<>();
        ArrayList<Track> audioList = new ArrayList<>();

        Movie movie = new Movie();

        ArrayList<String> merged = new ArrayList<>();
        for (String path : params[0]) {
            // A part that fails to parse is skipped, so the merged movie holds only the parts that
            // could be read; the skipped part's file is kept.
            try {
                list.add(MovieCreator.build(path));
                merged.add(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Tracks are sorted by handler type; tracks with any other handler are not carried into
        // the output.
        for (Movie list_item : list) {
            for (Track track : list_item.getTracks()) {
                if (track.getHandler().equals("soun")) {
                    audioList.add(track);
                }

                if (track.getHandler().equals("vide")) {
                    videoList.add(track);
                }

            }
        }

        // Concatenate all audio tracks and all video tracks of the parts into one movie
        try {
            // Each kind is added only if some part supplied it, so video-only parts give a movie
            // with no audio track.
            if (audioList.size() > 0) {
                movie.addTrack(new AppendTrack(audioList.toArray(new Track[audioList.size()])));
            }
            if (videoList.size() > 0) {
                movie.addTrack(new AppendTrack(videoList.toArray(new Track[videoList.size()])));
            }
        } catch (IOException ex) {
            // Parts that cannot be appended are kept, and nothing is written or registered.
            ex.printStackTrace();
            return null;
        }


        String path = MediaHelper.getSaveDir();
        // The name is the current time in milliseconds plus ".mp4", so two merges in the same
        // millisecond share a name.
        String name = System.currentTimeMillis() + ".mp4";
        output = path + "/" + name;
        Container out = (new DefaultMp4Builder()).build(movie);

        try (FileChannel fc = new RandomAccessFile(output, "rw").getChannel()) {
            out.writeContainer(fc);
        } catch (IOException ex) {
            // A failed write keeps the parts and registers nothing.
            ex.printStackTrace();
            return null;
        }

        // Once the merged file is written, the part files that went into it are removed.
        for (String s : merged) {
            File file = new File(s);
            file.delete();
        }

        // Registers the new file with the media store so gallery apps can list it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, output);
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        owner.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // The merged file's path, or null when the merge failed.
        return output;
    }

    protected void showMergeResult(String info) {
        if (info != null && owner.takePictureListener != null) {
            owner.takePictureListener.onPictureTaken(owner.getBitmap());
        }
    }
}
