/*
 * Runs a full-screen camera screen that switches between photo and video capture, reacts to touch
 * gestures and device orientation, and takes commands from a connected gimbal. Gimbal broadcasts
 * reach gattReceiver, which sends mode reports to parseModeMessage and remote-button packets to
 * handleRemoteCommand; that method reuses onCaptureClick and updateCaptureMode, the same methods
 * the wheel picker drives. State such as modeIndex, recording, zooming and zoomDirection is shared
 * between these paths and the timer tasks and listeners built with this activity. Network calls
 * report back only through messageHandler messages, and a downloaded update is passed on only
 * after its signature check. The receiver, sensors and camera are enabled in onResume and released
 * in onPause, while the two timers run from onCreate until onDestroy.
 */
package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.aigestudio.wheelpicker.view.WheelCurvedPicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import okhttp3.Call;

/**
 * Many fields are package-private rather than private, so the listeners, timer tasks and handler
 * that are constructed with this activity in the same package can read and change them.
 */
public class MainActivity extends BaseActivity {

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    int appVersion;
    SweetAlertDialog updateDialog;

    /**
     * True between the start and stop branches of onCaptureClick in video mode;
     * handleRemoteCommand also reads it to decide whether two of its key codes zoom or switch mode
     * and camera.
     */
    boolean recording = false;
    boolean recordingPaused = false;
    /**
     * 0 selects photo mode and 1 selects video mode, matching the order of the wheel picker's
     * items; other values make updateCaptureMode and onCaptureClick do nothing.
     */
    int modeIndex = 0;
    MainHandler messageHandler = new MainHandler(this);
    /**
     * Reset to 0 whenever a recording stops.
     */
    int recSeconds = 0;
    /**
     * Starts at 0, so the first back press always shows the exit toast instead of finishing.
     */
    private long lastBackPressTime = 0L;
    private Timer recTimer;
    private RecordTimerTask recTimerTask;
    Timer zoomTimer = new Timer();
    Timer modeTimer = new Timer();
    public MyApplication application;
    CameraPreviewView cameraPreview;
    FrameLayout cameraFrame;
    private IconTextView menuButton;
    private IconTextView turnButton;
    IconTextView flashButton;
    IconTextView hdrButton;
    private IconTextView bleButton;
    IconTextView playButton;
    private IconTextView shotButton;
    FocusView focusView;
    FaceView faceView;
    WheelCurvedPicker wheelPicker;
    TextView recTimeView;
    StateTextView stateView;
    ImageView albumView;
    private int deviceMode;
    private Button takeButton;
    private SensorManager sensorManager;
    private RotationSensorListener sensorListener;
    DeviceOrientationListener orientationTracker;
    /**
     * Set by handleRemoteCommand to -1, 0 or 1 together with zooming; key code 0 clears both.
     */
    int zoomDirection;
    int motionState = 0;
    int buttonOrientation = 0;
    boolean zooming = false;
    boolean controlsHidden = false;


