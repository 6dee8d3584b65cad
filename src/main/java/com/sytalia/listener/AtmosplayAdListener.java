/*
 * Lifecycle callbacks for an ad: close, error with code and message, install click, reward, and
 * video start and end.
 */
package com.sytalia.listener;

public interface AtmosplayAdListener {

    void onAdClosed();

    void onAdsError(int error_code, String error_msg);

    void onLandingPageInstallBtnClicked();

    void onUserEarnedReward();

    void onVideoFinished();

    void onVideoStart();

}
