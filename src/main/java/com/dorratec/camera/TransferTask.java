/*
 * Shares lastCommand, waitingAck, sendCounter and replyCounter with UpdateActivity. A new command
 * is detected by array reference, so a new array counts as new even when its bytes are equal.
 */
package com.dorratec.camera;

import java.util.TimerTask;

/**
 * Runs every 10 ms during a firmware transfer: writes UpdateActivity.lastCommand as soon as a reply
 * has replaced it, and writes it again when no reply came within RESEND_TICKS.
 */
class TransferTask extends TimerTask {

    /** Ticks (of 10 ms) after the last write finished before the command is written again. */
    static final int RESEND_TICKS = 100;
    final UpdateActivity activity;
    private byte[] sentCommand;

    TransferTask(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.lastCommand != sentCommand) {
            sentCommand = activity.lastCommand;
            activity.replyCounter = 0;
        } else if (!activity.waitingAck || ++activity.sendCounter < RESEND_TICKS) {
            return;
        }
        // sendCounter counts from this write, and again from its end (onSendFinished)
        activity.sendCounter = 0;
        // replyCounter is 1 after a command's first write and grows by one with each resend.
        activity.replyCounter++;
        activity.waitingAck = true;
        activity.sendToDevice(sentCommand);
    }
}
