/*
 * Float ad callbacks that hand over the prepared view and report clicks.
 */
package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosFloatAdView;

public interface MultiFloatAdListener {
    void onPrepared(AtmosFloatAdView ad);
    void onClicked();
}
