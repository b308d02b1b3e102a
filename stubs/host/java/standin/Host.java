// Stand-in for the phone the app runs on: sets Robolectric's host up as a phone would have it
// (two cameras and their parameters, the video profile, DCIM, Bluetooth, sensors, the MediaStore),
// hands the app a real BluetoothLeService when it binds, and gives the camera preview a surface.
// Used by the start and the tests only, with HostCamera and HostMediaRecorder as shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.TextureView;
import android.view.ViewGroup;

import com.dorratec.camera.BluetoothLeService;
import com.dorratec.camera.MainActivity;
import com.dorratec.camera.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private static final String PARAMETERS = "preview-size-values=1920x1080,1280x720,640x480;preview-size=1920x1080;"
            + "picture-size-values=4000x3000,3840x2160,1600x1200;picture-size=4000x3000;"
            + "video-size-values=1920x1080,1280x720;flash-mode=off;flash-mode-values=auto,on,off,torch;"
            + "scene-mode=auto;scene-mode-values=auto,hdr;focus-mode=auto;focus-mode-values=auto,continuous-video;"
            + "zoom-supported=true;max-zoom=30;zoom=0;smooth-zoom-supported=false;iso=auto;iso-values=auto,100,200,400;"
            + "max-num-detected-faces-hw=5;max-num-focus-areas=1;max-num-metering-areas=1;"
            + "min-exposure-compensation=-3;max-exposure-compensation=3;exposure-compensation=0";

    private Host() {
    }

    /**
     * Cameras 0 (back) and 1 (front), DCIM, Bluetooth on, the motion sensors, the MediaStore and the
     * app's BluetoothLeService. Call it first, before anything idles the main looper.
     */
    public static void setUp() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // ShadowCamera keeps one Parameters object per camera id from its first open on.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.unflatten(parameters.flatten() + ";" + PARAMETERS);
            camera.setParameters(parameters);
            camera.release();
        }
        // CamcorderProfile.get(quality) reads the first back-facing camera's profiles.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Its instance outlives a test; a fresh one keeps earlier tests' receivers from hearing this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindService();
    }

    /**
     * Makes MyApplication's bindService hand over a real, created BluetoothLeService. Robolectric
     * takes its answer to a bindService call when the call is made and delivers it when the main
     * looper idles; the Application binds before a test's @Before, so this fills in the answer that
     * call took. Creating the service idles the main looper, which delivers it.
     */
    private static void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BluetoothLeService> controller = Robolectric.buildService(BluetoothLeService.class);
        Object answer = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "defaultServiceConnectionData");
        ReflectionHelpers.setField(answer, "componentNameForBindService", new ComponentName(app, BluetoothLeService.class));
        ReflectionHelpers.setField(answer, "binderForBindService",
                controller.get().onBind(new Intent(app, BluetoothLeService.class)));
        controller.create();
    }

    /** Gives the preview a surface and tells its listener, as the window system does. */
    public static void attachSurface(TextureView view) {
        // Unlike TextureView, which calls its listener once when the surface is made and skips a
        // missing listener, this calls it on every use, even when a surface is already there, and
        // a view with no listener throws NullPointerException.
        if (!view.isAvailable()) {
            view.setSurfaceTexture(new SurfaceTexture(0));
        }
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
    }

    /**
     * Starts the app as the launcher does: the activity the manifest names for MAIN/LAUNCHER, shown,
     * with its preview given a surface.
     */
    public static MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only the first MAIN/LAUNCHER activity is started, and a manifest with none throws
        // IndexOutOfBoundsException here; a phone's launcher shows each such activity as its own
        // icon.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends MainActivity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(activityClass,
                intent.setClassName(app, launcher.activityInfo.name)).setup().get();
        attachSurface((TextureView) ((ViewGroup) activity.findViewById(R.id.frame_camera)).getChildAt(0));
        settle(100);
        return activity;
    }

    /** Lets the app's timer threads and the main looper run for about that many milliseconds. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
