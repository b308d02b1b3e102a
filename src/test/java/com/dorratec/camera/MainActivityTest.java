/*
 * Launches the main screen through Host before each test and checks the state it opens in: the
 * capture button, wheel picker and album view are shown, the recording time is gone from the
 * layout, and both the preview's camera and the application's service have been created.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.setUp();
        activity = Host.launch();
    }

    @Test
    public void launcherOpensTheCameraScreen() {
        assertTrue(activity.findViewById(R.id.button_take).isShown());
        assertTrue(activity.wheelPicker.isShown());
        assertTrue(activity.albumView.isShown());
        assertEquals(View.GONE, activity.recTimeView.getVisibility());
        // The preview has its surface, so the camera is open and previewing
        assertNotNull(activity.cameraPreview.camera);
        assertNotNull(activity.application.service);
    }
}