    /**
     * Each payload extra is stored under the same string as its action. Registered in onResume and
     * unregistered in onPause, so broadcasts sent while the screen is paused are not seen here.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dorratec.gimbal.ACTION_GATT_CONNECTED":
                    stateView.setInforText(getString(R.string.ble_state_connect));
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_DISCONNECTED":
                    stateView.setInforText(getString(R.string.ble_state_disconnect));
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_SERVICE_FOUND":
                    stateView.setInforText(getString(R.string.ble_state_found));
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_RECEIVE":
                    byte[] msg = intent.getByteArrayExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE");
                    parseModeMessage(msg);
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_RECEIVE_BT":
                    byte[] data = intent.getByteArrayExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE_BT");
                    handleRemoteCommand(data);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added, so this has to come
        // before setContentView, or Android throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Keeps the display awake for as long as this window is shown, so previews and long
        // recordings are not cut off by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        application = (MyApplication) getApplication();

        orientationTracker = new DeviceOrientationListener(this, this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new RotationSensorListener(this);

        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener(this));
        gestureDetector = new GestureDetector(this, new GestureListener(this));

        cameraPreview = new CameraPreviewView(this);
        cameraFrame = (FrameLayout) findViewById(R.id.frame_camera);
        // The preview is created in code and added to the frame instead of being declared in the
        // layout.
        cameraFrame.addView(cameraPreview);
        cameraPreview.setTakePictureListener(new TakePictureListener(this));
        cameraPreview.setFocusListener(new FocusCallbackAdapter(this));
        cameraPreview.setFaceListener(new TouchFocusListener(this));

        focusView = (FocusView) findViewById(R.id.focus_view);
        faceView = (FaceView) findViewById(R.id.face_view);
        menuButton = (IconTextView) findViewById(R.id.menu);
        turnButton = (IconTextView) findViewById(R.id.turn);
        flashButton = (IconTextView) findViewById(R.id.flash);
        hdrButton = (IconTextView) findViewById(R.id.hdr);
        bleButton = (IconTextView) findViewById(R.id.ble_connect);
        albumView = (ImageView) findViewById(R.id.album);
        wheelPicker = (WheelCurvedPicker) findViewById(R.id.wheel_picker);
        takeButton = (Button) findViewById(R.id.button_take);
        recTimeView = (TextView) findViewById(R.id.rec_time);
        playButton = (IconTextView) findViewById(R.id.play);
        shotButton = (IconTextView) findViewById(R.id.shot);
        stateView = (StateTextView) findViewById(R.id.state);

        // Each view gets its own listener instance, all bound to this activity.
        turnButton.setOnClickListener(new MainClickListener(this));
        flashButton.setOnClickListener(new MainClickListener(this));
        menuButton.setOnClickListener(new MainClickListener(this));
        hdrButton.setOnClickListener(new MainClickListener(this));
        takeButton.setOnClickListener(new MainClickListener(this));
        bleButton.setOnClickListener(new MainClickListener(this));
        albumView.setOnClickListener(new MainClickListener(this));
        playButton.setOnClickListener(new MainClickListener(this));
        shotButton.setOnClickListener(new MainClickListener(this));

        recTimeView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        shotButton.setVisibility(View.GONE);

        // The item order fixes the meaning of modeIndex: position 0 is photo, position 1 is
        // movies.
        List<String> data = new ArrayList<>();
        data.add(0, this.getString(R.string.wheel_photo));
        data.add(1, this.getString(R.string.wheel_movies));
        wheelPicker.setData(data);
        wheelPicker.setOnWheelChangeListener(new com.aigestudio.wheelpicker.core.b() {
            // Only the selection callback acts; the state and scroll callbacks below are left
            // empty.
            public void a(int position, String item) {
                modeIndex = position;
                updateCaptureMode();
            }

            public void a(int state) {
            }

            public void a(float offset, float angle) {
            }
        });

        // Both tasks start at once on their timers' own background threads, the first every 100 ms
        // and the second every 1000 ms, and keep running until onDestroy cancels the timers.
        zoomTimer.schedule(new ZoomTimerTask(this), 0, 100);
        modeTimer.schedule(new FocusTimerTask2(this), 0, 1000);

        // Fires the update check, the thumbnail load and the saved-device connection without
        // waiting for any of them to finish.
        checkAppUpdate();
        new ThumbnailLoadTask(this).execute();
        connectSavedAddress();
    }

    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_RECEIVE");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_RECEIVE_BT");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_SERVICE_FOUND");
        // LocalBroadcastManager only delivers broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, intentFilter);

        cameraPreview.setCameraActive(true);
        orientationTracker.enable();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // One listener receives both sensors at the UI rate; the single unregisterListener call in
        // onPause removes it from both.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);

        // Read again on every resume, so a change to the "light" setting applies when the screen
        // comes back; the default is true.
        if (SettingPrefs.getBoolean(this, "light", true)) {
            setBrightness(true);
        } else {
            setBrightness(false);
        }

    }

    protected void onPause() {
        super.onPause();
        cameraPreview.setCameraActive(false);
        orientationTracker.disable();
        sensorManager.unregisterListener(sensorListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
    }

    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be scheduled again, so these timers are only stopped here, when
        // the activity is finishing.
        zoomTimer.cancel();
        modeTimer.cancel();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 1000 ms of the first disconnects and finishes; otherwise
            // the press only shows the toast and restarts the window, e.g. presses 1500 ms apart
            // both just toast.
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                Toast.makeText(this, this.getString(R.string.exit_info), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                application.disconnect();
                finish();
            }
            // Consuming the back key stops the default finish from running on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event is passed to both detectors, so a pinch and a tap or fling can be recognized
        // from the same stream; the return value comes only from the base class.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * @param enable    true enable the brightness  false normal brightness
     *                  Sets the brightness of the screen.
     *                  修改当前屏幕亮度
     */
    private void setBrightness(boolean enable) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (enable) {
            lp.screenBrightness = 0.8f;
        } else {
            // This hands brightness back to the system, while 0.8f fixes it at 80%.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(lp);
    }

