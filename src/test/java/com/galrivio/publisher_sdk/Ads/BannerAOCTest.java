/*
 * Exercises the image banner BannerAOC end to end against the test ad server. Each test builds a
 * banner with the banner helper, calls display, and then checks the callback log in calls and the
 * views left in the layout. Because the banner itself is child 0, a shown creative is child 1, the
 * close button is child 2, and a child count of 1 means the ad was removed. Timeout and rotation
 * are checked by advancing the main looper's clock with idleFor rather than waiting in real time.
 */
package com.galrivio.publisher_sdk.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.galrivio.publisher_sdk.Configs.StatusBar;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class BannerAOCTest extends HostTest {

    /**
     * The banner is added to the layout before it is configured, which makes it child 0 in every
     * test. It starts at 320x50 with the shared listener, and a test may override either, as the
     * full-screen tests do with setDimension.
     */
    private BannerAOC banner(String unitId) {
        BannerAOC banner = new BannerAOC(activity);
        activity.layout.addView(banner);
        return banner.setDimension(Dimension.dim320x50).setUnitId(unitId).setAdListener(listener);
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs the delayed work that falls due.
        // Consecutive calls accumulate, so idleFor(4) followed by idleFor(1) reaches the 5-second
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static RelativeLayout.LayoutParams params(android.view.View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void displayShowsTheCreativeBesideTheAdViewOnce() {
        BannerAOC banner = banner("unit-1").setBackground(Color.BLUE).setMainId("main").setAppId("app")
                .setYearOld(1990).setGender("F").setJs(false);
        // display is called twice to show that a second call adds nothing. The log keeps a single
        // loaded/displayed pair, and the layout holds only the banner and one image.
        banner.display();
        idle();
        banner.display();
        idle();

        assertEquals(List.of("loaded", "displayed"), calls);
        assertEquals(2, activity.layout.getChildCount());
        ImageView image = (ImageView) activity.layout.getChildAt(1);
        // The decoded bitmap keeps the creative's own 320-pixel width, while the layout params
        // below size the view from the 320x50 dimension.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(Color.BLUE, ((ColorDrawable) image.getBackground()).getColor());
        assertEquals(320, params(image).width);
        assertEquals(50, params(image).height);
        // The creative is pinned to the banner's top-left corner by view id, so getRules must hold
        // the banner's id at both ALIGN_TOP and ALIGN_LEFT.
        assertEquals(banner.getId(), params(image).getRules()[RelativeLayout.ALIGN_TOP]);
        assertEquals(banner.getId(), params(image).getRules()[RelativeLayout.ALIGN_LEFT]);
    }

    @Test
    public void clickOpensTheAdTarget() {
        banner("unit-1").display();
        idle();
        activity.layout.getChildAt(1).performClick();

        assertEquals(List.of("loaded", "displayed", "clicked"), calls);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The target is taken from the ad answer for unit-1, so the unit id makes the round trip
        // from request to server and back into the ACTION_VIEW intent.
        assertEquals(server.getUrl() + "click?unit=unit-1", intent.getDataString());
    }

    @Test
    public void anAnswerWithoutAdRemovesTheAd() {
        // An empty unit id gets an answer with no ad. That is reported as NO_INVENTORY, and only
        // the banner is left in the layout.
        banner("").display();
        idle();

        assertEquals(List.of("failed NO_INVENTORY"), calls);
        assertEquals(1, activity.layout.getChildCount());
    }

    @Test
    public void noUsableServerOrNetworkIsANetworkError() {
        // Three setups must each fail with NETWORK_ERROR: no server URL, the test server's address
        // over plain http, and a valid https URL with no active network.
        SDKCfg.URL_SERVER = null;
        banner("unit-1").display();
        SDKCfg.URL_SERVER = server.getUrl().replace("https", "http");
        banner("unit-1").display();
        SDKCfg.URL_SERVER = server.getUrl();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        banner("unit-1").display();
        idle();

        assertEquals(List.of("failed NETWORK_ERROR", "failed NETWORK_ERROR", "failed NETWORK_ERROR"), calls);
    }

    @Test
    public void aFailedRequestIsAServerError() {
        // A path the server answers with an error and a stopped server both count as SERVER_ERROR,
        // unlike the network cases above.
        SDKCfg.URL_SERVER = server.getUrl() + "missing";
        banner("unit-1").display();
        server.stop();
        SDKCfg.URL_SERVER = server.getUrl();
        banner("unit-1").display();
        idle();

        assertEquals(List.of("failed SERVER_ERROR", "failed SERVER_ERROR"), calls);
    }

    @Test
    public void fullScreenNeedsATimeoutOrAButton() {
        // FULL_SCREEN with a timeout but no close button is rejected as INVALID_PARAMETERS: no
        // loaded callback is logged and the layout keeps only the banner.
        banner("unit-1").setDimension(Dimension.FULL_SCREEN).setTimeout(3).display();
        idle();

        assertEquals(List.of("failed INVALID_PARAMETERS"), calls);
        assertEquals(1, activity.layout.getChildCount());
    }

    @Test
    public void closeButtonSitsAtItsCornerAndEndsTheAd() {
        BannerAOC banner = banner("unit-1");
        // setButton() gives a 30-wide button at the top right. Per the asserts, the first flag
        // false moves it to the bottom and the second flag true moves it to the left.
        banner.setButton();
        assertEquals(30, params(banner.button).width);
        assertEquals(RelativeLayout.TRUE, params(banner.button).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, params(banner.button).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        banner.setButton(false, true);
        assertEquals(RelativeLayout.TRUE, params(banner.button).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, params(banner.button).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        // Each side is raised to at least 30. (10, 100) becomes 30x100, and (50, 20) becomes
        // 50x30.
        banner.setButton(10, 100);
        assertEquals(30, params(banner.button).width);
        assertEquals(100, params(banner.button).height);
        banner.setButton(false, false, 50, 20);
        assertEquals(50, params(banner.button).width);
        assertEquals(30, params(banner.button).height);
        assertEquals(RelativeLayout.TRUE, params(banner.button).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

        // The button is added after the creative, at index 2, so it is drawn above it. Clicking it
        // must remove both views and log closed.
        banner.display();
        idle();
        assertEquals(3, activity.layout.getChildCount());
        assertEquals(banner.button, activity.layout.getChildAt(2));
        banner.button.performClick();

        assertEquals(1, activity.layout.getChildCount());
        assertEquals(List.of("loaded", "displayed", "closed"), calls);
    }

    @Test
    public void timeoutRemovesTheAd() {
        banner("unit-1").setTimeout(5).display();
        idle();
        // With a 5-second timeout the ad is still present after 4 seconds and gone at exactly 5.
        idleFor(4);
        assertEquals(2, activity.layout.getChildCount());
        idleFor(1);
        assertEquals(1, activity.layout.getChildCount());
    }

    @Test
    public void rotationShowsANewAdEveryRotateSecondsFromRotateMin() {
        // setRotate(3) asks for 3 seconds, yet nothing reloads by 9 seconds and a second pair
        // arrives at 10. The test therefore expects the interval to be raised to a 10-second
        // floor.
        BannerAOC banner = banner("unit-1").setRotate(3);
        banner.display();
        idle();
        idleFor(9);
        assertEquals(List.of("loaded", "displayed"), calls);
        idleFor(1);
        assertEquals(List.of("loaded", "displayed", "loaded", "displayed"), calls);
        // After destroy no reload follows: the log stays at 4 entries through another 10 seconds,
        // and only the banner remains in the layout.
        banner.destroy();
        idleFor(10);
        assertEquals(4, calls.size());
        assertEquals(1, activity.layout.getChildCount());
    }

    @Test
    public void fullScreenIsAnInterstitialFillingTheScreen() throws Exception {
        BannerAOC banner = banner("unit-1").setDimension(Dimension.FULL_SCREEN).setButton()
                .setStatusBar(StatusBar.HIDE_STATUS_BAR);
        banner.display();
        idle();

        // banner.send holds the request that was sent. For FULL_SCREEN it must carry instl 1 and a
        // 480 by 320 size, although no pixel size was set.
        JSONObject imp = new JSONObject(banner.send.toString()).getJSONArray("imp").getJSONObject(0);
        assertEquals(1, imp.getInt("instl"));
        assertEquals(480, imp.getJSONObject("banner").getInt("w"));
        assertEquals(320, imp.getJSONObject("banner").getInt("h"));
        ImageView image = (ImageView) activity.layout.getChildAt(1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(image).width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params(image).height);
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertNotEquals(0, activity.getWindow().getAttributes().flags & fullScreen);

        // The window is shared by all three banners. DEFAULT leaves the fullscreen flag as
        // HIDE_STATUS_BAR set it, while SHOW_STATUS_BAR clears it.
        banner("unit-1").setStatusBar(StatusBar.DEFAULT).display();
        idle();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
        banner("unit-1").setStatusBar(StatusBar.SHOW_STATUS_BAR).display();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void factoriesLoadTheCreativeIntoTheGivenImageView() {
        Matrix matrix = new Matrix();
        matrix.postScale(2, 2);
        // The 2x matrix together with setPixels(640, 100) must produce a 640-pixel bitmap for the
        // moPub view. The adMob view, configured with neither, keeps the 320-pixel original.
        BannerAOC banner = banner("unit-1").setMatrix(matrix).setPixels(640, 100);
        ImageView moPub = new ImageView(activity);
        banner.moPubFactory(moPub);
        idle();
        ImageView adMob = new ImageView(activity);
        banner("unit-1").adMobFactory(adMob);
        idle();

        assertEquals(List.of("loaded", "displayed", "loaded", "displayed"), calls);
        assertEquals(640, ((BitmapDrawable) moPub.getDrawable()).getBitmap().getWidth());
        assertEquals(320, ((BitmapDrawable) adMob.getDrawable()).getBitmap().getWidth());
        moPub.performClick();
        // Index 4 is the click that follows the two loaded/displayed pairs at indices 0 to 3.
        assertEquals("clicked", calls.get(4));
        ImageView unscaled = new ImageView(activity);
        // With an identity matrix at the creative's own 320x50, the bitmap handed to the view must
        // not be recycled.
        banner("unit-1").setMatrix(new Matrix()).setPixels(320, 50).moPubFactory(unscaled);
        idle();
        assertFalse(((BitmapDrawable) unscaled.getDrawable()).getBitmap().isRecycled());

        // With no server URL the reused banner must fail without any idle. The failure lands at
        // index 7, after the click and the third pair at 5 and 6. The failed view gets no
        // drawable, and the earlier adMob view keeps its own.
        SDKCfg.URL_SERVER = null;
        ImageView failed = new ImageView(activity);
        banner.moPubFactory(failed);
        assertEquals("failed NETWORK_ERROR", calls.get(7));
        assertNull(failed.getDrawable());
        assertNotNull(adMob.getDrawable());
    }
}
