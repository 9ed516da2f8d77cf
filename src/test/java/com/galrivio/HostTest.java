/*
 * Base for tests that need a running ad server stub and a live host Activity. Before each test it
 * trusts the stub's certificate, starts the stub, points the SDK's static server address at it and
 * builds a resumed HostActivity; after each test the stub is stopped. Subclasses share listener,
 * whose callbacks append short names to calls in order, and idle, which drains the main looper.
 */
package com.galrivio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrivio.adserver.AdServerStub;
import com.galrivio.examples.HostActivity;
import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.SDKCfg;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A host Activity with a RelativeLayout, pointed at the ad server stand-in, and a listener that
 * records its calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected AdServerStub server;
    protected HostActivity activity;
    /**
     * Appended in call order; JUnit makes a fresh instance for each test, so the list starts
     * empty.
     */
    protected final List<String> calls = new ArrayList<>();

    protected final AdvertisingListener listener = new AdvertisingListener() {
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdDisplayed() { calls.add("displayed"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed() { calls.add("closed"); }
        public void onAdFailed(ErrorCode error) { calls.add("failed " + error); }
    };

    @Before
    public void startHost() throws Exception {
        AdServerStub.trustCertificate();
        server = AdServerStub.start(0);
        SDKCfg.URL_SERVER = server.getUrl();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
