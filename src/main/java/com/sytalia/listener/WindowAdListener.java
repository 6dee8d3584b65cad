package com.sytalia.listener;

/**
 * Lifecycle callbacks for a window ad, from preparation to close.
 */
public interface WindowAdListener {
    /**
     * Called when AtmosWindowAD was prepared.
     */
    void onWindowAdPrepared();

    /**
     * Called when AtmosWindowAD load failed.
     */
    void onWindowAdPreparedFailed(int errorCode, String msg);

    /**
     * Called when window ad is close.
     */
    void onWindowAdClose();

    /**
     * Called when window ad start playing.
     */
    void onWindowAdStart();

    /**
     * Called when window ad end playing.
     */
    void onWindowAdFinished();

    /**
     * Called when user clicked window ad.
     */
    void onWindowAdClicked();
}
