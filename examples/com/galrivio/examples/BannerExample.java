/*
 * Runs one banner end to end under Robolectric. It starts the local ad server stub, points the
 * SDK's static server address at it, builds a host Activity, then configures a 320x50 banner
 * through the chained setters and displays it. Once the main looper is drained, it taps the two
 * views added after the banner, printing each listener callback and the data string of the next
 * Activity the host was asked to start.
 */
package com.galrivio.examples;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.galrivio.adserver.AdServerStub;
import com.galrivio.publisher_sdk.Ads.BannerAOC;
import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.SDKCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app showing a banner from the ad server stand-in, then tapping it and its close button.
 * Run: mvn -q test -Dtest=BannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void run() throws Exception {
        AdServerStub.trustCertificate();
        AdServerStub server = AdServerStub.start(0);
        // URL_SERVER is shared static state read when a request is made, so it must be set before
        // display(); the SDK refuses any address that is not HTTPS.
        SDKCfg.URL_SERVER = server.getUrl();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        BannerAOC banner = new BannerAOC(activity);
        // The banner becomes child 0 of the layout, so the views the ad adds later land at indexes
        // 1 and 2.
        activity.layout.addView(banner);
        banner.setDimension(Dimension.dim320x50)
                .setUnitId("example-unit")
                .setMainId("example-user")
                .setAppId("example-app")
                .setYearOld(1990)
                .setGender("F")
                .setJs(false)
                .setBackground(Color.WHITE)
                .setButton()
                .setAdListener(new AdvertisingListener() {
                    public void onAdLoaded() { System.out.println("onAdLoaded"); }
                    public void onAdDisplayed() { System.out.println("onAdDisplayed"); }
                    public void onAdClicked() { System.out.println("onAdClicked"); }
                    public void onAdClosed() { System.out.println("onAdClosed"); }
                    public void onAdFailed(ErrorCode error) { System.out.println("onAdFailed " + error); }
                });
        banner.display();
        // Runs the work queued on the main looper so the load has settled before the taps below.
        shadowOf(Looper.getMainLooper()).idle();

        activity.layout.getChildAt(1).performClick();
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        activity.layout.getChildAt(2).performClick();
        server.stop();
    }
}
