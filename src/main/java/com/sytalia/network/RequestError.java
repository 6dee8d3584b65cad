/*
 * A checked failure that carries a StatusCode so callers can tell the kinds of failure apart.
 */
package com.sytalia.network;

import com.sytalia.constants.StatusCode;

/**
 * Why a request failed: a network failure, the server's 'no ad', or an unreadable answer.
 */
public class RequestError extends Exception {
    public final StatusCode statusCode;

    public RequestError(StatusCode statusCode, String detail) {
        // The message is the status code's string form, a colon and space, then the detail, such
        // as the HTTP status or the request URL.
        super(statusCode + ": " + detail);
        this.statusCode = statusCode;
    }
}
