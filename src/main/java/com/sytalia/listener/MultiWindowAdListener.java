package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosWindowAdView;

/**
 * Window ad callbacks; the video callbacks report the mute state at start and whether the view was
 * full screen at the end.
 */
public interface MultiWindowAdListener {
    void onPrepared(AtmosWindowAdView mAd);
    void onPreparedFailed(int err_code, String err_msg);
    void onClicked();
    void onVideoStart(boolean mute);
    void onVideoFinished(boolean isFullScreen);
}