    final void updateCaptureMode() {
        // The face overlay is hidden on every mode change, whichever mode is chosen.
        faceView.setVisibility(View.GONE);
        if (this.modeIndex == 0) {
            takeButton.setBackground(getResources().getDrawable(R.drawable.circular_photo_selector));
            hdrButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            cameraPreview.setCaptureMode(CaptureMode.PHOTO);
        } else if (this.modeIndex == 1) {
            takeButton.setBackground(getResources().getDrawable(R.drawable.circular_movies_selector));
            // Clearing the animation first drops any rotation kept by fillAfter before the HDR
            // button is hidden.
            hdrButton.clearAnimation();
            hdrButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            cameraPreview.setCaptureMode(CaptureMode.VIDEO);
        }
    }

    final void onCaptureClick() {
        if (this.modeIndex == 0) {
            String flashMode;
            // The flash mode is read back from the icon text shown on the flash button; any text
            // other than the auto, off and on icons selects torch.
            if (flashButton.getText().equals(getString(R.string.icon_flash_auto))) {
                flashMode = Parameters.FLASH_MODE_AUTO;
            } else if (flashButton.getText().equals(getString(R.string.icon_flash_off))) {
                flashMode = Parameters.FLASH_MODE_OFF;
            } else if (flashButton.getText().equals(getString(R.string.icon_flash_on))) {
                flashMode = Parameters.FLASH_MODE_ON;
            } else {
                flashMode = Parameters.FLASH_MODE_TORCH;
            }

            cameraPreview.takePicture(orientationTracker.getOrientation(), flashMode);

        } else if (this.modeIndex == 1) {
            // Every video-mode press clears the paused flag, whether it starts or stops a
            // recording.
            recordingPaused = false;
            if (!recording) {
                wheelPicker.setVisibility(View.GONE);
                recTimeView.setVisibility(View.VISIBLE);
                findViewById(R.id.l_menu).setVisibility(View.GONE);
                shotButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setText(getString(R.string.icon_pause));
                bleButton.clearAnimation();
                bleButton.setVisibility(View.GONE);
                albumView.clearAnimation();
                albumView.setVisibility(View.GONE);
                // The timer view starts at 00:00; RecordTimerTask first runs one second later and
                // then every second.
                recTimeView.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
                Animation scaleRecAnim = AnimationUtils.loadAnimation(this, R.anim.scale_rec);
                takeButton.startAnimation(scaleRecAnim);
                // A new Timer is made for each recording because the previous one was cancelled
                // when that recording stopped.
                recTimer = new Timer();
                recTimerTask = new RecordTimerTask(this);
                recTimer.schedule(recTimerTask, 1000, 1000);
                // The current device orientation is passed so the recording is started to match
                // how the phone is held; recording is set to true only after this call.
                cameraPreview.startRecordingOriented(orientationTracker.getOrientation());
                recording = true;
            } else {
                wheelPicker.setVisibility(View.VISIBLE);
                recTimeView.setVisibility(View.GONE);
                findViewById(R.id.l_menu).setVisibility(View.VISIBLE);
                shotButton.clearAnimation();
                shotButton.setVisibility(View.GONE);
                playButton.clearAnimation();
                playButton.setVisibility(View.GONE);
                bleButton.setVisibility(View.VISIBLE);
                albumView.setVisibility(View.VISIBLE);
                takeButton.clearAnimation();
                // The null check covers a stop with no timer made yet; recSeconds is zeroed here
                // so the next recording counts from 0.
                if (recTimer != null) {
                    recSeconds = 0;
                    recTimer.cancel();
                    recTimerTask.cancel();
                }
                cameraPreview.stopRecording();
                recording = false;
            }
        }

    }

