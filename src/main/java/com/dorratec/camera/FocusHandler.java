package com.dorratec.camera;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/** Hides the focus view when a message arrives **/
class FocusHandler extends Handler {

    /** Weak reference to FocusView object to avoid memory leaks **/
    WeakReference<FocusView> focusViewRef;

    /** Creates a FocusHandler with the associated FocusView object **/
    public FocusHandler(FocusView focusView) {
        // A weak reference, so pending messages do not keep the view alive.
        focusViewRef = new WeakReference<FocusView>(focusView);
    }

    @Override
    public void handleMessage(Message msg) {
        // Any message hides the view. It is ignored once the view has been collected.
        FocusView focusView = focusViewRef.get();
        if (focusView != null) {
            focusView.setVisibility(View.GONE);
        }
    }
}
