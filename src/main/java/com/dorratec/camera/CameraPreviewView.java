/*
 * Hosts an android.hardware.Camera on a TextureView and drives photo, snapshot, focus, face
 * detection and video recording through it. setCameraActive(true) reads the per-camera settings
 * from SettingPrefs, opens the camera at cameraIndex and builds one Parameters object covering
 * sizes, focus and metering areas, ISO, white balance, exposure and GPS. It then starts preview
 * and writes the chosen size indices back. The ready flag ties takePicture to PictureSaveCallback,
 * which restores it once preview restarts. Recording adds one file per segment to videoFiles, and
 * stopRecording either registers a single file with MediaStore or hands several to VideoMergeTask.
 */
package com.dorratec.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreviewView extends TextureView {
    /**
     * Null while closed; setCameraActive opens and releases it, and PictureSaveCallback uses it
     * directly to restart preview.
     */
    Camera camera = null;
    /**
     * Passed to Camera.open; 0 selects the back_ preference keys and any other value the front_
     * keys, and a nonzero index also mirrors focus and face rects horizontally.
     */
    int cameraIndex = 0;
    /**
     * Output paths of the segments recorded since the last stopRecording; the last element is the
     * file the recorder is currently writing.
     */
    private ArrayList<String> videoFiles = new ArrayList<>();
    /**
     * Created once and reset for each new segment; null when idle or after a failed start, which
     * lets stopRecorder do nothing.
     */
    private MediaRecorder recorder;
    private boolean isoSupported = false;
    /**
     * Position in isoValues that is applied on open, restored from preferences.
     */
    private int isoIndex = 0;
    /**
     * Last coordinates taken from a location fix by applyGpsData; both stay 0.0 until one is
     * found.
     */
    double gpsLatitude = 0.0D;
    double gpsLongitude = 0.0D;
    TakePictureListener takePictureListener = null;
    /**
     * False from takePicture until PictureSaveCallback restarts preview; takePicture, saveSnapshot
     * and the focus methods do nothing while it is false.
     */
    boolean ready = true;
    FocusCallback focusListener = null;
    CaptureMode mode;
    private boolean faceDetecting;
    /**
     * Set by startAutoFocus and cleared by focusAt; while it is set, focusAtCenter does nothing.
     */
    private boolean autoFocusActive;
    /**
     * -1 means pick the largest picture size on the next open; otherwise it is an index into
     * getSupportedPictureSizes.
     */
    private int photoSizeIndex;
    /**
     * -1 means pick the largest on the next open; otherwise it is an index into the supported
     * video sizes, or into the preview sizes when the camera lists no video sizes.
     */
    private int videoSizeIndex;
    /**
     * Rotation in degrees set by takePicture and startRecordingOriented; startRecording reuses it
     * for the orientation hint.
     */
    int orientation;
    boolean gpsEnabled;
    private boolean stabilizationEnabled;
    private boolean muted;
    /**
     * File name of the newest segment, used as title and display name when a single segment is
     * registered.
     */
    private String videoFileName;
    private String[] isoValues;
    /**
     * Parameter key that parseIsoSettings found for the ISO setting; isoValues holds its allowed
     * values.
     */
    private String isoKey;
    private int exposureCompensation;
    /**
     * Index 0 to 4 into the white balance presets of applyWhiteBalance.
     */
    private int whiteBalanceMode;
    MeteringListener faceListener;
    Context context;
    /**
     * Real display size in pixels, including system decoration areas; applyAspectPreview sizes the
     * view from it.
     */
    private int screenWidth;
    private int screenHeight;
    private AutoFocusAdapter autoFocusCallback;

    public CameraPreviewView(Context context) {
        super(context);
        this.context = context;
        this.mode = CaptureMode.PHOTO;
        this.faceDetecting = false;
        this.autoFocusActive = false;
        this.photoSizeIndex = -1;
        this.videoSizeIndex = -1;
        this.orientation = 0;
        this.gpsEnabled = false;
        this.stabilizationEnabled = false;
        this.muted = false;
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
        // Surface texture events go to PreviewSurfaceListener; setCameraActive(true) opens nothing
        // until the texture is available.
        this.setSurfaceTextureListener(new PreviewSurfaceListener(this));
        this.autoFocusCallback = new AutoFocusAdapter(this);

    }

    /**
     * Needs an open camera and does nothing while a previous capture is still pending. The
     * rotation is stored and written to the parameters so the JPEG carries it. The flash mode
     * applies to this shot only, because PictureSaveCallback sets it back to off.
     */
    public void takePicture(int rotation, String flashMode) {
        if (this.ready) {
            Parameters parameters = this.camera.getParameters();
            this.orientation = rotation;
            parameters.setRotation(this.orientation);
            parameters.setFlashMode(flashMode);
            this.camera.setParameters(parameters);
            if (!this.muted) {
                this.camera.takePicture(this.shutterCallback, null, this.pictureCallback);
            } else {
                this.camera.takePicture(null, null, this.pictureCallback);
            }

            // Cleared after the capture starts; only PictureSaveCallback sets it true again, and
            // only after preview restarts.
            this.ready = false;
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Saves the current preview frame from the texture rather than a full-resolution capture; a
     * null bitmap, as when the surface has no content yet, is skipped.
     */
    public void saveSnapshot() {
        if (this.ready) {
            Bitmap bitmap = this.getBitmap();
            if (bitmap != null) {
                new BitmapSaveTask(this).execute(new Bitmap[]{bitmap});
            }
        }

    }

    public void setTakePictureListener(TakePictureListener listener) {
        this.takePictureListener = listener;
    }

    public int getCameraIndex() {
        return this.cameraIndex;
    }

    /**
     * Releases the current camera, moves to the next index with wrap-around and reopens, which
     * also reloads that camera's settings; with two cameras the index goes 0, 1, 0.
     */
    public void switchCamera() {
        this.setCameraActive(false);
        this.cameraIndex = (this.cameraIndex + 1) % Camera.getNumberOfCameras();
        this.setCameraActive(true);
    }

    public void setFlashMode(String flashMode) {
        Parameters parameters = this.camera.getParameters();
        parameters.setFlashMode(flashMode);
        this.camera.setParameters(parameters);
    }

    public String getFlashMode() {
        return this.camera.getParameters().getFlashMode();
    }

    /**
     * Zooms gradually; callers can check isSmoothZoomSupported first, while setZoom applies a
     * level at once.
     */
    public void smoothZoomTo(int zoom) {
        this.camera.startSmoothZoom(zoom);
    }

    public void setZoom(int zoom) {
        Parameters parameters = this.camera.getParameters();
        parameters.setZoom(zoom);
        this.camera.setParameters(parameters);
    }

    public boolean isSmoothZoomSupported() {
        return this.camera.getParameters().isSmoothZoomSupported();
    }

    public int getZoom() {
        return this.camera.getParameters().getZoom();
    }

    public int getMaxZoom() {
        return this.camera.getParameters().getMaxZoom();
    }

    public String getSceneMode() {
        return this.camera.getParameters().getSceneMode();
    }

    public void setSceneMode(String sceneMode) {
        Parameters parameters = this.camera.getParameters();
        List<String> sceneModes = parameters.getSupportedSceneModes();
        // An unsupported scene mode is ignored, as is any on a camera that lists none.
        if (sceneModes != null && sceneModes.contains(sceneMode)) {
            parameters.setSceneMode(sceneMode);
            this.camera.setParameters(parameters);
        }

    }

    /**
     * Null until parseIsoSettings has found a values entry on some open.
     */
    public String[] getISOValues() {
        return this.isoValues;
    }

    public boolean isIsoSupported() {
        return this.isoSupported;
    }

    public List<Camera.Size> getSupportedPictureSizes() {
        return this.camera.getParameters().getSupportedPictureSizes();
    }

    public List<Camera.Size> getSupportedVideoSizes() {
        Parameters parameters = this.camera.getParameters();
        // Falls back to preview sizes when the camera lists no separate video sizes, which matches
        // the list videoSizeIndex indexes.
        return parameters.getSupportedVideoSizes() != null ? parameters.getSupportedVideoSizes() : parameters.getSupportedPreviewSizes();
    }

    /**
     * Takes a touch point in view pixels and uses one 300-unit square around it for both focus and
     * metering. It is skipped when the camera is closed, during a capture, or on camera index 1.
     * Pending autofocus is cancelled so the new areas take effect, and the result reaches
     * focusListener through AutoFocusAdapter.
     */
    public void focusAt(float x, float y) {
        if (this.camera != null && this.ready && this.cameraIndex != 1) {
            Parameters parameters = this.camera.getParameters();
            Rect focusRect = this.buildFocusRect(x, y, 300);
            Parameters updated = this.applyFocusArea(parameters, focusRect);
            updated = this.applyMeteringArea(updated, focusRect);
            this.camera.setParameters(updated);
            this.camera.cancelAutoFocus();
            this.camera.autoFocus(this.autoFocusCallback);
            // Clearing this lets focusAtCenter run again after a tap focus.
            this.autoFocusActive = false;
        }
    }

    /**
     * Focuses on the view centre but meters the whole frame. Skipped when closed, during a
     * capture, while autoFocusActive or face detection is on, or on camera index 1.
     */
    public void focusAtCenter() {
        if (this.camera != null && this.ready && !this.autoFocusActive && !this.isFaceDetecting() && this.cameraIndex != 1) {
            Parameters parameters = this.camera.getParameters();
            Rect focusRect = this.buildFocusRect(this.getWidth() / 2, this.getHeight() / 2, 300);
            parameters = this.applyFocusArea(parameters, focusRect);
            Rect meteringRect = new Rect(-1000, -1000, 1000, 1000);
            parameters = this.applyMeteringArea(parameters, meteringRect);
            this.camera.setParameters(parameters);
            this.camera.cancelAutoFocus();
            this.camera.autoFocus(this.autoFocusCallback);
            if (this.focusListener != null) {
                // The indicator is a 200-pixel square around the view centre; a 1080x1920 view
                // gives (440, 860, 640, 1060).
                Rect indicatorRect = new Rect(this.getWidth() / 2 - 100, this.getHeight() / 2 - 100, this.getWidth() / 2 + 100, this.getHeight() / 2 + 100);
                this.focusListener.onFocusArea(indicatorRect);
            }
        }

    }

    /**
     * Re-runs autofocus with the areas already set and marks autoFocusActive, which blocks
     * focusAtCenter until focusAt clears it.
     */
    public void startAutoFocus() {
        if (this.camera != null && this.ready && !this.faceDetecting && this.cameraIndex != 1) {
            this.camera.cancelAutoFocus();
            this.camera.autoFocus(this.autoFocusCallback);
            this.autoFocusActive = true;
        }

    }

    /**
     * Stores the mode even when closed; with an open camera, preview is stopped so the preview
     * size and view width can follow the new mode's capture size.
     */
    public void setCaptureMode(CaptureMode captureMode) {
        this.mode = captureMode;
        if (this.camera != null) {
            this.camera.stopPreview();
            Parameters parameters = this.camera.getParameters();
            parameters = this.applyAspectPreview(parameters);
            this.camera.setParameters(parameters);
            this.camera.startPreview();
            // Cleared so that a later setFaceDetection(true) passes its change check.
            this.faceDetecting = false;
        }

    }

    public boolean isFaceDetecting() {
        return this.faceDetecting;
    }

    /**
     * Acts only on a change of state. The flag is updated even on a camera that detects no faces,
     * and on such a camera nothing else happens.
     */
    public void setFaceDetection(boolean enabled) {
        if (enabled != this.faceDetecting) {
            this.faceDetecting = enabled;
            Parameters parameters = this.camera.getParameters();
            if (parameters.getMaxNumDetectedFaces() != 0) {
                this.camera.cancelAutoFocus();
                if (enabled) {
                    // Face detection runs with continuous-video focus where supported; disabling
                    // it returns to auto focus.
                    if (parameters.getFocusMode() != null && parameters.getSupportedFocusModes().contains("continuous-video")) {
                        parameters.setFocusMode("continuous-video");
                        this.camera.setParameters(parameters);
                    }

                    // Results go through FaceDetectionAdapter, which passes the largest face to
                    // faceListener.
                    this.camera.setFaceDetectionListener(new FaceDetectionAdapter(this));
                    this.camera.startFaceDetection();
                } else {
                    if (parameters.getFocusMode() != null && parameters.getSupportedFocusModes().contains("auto")) {
                        parameters.setFocusMode("auto");
                        this.camera.setParameters(parameters);
                    }

                    this.camera.setFaceDetectionListener(null);
                    this.camera.stopFaceDetection();
                }
            }
        }

    }

    /**
     * Tags pictures with the most recent fix, preferring the GPS provider over the network one;
     * with no fix at all the parameters come back unchanged.
     */
    private Parameters applyGpsData(Parameters parameters) {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation("gps");
        if (location == null) {
            location = locationManager.getLastKnownLocation("network");
        }

        if (location != null) {
            parameters.removeGpsData();
            // Time is in seconds; it is replaced by the fix's own time when that is nonzero.
            parameters.setGpsTimestamp(System.currentTimeMillis() / 1000L);
            this.gpsLatitude = location.getLatitude();
            this.gpsLongitude = location.getLongitude();
            // A fix at exactly 0.0, 0.0 counts as no position, so only the timestamp is written.
            boolean hasPosition = this.gpsLatitude != 0.0D || this.gpsLongitude != 0.0D;
            if (hasPosition) {
                parameters.setGpsLatitude(this.gpsLatitude);
                parameters.setGpsLongitude(this.gpsLongitude);
                // The provider name in upper case, such as GPS or NETWORK, becomes the processing
                // method.
                parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
                if (location.hasAltitude()) {
                    parameters.setGpsAltitude(location.getAltitude());
                } else {
                    parameters.setGpsAltitude(0.0D);
                }

                if (location.getTime() != 0L) {
                    parameters.setGpsTimestamp(location.getTime() / 1000L);
                }
            }
        }

        return parameters;
    }

    /**
     * Sorts the current capture size into an aspect class, sizes the view for it and picks the
     * largest preview size of that class. Needs FrameLayout layout params and a valid
     * photoSizeIndex or videoSizeIndex for the current mode.
     */
    private Parameters applyAspectPreview(Parameters parameters) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        // A zero-sized starting candidate, so any matching preview size beats it.
        Camera.Size previewSize = parameters.getSupportedPreviewSizes().get(0);
        previewSize.width = 0;
        previewSize.height = 0;
        float ratio;
        if (this.mode == CaptureMode.VIDEO) {
            if (parameters.getSupportedVideoSizes() != null) {
                ratio = (float) parameters.getSupportedVideoSizes().get(this.videoSizeIndex).width / (float) parameters.getSupportedVideoSizes().get(this.videoSizeIndex).height;
            } else {
                ratio = (float) parameters.getSupportedPreviewSizes().get(this.videoSizeIndex).width / (float) parameters.getSupportedPreviewSizes().get(this.videoSizeIndex).height;
            }
        } else {
            ratio = (float) parameters.getSupportedPictureSizes().get(this.photoSizeIndex).width / (float) parameters.getSupportedPictureSizes().get(this.photoSizeIndex).height;
        }

        AspectRatio targetRatio;
        // Ratios below 1.2 count as 1:1, from 1.2 up to 1.6 as 4:3, and from 1.6 on as 16:9. A
        // 4000x3000 picture gives 1.333 and a view 1.333 times the screen height wide; 1920x1080
        // gives 1.778 and the full screen width.
        if (ratio >= 1.2F && ratio < 1.6F) {
            targetRatio = AspectRatio.RATIO_4_3;
            layoutParams.width = (int) (ratio * this.screenHeight);
            layoutParams.gravity = Gravity.START;
        } else if (ratio < 1.2F) {
            targetRatio = AspectRatio.RATIO_1_1;
            layoutParams.width = (int) (ratio * this.screenHeight);
            layoutParams.gravity = Gravity.CENTER;
        } else {
            targetRatio = AspectRatio.RATIO_16_9;
            layoutParams.width = this.screenWidth;
            layoutParams.gravity = Gravity.START;
        }

        // Pick the largest preview size with the same aspect class as the capture size.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float sizeRatio = (float) size.width / (float) size.height;
            AspectRatio sizeAspect;
            if (sizeRatio >= 1.2F && sizeRatio < 1.6F) {
                sizeAspect = AspectRatio.RATIO_4_3;
            } else if (sizeRatio < 1.2F) {
                sizeAspect = AspectRatio.RATIO_1_1;
            } else {
                sizeAspect = AspectRatio.RATIO_16_9;
            }

            // Sizes are compared by width plus height, so 1440x1080 (2520) beats 1280x960 (2240).
            if (sizeAspect == targetRatio && size.width + size.height > previewSize.width + previewSize.height) {
                previewSize = size;
            }
        }

        this.setLayoutParams(layoutParams);
        // A width of 0 means no preview size shared the class, and the current preview size is
        // kept.
        if (previewSize.width != 0) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        return parameters;
    }

    private Parameters applyMeteringArea(Parameters parameters, Rect area) {
        // Skipped on cameras that support no metering areas; the single area gets weight 1000, the
        // top of the allowed range.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            ArrayList<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(area, 1000));
            parameters.setMeteringAreas(areas);
        }

        return parameters;
    }

    private Parameters applyFocusArea(Parameters parameters, Rect area) {
        // Skipped on cameras that support no focus areas.
        if (parameters.getMaxNumFocusAreas() > 0) {
            ArrayList<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(area, 1000));
            parameters.setFocusAreas(areas);
        }

        return parameters;
    }

    /**
     * true opens and configures the camera once the texture is available and the camera is closed;
     * false stops preview and releases it. A call in either direction does nothing when the camera
     * is already in that state.
     */
    public void setCameraActive(boolean active) {
        int videoIndex;
        int pictureIndex;
        Camera.Size candidate;
        Camera.Size selected;
        if (active) {
            if (this.camera == null && this.isAvailable()) {
                // Loads this camera's saved sizes, ISO, exposure and white balance before anything
                // uses them.
                this.getSetting();

                try {
                    this.camera = Camera.open(this.cameraIndex);
                } catch (Exception e) {
                    // The camera stays null, so the next activation tries to open it again.
                    e.printStackTrace();
                    return;
                }

                Parameters parameters = this.camera.getParameters();
                if (parameters.getFocusMode() != null && parameters.getSupportedFocusModes().contains("auto")) {
                    parameters.setFocusMode("auto");
                }

                parameters.setPictureFormat(ImageFormat.JPEG);
                // -1 picks the largest size by width plus height: of 4000x3000 (7000) and
                // 3840x2160 (6000) the first wins, and its index is kept for saving.
                if (this.photoSizeIndex == -1) {
                    Camera.Size largest = parameters.getSupportedPictureSizes().get(0);
                    this.photoSizeIndex = 0;

                    for (pictureIndex = 0; pictureIndex < parameters.getSupportedPictureSizes().size(); ++pictureIndex) {
                        candidate = parameters.getSupportedPictureSizes().get(pictureIndex);
                        if (candidate.width + candidate.height > largest.width + largest.height) {
                            this.photoSizeIndex = pictureIndex;
                            largest = candidate;
                        }
                    }
                    parameters.setPictureSize(largest.width, largest.height);
                } else {
                    selected = parameters.getSupportedPictureSizes().get(this.photoSizeIndex);
                    parameters.setPictureSize(selected.width, selected.height);
                }

                // The video index is only chosen here, not applied; the recording methods read it
                // when a segment starts.
                if (this.videoSizeIndex == -1) {
                    if (parameters.getSupportedVideoSizes() != null) {
                        selected = parameters.getSupportedVideoSizes().get(0);
                        this.videoSizeIndex = 0;

                        for (videoIndex = 1; videoIndex < parameters.getSupportedVideoSizes().size(); ++videoIndex) {
                            candidate = parameters.getSupportedVideoSizes().get(videoIndex);
                            if (candidate.width + candidate.height > selected.width + selected.height) {
                                this.videoSizeIndex = videoIndex;
                                selected = candidate;
                            }
                        }
                    } else {
                        selected = parameters.getSupportedPreviewSizes().get(0);
                        this.videoSizeIndex = 0;

                        for (videoIndex = 1; videoIndex < parameters.getSupportedPreviewSizes().size(); ++videoIndex) {
                            candidate = parameters.getSupportedPreviewSizes().get(videoIndex);
                            if (candidate.width + candidate.height > selected.width + selected.height) {
                                this.videoSizeIndex = videoIndex;
                                selected = candidate;
                            }
                        }
                    }
                }

                // Runs after both indices are set, because it reads the size for the current mode.
                parameters = this.applyAspectPreview(parameters);
                if (this.gpsEnabled) {
                    parameters = this.applyGpsData(parameters);
                } else {
                    parameters.removeGpsData();
                }

                // Focus starts on a 300-unit centre square while metering covers the whole frame,
                // as in focusAtCenter.
                Rect focusRect = this.buildFocusRect(this.getWidth() / 2, this.getHeight() / 2, 300);
                parameters = this.applyFocusArea(parameters, focusRect);
                Rect meteringRect = new Rect(-1000, -1000, 1000, 1000);
                parameters = this.applyMeteringArea(parameters, meteringRect);
                // Parsing happens on every open, so isoValues and isoKey describe the camera just
                // opened.
                this.parseIsoSettings(parameters);
                if (this.isoSupported) {
                    parameters.set(this.isoKey, this.isoValues[this.isoIndex]);
                }

                parameters = this.applyWhiteBalance(parameters);
                parameters.setExposureCompensation(this.exposureCompensation);
                // All settings reach the camera in this single call.
                this.camera.setParameters(parameters);

                try {
                    // A texture failure is only logged; preview still starts.
                    this.camera.setPreviewTexture(this.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.camera.startPreview();
                // Writes the chosen indices so that the next open of this camera reuses them.
                this.saveSettings();
            }
        } else if (this.camera != null) {
            // Cleared so face detection counts as off after the camera is reopened.
            this.faceDetecting = false;
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }

    }

    // ISO is not part of the public API; read its key and values from the flattened parameters.
    private void parseIsoSettings(Parameters parameters) {
        String flattened = parameters.flatten();

        // flatten yields key=value pairs joined by semicolons. An entry with both iso and values,
        // such as iso-values=auto,100,200, fills isoValues. Any other entry mentioning iso sets
        // isoKey to its key, so iso=auto gives iso. Later matches overwrite earlier ones.
        for (String entry : flattened.split(";")) {
            if (entry.contains("iso") && entry.contains("values")) {
                String valueList = entry.split("=")[1];
                this.isoValues = valueList.split(",");
                this.isoSupported = true;
            } else if (entry.contains("iso")) {
                this.isoKey = entry.split("=")[0];
            }
        }

    }

    private Parameters applyWhiteBalance(Parameters parameters) {
        // Values outside 0 to 4 leave the camera's white balance unchanged.
        switch (this.whiteBalanceMode) {
            case 0:
                parameters.setWhiteBalance("auto");
                break;
            case 1:
                parameters.setWhiteBalance("incandescent");
                break;
            case 2:
                parameters.setWhiteBalance("daylight");
                break;
            case 3:
                parameters.setWhiteBalance("fluorescent");
                break;
            case 4:
                parameters.setWhiteBalance("cloudy-daylight");
        }

        return parameters;
    }

    /**
     * Starts a new segment with the given rotation, which is also stored for startRecording. Needs
     * an open camera and a valid videoSizeIndex.
     */
    public void startRecordingOriented(int rotation) {
        String directoryPath = MediaHelper.getSaveDir();
        // Segment files are named by the current time in milliseconds.
        this.videoFileName = System.currentTimeMillis() + ".mp4";
        this.videoFiles.add(directoryPath + "/" + this.videoFileName);
        this.orientation = rotation;
        if (this.recorder == null) {
            this.recorder = new MediaRecorder();
        } else {
            this.recorder.reset();
        }

        Parameters parameters = this.camera.getParameters();
        Camera.Size videoSize;
        if (parameters.getSupportedVideoSizes() != null) {
            videoSize = parameters.getSupportedVideoSizes().get(this.videoSizeIndex);
        } else {
            videoSize = parameters.getSupportedPreviewSizes().get(this.videoSizeIndex);
        }

        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(this.stabilizationEnabled);
        }

        this.camera.setParameters(parameters);
        // The camera must be unlocked before MediaRecorder can use it; stopRecorder locks it
        // again.
        this.camera.unlock();
        this.recorder.setCamera(this.camera);
        // Both sources are set before setProfile, which needs them; the explicit video size then
        // overrides the profile's size.
        this.recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        this.recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        this.recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        this.recorder.setVideoSize(videoSize.width, videoSize.height);
        if (this.cameraIndex == 0) {
            this.recorder.setOrientationHint(rotation);
        } else {
            // Other camera indices get the opposite rotation: 90 becomes 270, and 0 stays 0
            // because of the modulo.
            this.recorder.setOrientationHint((360 - rotation) % 360);
        }

        File directory = new File(directoryPath);
        if (!directory.exists()) {
            // mkdir creates only the last directory level.
            directory.mkdir();
        }

        this.recorder.setOutputFile(this.videoFiles.get(this.videoFiles.size() - 1));

        try {
            this.recorder.prepare();
            this.recorder.start();
        } catch (Exception e) {
            // On failure the recorder and its segment are dropped, so a later stop call does nothing.
            this.recorder.release();
            this.recorder = null;
            this.videoFiles.remove(this.videoFiles.size() - 1);
        }

    }

    /**
     * Stops the current segment, then registers the recording. Calling stopRecorder and later
     * startRecording again adds segments; with three paths, all three go to VideoMergeTask, while
     * a single file is inserted into MediaStore directly.
     */
    public void stopRecording() {
        this.stopRecorder();
        if (!this.videoFiles.isEmpty()) {
            ContentValues values;
            if (this.videoFiles.size() > 1) {
                String[] paths = new String[this.videoFiles.size()];

                for (int i = 0; i < this.videoFiles.size(); ++i) {
                    paths[i] = this.videoFiles.get(i);
                }
                new VideoMergeTask(this).execute(new String[][]{paths});
            } else {
                values = new ContentValues();
                // The row points at the file path, with the newest segment's name as title and
                // display name.
                values.put("_data", this.videoFiles.get(0));
                values.put("title", this.videoFileName);
                values.put("_display_name", this.videoFileName);
                this.context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (this.takePictureListener != null) {
                    // After a single-file recording, the listener receives the current preview
                    // frame.
                    this.takePictureListener.onPictureTaken(this.getBitmap());
                }
            }

            // Emptied in both branches so the next recording starts a new list.
            this.videoFiles.clear();
        }

    }

    /**
     * Does nothing when no recorder is running, which also covers a failed start. Relocking the
     * camera after release returns it to this view for preview and pictures.
     */
    public void stopRecorder() {
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;
            this.camera.lock();
        }
    }

    /**
     * Works like startRecordingOriented, but uses the stored orientation without changing it.
     */
    public void startRecording() {
        String directoryPath = MediaHelper.getSaveDir();
        this.videoFileName = System.currentTimeMillis() + ".mp4";
        this.videoFiles.add(directoryPath + "/" + this.videoFileName);
        if (this.recorder == null) {
            this.recorder = new MediaRecorder();
        } else {
            this.recorder.reset();
        }

        Parameters parameters = this.camera.getParameters();
        Camera.Size videoSize;
        if (parameters.getSupportedVideoSizes() != null) {
            videoSize = parameters.getSupportedVideoSizes().get(this.videoSizeIndex);
        } else {
            videoSize = parameters.getSupportedPreviewSizes().get(this.videoSizeIndex);
        }

        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(this.stabilizationEnabled);
        }

        this.camera.setParameters(parameters);
        this.camera.unlock();
        this.recorder.setCamera(this.camera);
        this.recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        this.recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        this.recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        this.recorder.setVideoSize(videoSize.width, videoSize.height);
        if (this.cameraIndex == 0) {
            this.recorder.setOrientationHint(this.orientation);
        } else {
            this.recorder.setOrientationHint((360 - this.orientation) % 360);
        }

        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdir();
        }

        this.recorder.setOutputFile(this.videoFiles.get(this.videoFiles.size() - 1));

        try {
            this.recorder.prepare();
            this.recorder.start();
        } catch (Exception e) {
            this.recorder.release();
            this.recorder = null;
            this.videoFiles.remove(this.videoFiles.size() - 1);
        }

    }

    /**
     * Reads the preferences for cameraIndex; -1 size indices mean choose the largest on open. GPS,
     * mute and stabilisation are shared by all cameras, and stabilisation defaults to on.
     */
    private void getSetting() {
        if (this.cameraIndex == 0) {
            this.photoSizeIndex = SettingPrefs.getInt(this.context, "back_photo_index", -1);
            this.videoSizeIndex = SettingPrefs.getInt(this.context, "back_video_index", -1);
            this.isoSupported = SettingPrefs.getBoolean(this.context, "back_iso_support", false);
            this.isoIndex = SettingPrefs.getInt(this.context, "back_iso_index", 0);
            this.exposureCompensation = SettingPrefs.getInt(this.context, "back_exposure", 0);
            this.whiteBalanceMode = SettingPrefs.getInt(this.context, "back_wb", 0);
        } else {
            this.photoSizeIndex = SettingPrefs.getInt(this.context, "front_photo_index", -1);
            this.videoSizeIndex = SettingPrefs.getInt(this.context, "front_video_index", -1);
            this.isoSupported = SettingPrefs.getBoolean(this.context, "front_iso_support", false);
            this.isoIndex = SettingPrefs.getInt(this.context, "front_iso_index", 0);
            this.exposureCompensation = SettingPrefs.getInt(this.context, "front_exposure", 0);
            this.whiteBalanceMode = SettingPrefs.getInt(this.context, "front_wb", 0);
        }

        this.gpsEnabled = SettingPrefs.getBoolean(this.context, "gps", false);
        this.muted = SettingPrefs.getBoolean(this.context, "mute", false);
        this.stabilizationEnabled = SettingPrefs.getBoolean(this.context, "stable", true);
    }

    /**
     * Stores the current size indices for this camera. The reset keys are written only while they
     * are still -1, so they keep the indices chosen on the first open; a first pick of photo index
     * 3 stays 3 on later opens.
     */
    private void saveSettings() {
        if (this.cameraIndex == 0) {
            SettingPrefs.putInt(this.context, "back_photo_index", this.photoSizeIndex);
            SettingPrefs.putInt(this.context, "back_video_index", this.videoSizeIndex);
            if (SettingPrefs.getInt(this.context, "back_photo_reset", -1) == -1) {
                SettingPrefs.putInt(this.context, "back_photo_reset", this.photoSizeIndex);
            }

            if (SettingPrefs.getInt(this.context, "back_video_reset", -1) == -1) {
                SettingPrefs.putInt(this.context, "back_video_reset", this.videoSizeIndex);
            }
        } else {
            SettingPrefs.putInt(this.context, "front_photo_index", this.photoSizeIndex);
            SettingPrefs.putInt(this.context, "front_video_index", this.videoSizeIndex);
            if (SettingPrefs.getInt(this.context, "front_photo_reset", -1) == -1) {
                SettingPrefs.putInt(this.context, "front_photo_reset", this.photoSizeIndex);
            }

            if (SettingPrefs.getInt(this.context, "front_video_reset", -1) == -1) {
                SettingPrefs.putInt(this.context, "front_video_reset", this.videoSizeIndex);
            }
        }

    }

    // Maps a rect in camera coordinates (-1000..1000) to view coordinates, mirrored for the front camera.
    Rect mapRectToView(Rect cameraRect) {
        Rect viewRect = new Rect();
        // Mirroring swaps and negates left and right in the passed rect itself.
        if (this.cameraIndex != 0) {
            int left = cameraRect.left;
            cameraRect.left = -cameraRect.right;
            cameraRect.right = -left;
        }

        // A camera left edge of -500 in a 1080-pixel-wide view maps to 270 pixels past the view's
        // left edge; vertical values are relative to the view's own top.
        viewRect.left = this.getLeft() + (cameraRect.left + 1000) * this.getWidth() / 2000;
        viewRect.top = (cameraRect.top + 1000) * this.getHeight() / 2000;
        viewRect.right = this.getLeft() + (cameraRect.right + 1000) * this.getWidth() / 2000;
        viewRect.bottom = (cameraRect.bottom + 1000) * this.getHeight() / 2000;
        return viewRect;
    }

    /**
     * Turns a view point into the top-left corner of an areaSize square in camera coordinates,
     * mirrored horizontally for nonzero camera indices. The centre of a 1000-pixel-wide view gives
     * 0, which clamps to -150, so the square spans -150 to 150.
     */
    private Rect buildFocusRect(float x, float y, int areaSize) {
        int areaX = (int) (x / this.getWidth() * 2000.0F - 1000.0F);
        int areaY = (int) (y / this.getHeight() * 2000.0F - 1000.0F);
        areaX = this.clampFocusCoord(areaX, areaSize, -1000, 1000);
        areaY = this.clampFocusCoord(areaY, areaSize, -1000, 1000);
        RectF area = new RectF(areaX, areaY, areaX + areaSize, areaY + areaSize);
        if (this.cameraIndex != 0) {
            float left = area.left;
            area.left = -area.right;
            area.right = -left;
        }

        return new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
    }

    /**
     * Returns the start of a square of the given size, centred on value where it fits. Past max it
     * moves back by the full size, so 900 with size 300 gives 600; below min it is pinned to min,
     * so -950 gives -1000.
     */
    private int clampFocusCoord(int value, int size, int min, int max) {
        if (value + size / 2 > max) {
            value = value - size;
        } else if (value - size / 2 < min) {
            value = min;
        } else {
            value -= size / 2;
        }

        return value;
    }

    /**
     * Field initialisers run before the constructor body, so both callbacks exist before any
     * capture; pictureCallback saves the image and restores ready.
     */
    Camera.ShutterCallback shutterCallback = new ShutterSoundCallback(this);
    Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);

    public void setFocusListener(FocusCallback listener) {
        this.focusListener = listener;
    }

    /**
     * Receives the largest detected face through FaceDetectionAdapter.
     */
    public void setFaceListener(MeteringListener listener) {
        this.faceListener = listener;
    }


}
