/*
 * Holds a device name, a version number and a date string, set once in the constructor and exposed
 * only through getters.
 */
package com.dorratec.camera;

public class UpdateJson {
    private String device;
    private int version;
    private String date;

    public UpdateJson(String device, int version, String date) {
        this.device = device;
        this.version = version;
        this.date = date;
    }

    public String getDevice() {
        return device;
    }

    public int getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }
}
