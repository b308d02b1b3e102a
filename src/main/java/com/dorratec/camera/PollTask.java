/*
 * Runs on the timer thread and clears otaRunning only once otaManager reports it has stopped;
 * while the update runs, each tick does nothing.
 */
package com.dorratec.camera;

import java.util.TimerTask;

/**
 * The service's 500 ms poll: once the OTA transfer has ended, the link goes back to the command
 * queue.
 */
class PollTask extends TimerTask {
    final BluetoothLeService service;

    PollTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.otaRunning && !service.otaManager.isRunning()) {
            service.otaRunning = false;
        }
    }
}
