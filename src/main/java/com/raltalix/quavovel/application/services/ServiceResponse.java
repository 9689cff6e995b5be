package com.raltalix.quavovel.application.services;

/**
 * JSON envelope of the QuavovelService replies: status is "ok" on success, error carries the
 * server's message, result the payload.
 */
public class ServiceResponse<T> {
    /**
     * Fields missing from the reply JSON stay null, so check status before reading result.
     */
    public String status;
    public String error;
    public T result;
}
