/*
 * Tests the MoPub banner adapter against the stub. A successful load hands back an ImageView with
 * a drawable whose click is reported. A close button placed beside a host's own ad view removes
 * the ad and reports leaving the application. Failing loads are mapped to MoPub error codes. Every
 * callback goes into events in order, so an index tells which call came when.
 */
package com.galrivio.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubEventBannerTest extends HostTest {

    private final List<Object> events = new ArrayList<>();

    private final CustomEventBanner.CustomEventBannerListener bannerListener = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) { events.add(bannerView); }
        public void onBannerFailed(MoPubErrorCode errorCode) { events.add(errorCode); }
        public void onBannerClicked() { events.add("clicked"); }
        public void onLeaveApplication() { events.add("left"); }
    };

    /**
     * A null unitId leaves the key out of the server extras; the looper is drained so the
     * callbacks have run before the caller asserts.
     */
    private void load(Map<String, Object> localExtras, String unitId) {
        Map<String, String> serverExtras = new HashMap<>();
        if (unitId != null)
            serverExtras.put("unitId", unitId);
        new MoPubEventBanner().loadBanner(activity, bannerListener, localExtras, serverExtras);
        idle();
    }

    private static Map<String, Object> sized() {
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("com_mopub_ad_width", 320);
        localExtras.put("com_mopub_ad_height", 50);
        return localExtras;
    }

    @Test
    public void loadBannerGivesTheCreativeAndItsClicks() {
        Map<String, Object> localExtras = sized();
        // A unitId is given both locally and by the server; the test checks only that loading
        // succeeds.
        localExtras.put("unitId", "local-unit");
        load(localExtras, "unit-1");

        assertEquals(1, events.size());
        ImageView image = (ImageView) events.get(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        idle();
        assertEquals("clicked", events.get(1));
    }

    @Test
    public void closeButtonBesideTheHostsAdViewLeavesTheApplication() {
        View hostView = new View(activity);
        activity.layout.addView(hostView);
        View adView = new View(activity);
        adView.setId(View.generateViewId());
        activity.layout.addView(adView, new RelativeLayout.LayoutParams(320, 50));
        Map<String, Object> localExtras = sized();
        localExtras.put("relative_layout_id", activity.layout.getId());
        localExtras.put("relative_ads_view", adView.getId());
        localExtras.put("relative_pos_top", 1);
        load(localExtras, "unit-1");

        // The children so far are hostView at 0 and adView at 1, so index 2 holds the close button
        // the adapter added.
        Button close = (Button) activity.layout.getChildAt(2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        assertEquals(adView.getId(), params.getRules()[RelativeLayout.ALIGN_TOP]);
        assertEquals(adView.getId(), params.getRules()[RelativeLayout.ALIGN_RIGHT]);
        close.performClick();
        // The tap removes the ad view and every view the adapter added, leaving only the host's
        // own view.
        assertEquals(1, activity.layout.getChildCount());
        assertEquals(hostView, activity.layout.getChildAt(0));
        assertEquals("left", events.get(1));
    }

    @Test
    public void failuresAreMappedToMoPubCodes() {
        load(sized(), null);
        // URL_SERVER is static: a null address gives NETWORK_INVALID_STATE and the changed address
        // gives SERVER_ERROR, and the next test's setup restores it.
        SDKCfg.URL_SERVER = null;
        load(sized(), "unit-1");
        SDKCfg.URL_SERVER = server.getUrl() + "missing";
        load(sized(), "unit-1");

        assertEquals(List.of(MoPubErrorCode.SERVER_ERROR, MoPubErrorCode.NETWORK_INVALID_STATE, MoPubErrorCode.SERVER_ERROR), events);
    }
}
