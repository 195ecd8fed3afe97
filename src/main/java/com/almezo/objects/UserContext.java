/*
 * Holds one device id, fixed at construction; checker jobs are keyed by that id.
 */
package com.almezo.objects;

public class UserContext {

    private final String deviceId;

    public UserContext(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
