/*
 * Drives the MoPub adapters directly with the SDK pointed at the local stub. It loads a banner
 * adapter with a 320x50 size in the local extras and a unit id in the server extras. It then loads
 * and shows an interstitial adapter with the same server extras and no local ones. Each callback
 * is printed, and the main looper is drained after each load and after showing, so the output
 * follows the queued work.
 */
package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galrivio.adserver.AdServerStub;
import com.galrivio.examples.HostActivity;
import com.galrivio.mopub.MoPubEventBanner;
import com.galrivio.mopub.MoPubEventInterstitial;
import com.galrivio.publisher_sdk.Configs.SDKCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * MoPub's part and no more, from MoPub's package: it loads the banner and the interstitial adapters
 * against the ad server stand-in, shows the interstitial, and prints the listeners' calls.
 * Run: mvn -q test -Dtest=MoPubExample
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubExample {

    @Test
    public void run() throws Exception {
        AdServerStub.trustCertificate();
        AdServerStub server = AdServerStub.start(0);
        SDKCfg.URL_SERVER = server.getUrl();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        // The server extras carry the unit id, and both adapters receive this same map.
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("unitId", "example-unit");
        // The banner size goes in the local extras under MoPub's width and height keys, as Integer
        // values.
        Map<String, Object> bannerExtras = new HashMap<>();
        bannerExtras.put("com_mopub_ad_width", 320);
        bannerExtras.put("com_mopub_ad_height", 50);

        CustomEventBanner banner = new MoPubEventBanner();
        banner.loadBanner(activity, new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) { System.out.println("onBannerLoaded " + bannerView); }
            public void onBannerFailed(MoPubErrorCode errorCode) { System.out.println("onBannerFailed " + errorCode); }
            public void onBannerClicked() { System.out.println("onBannerClicked"); }
            public void onLeaveApplication() { System.out.println("onLeaveApplication"); }
        }, bannerExtras, serverExtras);
        shadowOf(Looper.getMainLooper()).idle();

        CustomEventInterstitial interstitial = new MoPubEventInterstitial();
        // Gets an empty local-extras map, so the unit id from the server extras is the only
        // setting it is given.
        interstitial.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { System.out.println("onInterstitialLoaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { System.out.println("onInterstitialFailed " + errorCode); }
            public void onInterstitialShown() { System.out.println("onInterstitialShown"); }
            public void onInterstitialClicked() { System.out.println("onInterstitialClicked"); }
            public void onLeaveApplication() { System.out.println("onLeaveApplication"); }
            public void onInterstitialDismissed() { System.out.println("onInterstitialDismissed"); }
        }, new HashMap<String, Object>(), serverExtras);
        shadowOf(Looper.getMainLooper()).idle();
        // Called once the load's queued work has run, then drained again so the shown views are in
        // the layout before they are counted.
        interstitial.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("over the content: " + activity.layout.getChildCount() + " views (creative and close button)");
        // Stopped last, after every request, since the adapters reach the stub through the static
        // address set above.
        server.stop();
    }
}
