package com.dorratec.camera;

import java.util.TimerTask;

/**
 * Counts down and then asks the focus view's handler to hide it.
 */
class FocusTimerTask extends TimerTask {

        final FocusView focusView;

        /** Creates a focusTimerTask with the parent focusView object as a parameter **/
        FocusTimerTask(FocusView focusView) {
            this.focusView = focusView;
        }

        @Override
        public void run() {
            // focusState counts timer ticks. Once it reaches zero, every tick asks focusBlinker to
            // hide the view rather than touching the view from the timer thread.
            if (focusView.focusState <= 0) {
                focusView.focusBlinker.sendEmptyMessage(0);
            } else {
                focusView.focusState--;
            }
        }
    }
