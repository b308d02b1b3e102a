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

        String[] p = params[0];
        for (String path : p) {
            // A part that fails to parse is skipped, so the merged movie holds only the parts that
            // could be read.
            try {
                list.add(MovieCreator.build(path));
            } catch (IOException ex) {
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
            ex.printStackTrace();
        }


        String path = MediaHelper.getSaveDir();
        // The name is the current time in milliseconds plus ".mp4", so two merges in the same
        // millisecond share a name.
        String name = System.currentTimeMillis() + ".mp4";
        output = path + "/" + name;
        Container out = (new DefaultMp4Builder()).build(movie);

        FileChannel fc;
        try {
            fc = new RandomAccessFile(output, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The loop runs after the write step whatever its outcome, and removes every input part
        // file.
        for (String s : params[0]) {
            File file = new File(s);
            file.delete();
        }

        // Registers the new file with the media store so gallery apps can list it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, output);
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        owner.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // Always returns null, so showMergeResult gets null and does not read it.
        return null;
    }

    protected void showMergeResult(String info) {
        if (owner.takePictureListener != null) {
            owner.takePictureListener.onPictureTaken(owner.getBitmap());
        }
    }
}
