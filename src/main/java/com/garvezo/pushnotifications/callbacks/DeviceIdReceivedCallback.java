package com.garvezo.pushnotifications.callbacks;

/**
 * Called, on a background thread, with the push provider's id of this device once known.
 */
public interface DeviceIdReceivedCallback {
    /**
     * The implementation in Utility ignores a null or empty id.
     */
    void notify(String deviceId);
}
