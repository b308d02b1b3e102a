/*
 * Timer task that does nothing while otaRunning or dataMode is set. When the queue is non-empty
 * and pendingCount or pendingLength is zero, it calls sendQueuedPackets and sets pendingCount to
 * 1; otherwise pendingCount advances modulo 100, so 99 wraps to 0.
 */
package com.dorratec.camera;

import java.util.TimerTask;

class BleKeepAliveTask extends TimerTask {
    final BluetoothLeService service;
    int cycleLimit = 100;

    BleKeepAliveTask(BluetoothLeService service) {
        this.service = service;
    }

    public void run() {
        if (!this.service.otaRunning && !this.service.dataMode) {
            if (this.service.pendingCount != 0 && this.service.pendingLength != 0 || this.service.commandQueue.size() == 0) {
                this.service.pendingCount = (this.service.pendingCount + 1) % this.cycleLimit;
            } else {
                this.service.sendQueuedPackets();
                this.service.pendingCount = 1;
            }

        }
    }
}