    final void rotateButtons(float oldAngle, int newOrientation) {
        // Angles are negated so the icons turn opposite to the device and stay upright, e.g. an
        // old angle of 90 and a new orientation of 180 animate from -90 to -180.
        float fromDegrees = oldAngle != 0.0f ? -oldAngle : 0.0f;
        int toDegrees = newOrientation != 0 ? -newOrientation : 0;
        // Avoid spinning the long way round between 270 and 0 degrees
        if (fromDegrees == -270.0f && toDegrees == 0) {
            fromDegrees = 90.0f;
            toDegrees = 0;
        } else if (fromDegrees == 0.0f && toDegrees == -270) {
            fromDegrees = 0.0f;
            toDegrees = 90;
        }
        // 0.5f of each view's own size pivots it about its centre. fillAfter keeps the final angle
        // once the 300 ms run ends.
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        // Only views currently shown are rotated; one animation object is shared by all of them.
        if (this.menuButton.isShown()) {
            this.menuButton.startAnimation(animation);
        }
        if (this.turnButton.isShown()) {
            this.turnButton.startAnimation(animation);
        }
        if (this.flashButton.isShown()) {
            this.flashButton.startAnimation(animation);
        }
        if (this.hdrButton.isShown()) {
            this.hdrButton.startAnimation(animation);
        }
        if (this.albumView.isShown()) {
            this.albumView.startAnimation(animation);
        }
        if (this.bleButton.isShown()) {
            this.bleButton.startAnimation(animation);
        }
        if (this.playButton.isShown()) {
            this.playButton.startAnimation(animation);
        }
        if (this.shotButton.isShown()) {
            this.shotButton.startAnimation(animation);
        }
    }

    // Register 295 reports the gimbal's current working mode
    private void parseModeMessage(byte[] buffer) {
        // Needs at least five bytes: bytes 3 and 4 form the value and bytes 1 and 2 the register,
        // both big-endian. For example, bytes 1 to 4 of 0x01 0x27 0x00 0x02 give register 295 and
        // value 2, which shows the full mode text.
        short modeValue = (short) ((((buffer[3] & 255) << 8) | (buffer[4] & 255)));
        short register = (short) (((buffer[1] & 255) << 8) | (buffer[2] & 255));
        if (register == 295) {
            // Text is shown only when the mode changes; deviceMode starts at 0, so a first report
            // of 0 shows nothing.
            if (this.deviceMode != modeValue) {
                if (modeValue == 0) {
                    stateView.setInforText(getString(R.string.mode_follow));
                } else if (modeValue == 1) {
                    stateView.setInforText(getString(R.string.mode_lock));
                } else if (modeValue == 2) {
                    stateView.setInforText(getString(R.string.mode_full));
                } else if (modeValue == 3) {
                    stateView.setInforText(getString(R.string.mode_rear));
                }
            }
            // Stored even when the value is outside 0 to 3, so no text is shown for such a value
            // and a repeat of it is not treated as a change.
            this.deviceMode = modeValue;
        }
    }

