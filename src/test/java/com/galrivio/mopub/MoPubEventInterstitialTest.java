/*
 * Exercises the MoPub interstitial adapter the way the mediation host drives it: load with server
 * extras, then show. Every listener callback is appended to events, so each test asserts which
 * callbacks fired and in what order. load builds the extras, calls loadInterstitial on the shared
 * activity and calls idle() before handing the adapter back. A missing unit id must end in a
 * single INTERNAL_ERROR failure. A valid one must load, set the window's fullscreen flag, draw the
 * creative and a close button in the layout, and remove both on close.
 */
package com.galrivio.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.galrivio.HostTest;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubEventInterstitialTest extends HostTest {

    /**
     * Log of callbacks in arrival order. Argument-less callbacks add a string tag and a failure
     * adds its MoPubErrorCode itself, so one list comparison checks kind, argument and order
     * together.
     */
    private final List<Object> events = new ArrayList<>();

    private final CustomEventInterstitial.CustomEventInterstitialListener interstitialListener = new CustomEventInterstitial.CustomEventInterstitialListener() {
        public void onInterstitialLoaded() { events.add("loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add(errorCode); }
        public void onInterstitialShown() { events.add("shown"); }
        public void onInterstitialClicked() { events.add("clicked"); }
        public void onLeaveApplication() { events.add("left"); }
        public void onInterstitialDismissed() { events.add("dismissed"); }
    };

    private MoPubEventInterstitial load(String unitId) {
        Map<String, String> serverExtras = new HashMap<>();
        // A null unit id leaves the key absent rather than mapped to null;
        // noUnitIdIsAnInternalError relies on that case.
        if (unitId != null)
            serverExtras.put("unitId", unitId);
        MoPubEventInterstitial interstitial = new MoPubEventInterstitial();
        // Local extras are passed empty, so serverExtras is the only input under test.
        interstitial.loadInterstitial(activity, interstitialListener, new HashMap<String, Object>(), serverExtras);
        idle();
        return interstitial;
    }

    @Test
    public void interstitialIsLoadedShownOverTheContentAndDismissed() {
        MoPubEventInterstitial interstitial = load("unit-1");
        assertEquals(List.of("loaded"), events);
        // The fullscreen flag is expected as soon as the ad has loaded, before showInterstitial is
        // called.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        interstitial.showInterstitial();
        idle();
        assertEquals(List.of("loaded", "shown"), events);
        // The creative must be child 0 and the close button child 1, and closing must bring the
        // count back to 0, so the layout may hold only these two views.
        ImageView image = (ImageView) activity.layout.getChildAt(0);
        assertNotNull(image.getDrawable());
        Button close = (Button) activity.layout.getChildAt(1);
        close.performClick();

        assertEquals(0, activity.layout.getChildCount());
        assertEquals(List.of("loaded", "shown", "dismissed"), events);
    }

    @Test
    public void noUnitIdIsAnInternalError() {
        load(null);
        assertEquals(List.of(MoPubErrorCode.INTERNAL_ERROR), events);
    }
}
