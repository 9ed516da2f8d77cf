/*
 * Adapts a separate publisher SDK's interstitial to MoPub's custom-event interface.
 * loadInterstitial takes a unit id from the server extras or else the local extras. If the helper
 * rejects the local extras, it fills in generated view and layout ids and default positions. It
 * then posts doRequestInterstitial to the main looper, which configures InterstitialAOC and maps
 * its callbacks onto MoPub notifications. showInterstitial attaches the shared imageView through
 * the helper, picking the variant from noLayoutAndViewIDs. Each private notify method posts to the
 * main thread and does nothing once onInvalidate has cleared the listener.
 */
package com.galrivio.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrivio.publisher_sdk.Ads.InterstitialAOC;
import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.galrivio.publisher_sdk.Configs.StatusBar;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class MoPubEventInterstitial extends CustomEventInterstitial {

    private Activity activity;
    private Context context;
    private Handler mainHandler;

    private MoPubEventHelper customUtils;
    private CustomEventInterstitialListener mInterstitialListener;
    private InterstitialAOC interstitialAOC;

    private ImageView imageView;
    private FrameLayout frameLayout;
    private FrameLayout.LayoutParams layoutparams, layoutparamsImg;

    /**
     * Set true only when loadInterstitial had to generate ids and positions itself. It is reset to
     * false on every load and picks the attach variant in showInterstitial.
     */
    private boolean noLayoutAndViewIDs = false;
    String LOG_TAG = "MoPubEventInterstitial";

    @Override
    protected void loadInterstitial(final Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        final String unitIdStr;

        // The cast requires the MoPub context to be an Activity; any other Context throws
        // ClassCastException before any setup happens.
        this.activity = (Activity) context;
        this.context = context;

        mInterstitialListener = customEventInterstitialListener;

        customUtils = new MoPubEventHelper(context);

        // Bound to the context's main looper, so the ad request and every listener notification
        // run on the UI thread.
        mainHandler = new Handler(context.getMainLooper());

        // The helper is given the caller's map first. It is set again after defaults are added, so
        // it then sees the generated ids.
        customUtils.setMapParams(localExtras);

        imageView = new ImageView(context);
        interstitialAOC = new InterstitialAOC(context);

        frameLayout = new FrameLayout(context);
        layoutparams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutparamsImg = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );

        frameLayout.setLayoutParams(layoutparams);
        // The id is generated up front so it can serve as the default relative_layout_id below.
        frameLayout.setId(SDKCfg.generateViewId());

        noLayoutAndViewIDs = false;

        showMsg("loadInterstitial: screen=> W = " + customUtils.getWidthPixels());
        showMsg("loadInterstitial: screen=> H = " + customUtils.getHeightPixels());

        if (serverExtras != null) {
            showMsg("loadInterstitial: serverExtras=> okay!" + serverExtras.toString());
        } else {
            showMsg("loadInterstitial: serverExtras=> Empty!");
        }

        // Server extras take priority. For example, server {unitId=abc} and local {unitId=xyz}
        // gives "abc". Local extras are consulted only when the server map is null or lacks the
        // key, and localExtras must then be non-null. A local value of Integer 42 becomes "42"
        // through toString.
        String unitId = "";
        if (serverExtras != null && serverExtras.containsKey("unitId")) {
            unitId = serverExtras.get("unitId");
        } else if (localExtras.containsKey("unitId")) {
            unitId = localExtras.get("unitId").toString();
        }

        showMsg("loadInterstitial: unitid: " + unitId);

        // An empty unit id skips the request entirely and reports INTERNAL_ERROR instead.
        if (!unitId.equals("")) {

            // No valid layout parameters supplied: generate view/layout ids and default positions
            if (!customUtils.isValidMapParams(localExtras)) {

                // Only missing keys are filled, so caller values survive. With relative_pos_top=5
                // supplied, top stays 5 and only left defaults to 1.
                if(!localExtras.containsKey("relative_view_id")) {
                    showMsg("loadInterstitial: relative_view_id: " + imageView.getId());

                    imageView.setId(SDKCfg.generateViewId());
                    localExtras.put("relative_view_id", imageView.getId());

                    showMsg("loadInterstitial: relative_view_id: " + imageView.getId());
                }

                if(!localExtras.containsKey("relative_layout_id")) {
                    int layoutID =  frameLayout.getId();
                    localExtras.put("relative_layout_id", layoutID);

                    showMsg("loadInterstitial: relative_layout_id: " + layoutID);
                }

                if (!localExtras.containsKey("relative_pos_top")) {
                    localExtras.put("relative_pos_top", 1);

                    showMsg("loadInterstitial: relative_pos_top.");
                }

                if (!localExtras.containsKey("relative_pos_left")) {
                    localExtras.put("relative_pos_left", 1);

                    showMsg("loadInterstitial: relative_pos_left.");
                }

                // The amended map is registered again so the helper works with the ids just
                // generated.
                customUtils.setMapParams(localExtras);

                imageView.setLayoutParams(layoutparamsImg);
                noLayoutAndViewIDs = true;

                showMsg("loadInterstitial: FRAME_LAYOUT");
            }

            // Copied into a final local so the anonymous Runnable can capture it.
            unitIdStr = unitId;
            showMsg("loadInterstitial: async.");

            // Posting defers the request until the main looper runs it, even when already on the
            // main thread, so loadInterstitial returns first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    doRequestInterstitial(unitIdStr);

                }
            });

            showMsg("loadInterstitial: async!");

        } else {

            // This failure is posted too, so MoPub hears of it only after loadInterstitial has
            // returned.
            onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            showMsg("loadInterstitial: failed to load!");
        }

    }

    @Override
    protected void showInterstitial() {

        showMsg("showInterstitial: Start!");

        try {

            // The shown notification is queued before the view is attached.
            onInterstitialShown();

            // False here means the caller supplied layout parameters that the helper accepted.
            if (!noLayoutAndViewIDs) {
                customUtils.attachMoPubButtonInterstitial(imageView, mInterstitialListener);
                showMsg("showInterstitial: LAYOUT_IS_SET");
            } else {
                customUtils.attachMoPubButtonInterstitialUnity(imageView, mInterstitialListener);
                showMsg("showInterstitial: LAYOUT_IS_NOT_SET");
            }

            showMsg("showInterstitial: Done !");

        } catch (Exception ex) {
            // Exceptions from attaching are logged only; no failure callback reaches MoPub.
            showMsg("Exception: " + ex.getMessage());
        }
    }

    @Override
    protected void onInvalidate()
    {
        // With the listener null, notifications that are already posted or come later hit the null
        // checks and do nothing.
        mInterstitialListener = null;
    }

    private void doRequestInterstitial(String unitId) {

        showMsg("doRequestInterstitial: Start!");

        // All settings are applied before the listener is set and moPubFactory starts the ad.
        interstitialAOC.setJs(false);
        interstitialAOC.setUnitId(unitId);

        interstitialAOC.setStatusBar(StatusBar.HIDE_STATUS_BAR);

        interstitialAOC.setMatrix(customUtils.getMatrix());
        interstitialAOC.setPixels(customUtils.getWidthPixels(), customUtils.getHeightPixels());

        interstitialAOC.setAdListener(new AdvertisingListener() {

            public void onAdLoaded()
            {
                showMsg("onAdLoaded(.) ");

            }

            public void onAdFailed(ErrorCode errorCode)
            {
                // Both SERVER_ERROR and INVALID_PARAMETERS map to MoPub SERVER_ERROR.
                // NETWORK_ERROR maps to NETWORK_INVALID_STATE, NO_INVENTORY to NO_FILL, and any
                // other code to INTERNAL_ERROR.
                switch (errorCode) {
                case SERVER_ERROR:
                    onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
                    showMsg("onAdFailed() ERROR_CODE_INTERNAL_ERROR");

                    break;

                case INVALID_PARAMETERS:
                    onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
                    showMsg("onAdFailed() ERROR_CODE_INVALID_REQUEST");
                    break;

                case NETWORK_ERROR:
                    onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
                    showMsg("onAdFailed() NETWORK_INVALID_STATE");
                    break;

                case NO_INVENTORY:
                    onInterstitialFailed(MoPubErrorCode.NO_FILL);
                    showMsg("onAdFailed() ERROR_CODE_NO_FILL");
                    break;

                default:
                    onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                    showMsg("onAdFailed() ERROR_CODE_INTERNAL_ERROR");
                    break;
                }

                // Runs after every failure code, whichever branch was taken.
                customUtils.hideCloseButton();

            }

            public void onAdClicked()
            {
                onInterstitialClicked();
                showMsg("onAdClicked() ");
            }

            public void onAdDisplayed()
            {
                // MoPub's loaded notification is sent here on display; onAdLoaded above only logs.
                onInterstitialLoaded();

                if (noLayoutAndViewIDs)
                    showMsg("onAdDisplayed() detach here XyZ");

                showMsg("onAdDisplayed() ");
            }

            public void onAdClosed()
            {
                onInterstitialDismissed();
                showMsg("onAdClosed() ");
            }

        });

        // The same imageView is later attached by showInterstitial, so both steps act on one view.
        interstitialAOC.moPubFactory(imageView);

        showMsg("doRequestInterstitial: loaded okay!");
        showMsg("doRequestInterstitial: Done !");

    }

    private void onInterstitialShown() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown();
                }
            }
        });
    }

    private void onInterstitialLoaded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded();
                }
            }
        });
    }

    private void onInterstitialClicked() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClicked();
                }
            }
        });
    }

    private void onInterstitialLeaveApplication() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onLeaveApplication();
                }
            }
        });
    }

    private void onInterstitialDismissed() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialDismissed();
                }
            }
        });
    }

    /**
     * The error code is final so the posted Runnable can capture it.
     */
    private void onInterstitialFailed(final MoPubErrorCode errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(errorCode);
                }
            }
        });
    }

    private void showMsg(String msg) {
        // Each message is prefixed with the tag and a comma before going to the SDK logger.
        SDKCfg.logMsg(LOG_TAG  + "," + msg);
    }
}
