package com.radiusnetworks.ibeacon;

/**
 * An exception indicating that Bluetooth LE is unavailable.
 */
public class BleNotAvailableException extends RuntimeException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 2242747823097637729L;

    public BleNotAvailableException(String message) {
        super(message);
    }
}
