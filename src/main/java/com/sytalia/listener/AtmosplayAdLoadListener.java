/*
 * Reports whether an ad load finished or failed, with code and message.
 */
package com.sytalia.listener;

public interface AtmosplayAdLoadListener {
    void onLoadFinished();
    void onLoadFailed(int error_code, String error_msg);
}
