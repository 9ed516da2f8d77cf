package com.galrivio.publisher_sdk.Configs;

/**
 * Receives the events of one ad; onAdFailed carries the reason as an ErrorCode.
 */
public interface AdvertisingListener {

    /**
     * Called when ad is loaded.
     */
    void onAdLoaded();
    /**
     * Called when ad is shown.
     */
    void onAdDisplayed();

    /**
     * Called when ad is clicked.
     */
    void onAdClicked();

    /**
     * Called when ad is closed.
     */
    void onAdClosed();

    /**
     * Called when ad fails to load.
     */
    void onAdFailed(ErrorCode error);

}
