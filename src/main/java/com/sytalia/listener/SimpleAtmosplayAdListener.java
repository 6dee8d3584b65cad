/*
 * Implements every AtmosplayAdListener callback as an empty method, so a subclass overrides only
 * the events it needs.
 */
package com.sytalia.listener;

public class SimpleAtmosplayAdListener implements AtmosplayAdListener{
    @Override
    public void onAdClosed() {}

    @Override
    public void onAdsError(int error_code, String error_msg) {}

    @Override
    public void onLandingPageInstallBtnClicked() {}

    @Override
    public void onUserEarnedReward() {}

    @Override
    public void onVideoFinished() {}

    @Override
    public void onVideoStart() {}

}
