/*
 * Every item click sends its own MessageType ordinal and then dismisses the menu, and the dismiss
 * listener adds WINDOW_MENU. The handler therefore gets, for example, WINDOW_SETTING followed by
 * WINDOW_MENU. Dismissing by an outside touch or Back sends WINDOW_MENU alone.
 */
package com.dorratec.camera;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The menu: settings, gimbal firmware update, BLE module update and face detection. Closing it
 * gives the controls back (WINDOW_MENU).
 */
public class MenuPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Receives both the item messages and the WINDOW_MENU message sent on dismiss.
     */
    Handler handler;

    public MenuPopup(Activity activity, final Handler handler) {
        super(activity);
        this.handler = handler;

        View view = View.inflate(activity, R.layout.window_menu, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background set before outside touches and Back can dismiss it on
        // older Android versions.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                handler.sendEmptyMessage(MessageType.WINDOW_MENU.ordinal());
            }
        });

        view.findViewById(R.id.menu_setting).setOnClickListener(this);
        view.findViewById(R.id.menu_update).setOnClickListener(this);
        view.findViewById(R.id.menu_ota).setOnClickListener(this);
        view.findViewById(R.id.menu_face).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the ordinal travels in what; the receiver maps it back with MessageType.values().
        switch (v.getId()) {
            case R.id.menu_setting:
                handler.sendEmptyMessage(MessageType.WINDOW_SETTING.ordinal());
                break;
            case R.id.menu_update:
                handler.sendEmptyMessage(MessageType.WINDOW_UPDATE.ordinal());
                break;
            case R.id.menu_ota:
                handler.sendEmptyMessage(MessageType.WINDOW_OTA.ordinal());
                break;
            case R.id.menu_face:
                handler.sendEmptyMessage(MessageType.WINDOW_FACE.ordinal());
                break;
        }
        // Runs for any id, so even an unknown view closes the menu.
        dismiss();
    }
}
