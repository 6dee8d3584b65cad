package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosWindowAdView;

/**
 * Window ad callbacks; the video callbacks tell a replay from the first play.
 */
public interface MultiWindowAdListener {
    void onPrepared(AtmosWindowAdView mAd);
    void onPreparedFailed(int err_code, String err_msg);
    void onClicked();
    void onVideoStart(boolean isReplay);
    void onVideoFinished(boolean isReplay);
}
