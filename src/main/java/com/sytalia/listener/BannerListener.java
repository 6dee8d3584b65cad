/*
 * Banner callbacks for a click, a prepared view, or a failure with code and message.
 */
package com.sytalia.listener;

import com.sytalia.presenter.widget.AtmosBannerView;

public interface BannerListener {

    void onBannerClicked();

    void onBannerPrepared(AtmosBannerView banner);

    void onBannerPreparedFailed(int err_code, String err_msg);
}
