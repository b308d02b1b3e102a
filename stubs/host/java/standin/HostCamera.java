// Stand-in for the phone's camera hardware (android.hardware.Camera) under Robolectric: a shadow
// that keeps ShadowCamera's parameters, open and preview, hands the JPEG callback a real two-colour
// JPEG, and delivers faces to the face detection listener. Callbacks arrive on the main looper, as
// a phone's camera delivers them.
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import javax.imageio.ImageIO;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    private static HostCamera current;
    @RealObject private Camera real;
    private Camera.FaceDetectionListener faceListener;
    private boolean faceDetecting;

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        current = Shadow.extract(camera);
        return camera;
    }

    @Implementation
    protected void release() {
        super.release();
        if (current == this) current = null;
    }

    // ShadowCamera tracks the lock through unlock and reconnect only.
    @Implementation
    protected void lock() {
        reconnect();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, real);
            if (jpeg != null) jpeg.onPictureTaken(jpeg(), real);
        });
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
        // Unlike a phone's camera, which throws IllegalArgumentException when face detection is
        // unsupported or already running, this only sets the flag, so no check is made here.
        faceDetecting = true;
    }

    @Implementation
    protected void stopFaceDetection() {
        faceDetecting = false;
    }

    /** The camera opened last and not released, or null. */
    public static HostCamera current() {
        return current;
    }

    public boolean isFaceDetecting() {
        return faceDetecting;
    }

    /** Hands faces to the open camera's listener on the main looper while its detection runs. */
    public static void detectFaces(Camera.Face... faces) {
        HostCamera camera = Objects.requireNonNull(current, "no camera is open");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (camera.faceDetecting && camera.faceListener != null) camera.faceListener.onFaceDetection(faces, camera.real);
        });
    }

    /** A 64x48 JPEG, red on the left half and blue on the right, so mirroring shows. */
    public static byte[] jpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) image.setRGB(x, y, x < 32 ? Color.RED.getRGB() : Color.BLUE.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
