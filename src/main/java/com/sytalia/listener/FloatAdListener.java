package com.sytalia.listener;

/**
 * Callbacks for a float ad, from playback start through close, with errors reported by code and
 * message.
 */
public interface FloatAdListener {
    /**
     * Called when icon clicked
     */
    void onFloatAdClicked();

    /**
     * Called when Float Ad Dialog Closed.
     */
    void onFloatAdClosed();

    /**
     * Called when Float Ad End Playing.
     */
    void onFloatAdEndPlaying();

    /**
     * Called when Float Ad Error occur.
     * @param code Error code
     * @param msg  Error message
     */
    void onFloatAdError(int code, String msg);

    /**
     * Called when Float Ad Start Playing.
     */
    void onFloatAdStartPlaying();

    /**
     * Called when user complete whole video ad.
     */
    void onUserEarnedReward();
}
