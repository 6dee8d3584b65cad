package com.sytalia.listener;

/**
 * Ad callbacks that carry the src_id of the slot they belong to, so one listener can serve several
 * ads at once.
 */
public interface MultiAtmosplayAdListener {

    /**
     * Called when ad is closed.
     */
    void onAdClosed(String src_id);

    /**
     * Called when an ad request failed.
     */
    void onAdFailedToLoad(String src_id, int error_code, String error_msg);

    /**
     * Called when an ad show failed.
     */
    void onAdFailedToShow(String src_id, int error_code, String error_msg);

    /**
     * Called when an ad is received.
     */
    void onAdLoaded(String src_id);

    /**
     * Called when an ad opens an overlay that covers the screen.
     */
    void onAdOpened(String src_id);

    /**
     * Called when an ad is clicked.
     */
    void onClicked(String src_id);

    /**
     * Called when an ad rewarded event played completely.
     */
    void onRewarded(String src_id);

    /**
     * Called when an ad video or overlay ends
     */
    void onVideoCompleted(String src_id);

    /**
     * Called when an ad video or overlay starts
     */
    void onVideoStart(String src_id);
}
