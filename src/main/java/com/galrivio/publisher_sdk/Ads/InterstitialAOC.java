package com.galrivio.publisher_sdk.Ads;

import android.content.Context;

import com.galrivio.publisher_sdk.Configs.Dimension;

/**
 * A banner at FULL_SCREEN: its request is marked interstitial.
 */
public class InterstitialAOC extends BannerAOC {

    public InterstitialAOC(Context context) {
        super(context);
        setDimension(Dimension.FULL_SCREEN);
    }
}
