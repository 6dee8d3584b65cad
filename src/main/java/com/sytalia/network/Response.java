/*
 * Holds the success and error callback types a request carries; the private constructor keeps it
 * from being made.
 */
package com.sytalia.network;

/**
 * The two callbacks of a request; the RequestQueue calls one of them on the main thread.
 */
public final class Response {
    private Response() { }

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(RequestError error);
    }
}