    // Button commands sent by the gimbal's remote controls
    private void handleRemoteCommand(byte[] buffer) {
        // Bytes 0 and 1 form a big-endian command word and byte 3 carries the key code, so the
        // packet must hold at least four bytes.
        switch (((buffer[0] & 255) << 8) | (buffer[1] & 255)) {
            case 0xC020:
                switch (buffer[3]) {
                    case 0:
                        zooming = false;
                        zoomDirection = 0;
                        return;
                    case 54:
                        // Code 54 behaves like a press of the capture button: it takes a photo or
                        // starts or stops a recording, depending on modeIndex.
                        onCaptureClick();
                        return;
                    case 55: {
                        int zoom = cameraPreview.getZoom();
                        int maxZoom = cameraPreview.getMaxZoom();
                        // The step is a tenth of the maximum zoom, but at least 1, e.g. maximum 30
                        // gives a step of 3 and maximum 5 gives 1. When the lowered value would
                        // drop below 0, nothing is changed.
                        zoom -= (maxZoom / 10 > 0 ? maxZoom / 10 : 1);
                        if (zoom >= 0) {
                            // Smooth zoom is used where the camera supports it; otherwise the zoom
                            // value is set directly.
                            if (cameraPreview.isSmoothZoomSupported()) {
                                cameraPreview.smoothZoomTo(zoom);
                                return;
                            } else {
                                cameraPreview.setZoom(zoom);
                                return;
                            }
                        }
                        return;
                    }
                    case 56: {
                        int zoom2 = cameraPreview.getZoom();
                        int maxZoom = cameraPreview.getMaxZoom();
                        // Adds the same step as the zoom-out key; the new value is applied only
                        // when it stays at or below the maximum, e.g. with maximum 30 and step 3,
                        // zoom 27 moves to 30 but zoom 29 stays put, since 32 is too high.
                        if (zoom2 < maxZoom) {
                            zoom2 += (maxZoom / 10 > 0 ? maxZoom / 10 : 1);
                        }
                        if (zoom2 <= maxZoom) {
                            if (cameraPreview.isSmoothZoomSupported()) {
                                cameraPreview.smoothZoomTo(zoom2);
                                return;
                            } else {
                                cameraPreview.setZoom(zoom2);
                                return;
                            }
                        }
                        return;
                    }
                    case 71:
                        // While recording, this key and the next only set zooming and
                        // zoomDirection (-1 here, 1 for the other key), and key code 0 clears both
                        // again. Outside recording they switch the mode or the camera instead.
                        if (recording) {
                            zooming = true;
                            zoomDirection = -1;
                            return;
                        }
                        // Outside recording this key toggles between photo and video, e.g. 1
                        // becomes (1 + 1) % 2 = 0, and moves the wheel picker to the same item so
                        // the picker and the mode agree.
                        modeIndex = (modeIndex + 1) % 2;
                        wheelPicker.setItemIndex(modeIndex);
                        updateCaptureMode();
                        return;
                    case 72:
                        if (recording) {
                            zooming = true;
                            zoomDirection = 1;
                            return;
                        }
                        cameraPreview.switchCamera();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Passing true hides the menu bar, the button bar and the focus view; passing false shows the
     * two bars again but leaves the focus view as it is.
     */
    void setMenuOpen(boolean hidden) {
        controlsHidden = hidden;
        if (hidden) {
            findViewById(R.id.l_menu).setVisibility(View.GONE);
            findViewById(R.id.l_bt).setVisibility(View.GONE);
            focusView.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.l_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.l_bt).setVisibility(View.VISIBLE);
    }

    private void checkAppUpdate() {
        // The no-cache header asks for a fresh copy of the update list rather than a cached one.
        OkHttpUtils.get()
                .url("http://www.gimbal-vendor.example/App/AppUpdate.json")
                .addHeader("Cache-Control", "no-cache")
                .build()
                .execute(new StringCallback() {
                    public void onResponse(String response, int id) {
                        parseVersionResponse(response, id);
                    }

                    // A failed request is ignored, so no version message is ever sent to the
                    // handler.
                    public void onError(Call call, Exception e, int id) {
                    }

                    public void parseVersionResponse(String response, int id) {
                        // The body is parsed as a JSON array of UpdateJson entries.
                        List<UpdateJson> jsonList = new Gson().fromJson(response, new TypeToken<List<UpdateJson>>() {
                        }.getType());
                        Message message = Message.obtain();
                        message.what = MessageType.INTERNET_VERSION.ordinal();
                        // Only the first entry whose device equals "Camera-Gimbal" is used; with
                        // no such entry the obtained message is never sent.
                        for (UpdateJson json : jsonList) {
                            if (json.getDevice().equals("Camera-Gimbal")) {
                                message.obj = json.getVersion();
                                messageHandler.sendMessage(message);
                                break;
                            }
                        }
                    }
                });
    }

    final void loadChangelog() {
        String url;
        // A language code ending in "zh" picks the Chinese changelog; every other language gets
        // the English one.
        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            url = "http://www.gimbal-vendor.example/App/Camera-Gimbal/changelog-zh.txt";
        } else {
            url = "http://www.gimbal-vendor.example/App/Camera-Gimbal/changelog-en.txt";
        }
        OkHttpUtils.get()
                .url(url)
                .addHeader("Cache-Control", "no-cache")
                .build()
                .execute(new StringCallback() {
                    public void onResponse(String response, int id) {
                        parseChangelogResponse(response, id);
                    }

                    public void onError(Call call, Exception e, int id) {
                    }

                    public void parseChangelogResponse(String response, int id) {
                        Message message = Message.obtain();
                        message.what = MessageType.INTERNET_LOG.ordinal();
                        // The whole response text is passed to the handler unparsed.
                        message.obj = response;
                        messageHandler.sendMessage(message);
                    }
                });
    }

    final void downloadUpdate() {
        updateDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        updateDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.click));
        updateDialog.setTitleText(getString(R.string.update_software));
        updateDialog.setContentText(getString(R.string.update_downloading));
        // The dialog is shown before the request starts and can be dismissed by the user.
        updateDialog.setCancelable(true);
        updateDialog.show();
        // The file name is built from appVersion through formatVersion, e.g. appVersion 123 asks
        // for Camera-Gimbal_V1.23.apk. The identity header requests the body without compression,
        // and the tag labels the request with the name "apk".
        OkHttpUtils.get()
                .url("http://www.gimbal-vendor.example/App/Camera-Gimbal/Camera-Gimbal_" + formatVersion(appVersion) + ".apk")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Cache-Control", "no-cache")
                .tag("apk")
                .build()
                .execute(new FileCallBack(getExternalCacheDir().getPath(), "Camera-Gimbal.apk") {
                    public void onResponse(File response, int id) {
                        onDownloadFinished(response, id);
                    }

                    public void onError(Call call, Exception e, int id) {
                        messageHandler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                    }

                    public void onDownloadFinished(File file, int id) {
                        // The file is handed on only after the signature check passes; a file that
                        // fails the check is deleted and reported the same way as a network error.
                        if (file == null || !hasMatchingSignature(file)) {
                            if (file != null) {
                                file.delete();
                            }
                            messageHandler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                            return;
                        }
                        Message message = Message.obtain();
                        message.what = MessageType.INTERNET_DOWNLOAD_DONE.ordinal();
                        message.obj = file;
                        messageHandler.sendMessage(message);
                    }

                    public void inProgress(float progress, long total, int id) {
                        Message message = Message.obtain();
                        message.what = MessageType.INTERNET_DOWNLOADING.ordinal();
                        // The fraction from 0 to 1 is turned into a whole percentage by
                        // truncation, e.g. 0.456 gives 45.
                        message.obj = (int) (100.0f * progress);
                        messageHandler.sendMessage(message);
                    }
                });
    }

    // Checks that a downloaded package is this app, signed with the same certificates
    private boolean hasMatchingSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be read, or that has no signatures, is refused before the
        // installed package is looked up.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Both the package name and the signature arrays must match; Arrays.equals needs the
            // same count and order of signatures.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Formats a version code such as 123 as "V1.23"
    private String formatVersion(int version) {
        // Each of the two last digits becomes one place after the point, e.g. 1005 gives 10, 0 and
        // 5, so "V10.05", and 105 gives "V1.05".
        int major = version / 100;
        int minor = (version % 100) / 10;
        int patch = version % 10;
        return "V" + major + "." + minor + patch;
    }

    final int getVersionCode() {
        // Stays 0 if the lookup throws, so callers get 0 rather than an exception.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    int dp2px(float dp) {
        // Scales by the display density and adds 0.5 before truncating, which rounds positive
        // results to the nearest pixel, e.g. density 1.5 and 11 dp give 16.5 + 0.5 = 17.
        return (int) ((getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    private void connectSavedAddress() {
        String address = SettingPrefs.getString(this, "address", "");
        // The empty default means no address has been saved, and in that case no connection is
        // attempted.
        if (!address.equals("")) {
            application.connectDevice(address, 10000);
        }
    }

}
