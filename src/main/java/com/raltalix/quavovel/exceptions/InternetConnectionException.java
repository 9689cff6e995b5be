/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.raltalix.quavovel.exceptions;

public class InternetConnectionException extends Exception {

    public InternetConnectionException(String message) {
        super(message);
    }
}
