/*
 * Turns a click on one of the flash buttons into a WINDOW_FLASH message for the popup's handler,
 * carrying a number chosen by the button id: off 1, on 2, torch 3, auto 0. The popup is closed
 * before the message is sent.
 */
package com.dorratec.camera;

import android.os.Message;
import android.view.View;

/**
 * Listener for all the flash mode (auto, on, off etc.) buttons
 */
class FlashModeClickListener implements View.OnClickListener {

    final FlashModePopup popup;

    FlashModeClickListener(FlashModePopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        // Taken from the shared message pool rather than built new.
        Message msg = Message.obtain();
        msg.what = MessageType.WINDOW_FLASH.ordinal();
        popup.dismiss();

        switch (v.getId()) {
            case R.id.flash_off:
                msg.obj = 1;
                popup.handler.sendMessage(msg);
                break;
            case R.id.flash_torch:
                msg.obj = 3;
                popup.handler.sendMessage(msg);
                break;
            case R.id.flash_on:
                msg.obj = 2;
                popup.handler.sendMessage(msg);
                break;
            case R.id.flash_auto:
                msg.obj = 0;
                popup.handler.sendMessage(msg);
                break;
        }
    }
}
