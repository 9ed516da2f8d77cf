/*
 * Exercises VideoAOC against the test ad server, whose answer is resolved through a VAST document
 * to a media URL that plays in a VideoView. The helper adds each ad to the layout first, so the
 * player follows it as the next child and a close button comes after the player. No idle() call
 * follows display: loaded and failure callbacks are asserted straight away. Player events are
 * fired by hand through the listeners the shadow VideoView has stored.
 */
package com.galrivio.publisher_sdk.Ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.Dimension;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;

public class VideoAOCTest extends HostTest {

    private VideoAOC video(String unitId) {
        VideoAOC video = new VideoAOC(activity);
        activity.layout.addView(video);
        // A maximum duration of -1 must be sent as maxduration 0, which the first test checks.
        return video.setDimension(Dimension.dim300x250).setMinimumDuration(5).setMaximumDuration(-1)
                .setUnitId(unitId).setAdListener(listener);
    }

    private ShadowVideoView shownVideo(int index) {
        ShadowVideoView player = shadowOf((VideoView) activity.layout.getChildAt(index));
        // Sets a 15-second duration on the shadow player, the span the replay check below advances
        // the clock by.
        player.setDuration(15000);
        return player;
    }

    @Test
    public void displayPlaysTheVastMediaFileSizedCentredAndReplayed() throws Exception {
        VideoAOC video = video("unit-1").setButton();
        video.display();

        JSONObject imp = new JSONObject(video.send.toString()).getJSONArray("imp").getJSONObject(0);
        assertEquals(5, imp.getJSONObject("video").getInt("minduration"));
        assertEquals(0, imp.getJSONObject("video").getInt("maxduration"));
        assertEquals(List.of("loaded"), calls);
        assertEquals(video.button, activity.layout.getChildAt(2));
        ShadowVideoView player = shownVideo(1);
        assertEquals(server.getUrl() + "media.mp4?unit=unit-1", player.getVideoURIString());

        // onPrepared is fired with a null player. The ad must then size the view to 300x250,
        // centre it both ways and start playback.
        player.getOnPreparedListener().onPrepared(null);
        VideoView view = (VideoView) activity.layout.getChildAt(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_VERTICAL]);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // After a pause, letting the 15-second duration elapse must leave the player started
        // again; this is how the replay is checked.
        view.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.button.performClick();
        assertEquals(1, activity.layout.getChildCount());
        assertEquals(List.of("loaded", "closed"), calls);
    }

    @Test
    public void anEmptyAnswerOrAPlaybackErrorIsANetworkError() {
        // An empty unit id yields no ad. The video ad reports this as NETWORK_ERROR, where the
        // banner reports NO_INVENTORY.
        video("").display();
        assertEquals(List.of("failed NETWORK_ERROR"), calls);
        assertEquals(1, activity.layout.getChildCount());

        video("unit-1").display();
        // The first ad stays at child 0, so the second ad is child 1 and its player child 2. A
        // playback error after loaded is also a NETWORK_ERROR, and a count of 2 shows the failed
        // player was removed.
        shownVideo(2).getOnErrorListener().onError(null, 1, 0);
        assertEquals(List.of("failed NETWORK_ERROR", "loaded", "failed NETWORK_ERROR"), calls);
        assertEquals(2, activity.layout.getChildCount());
    }

    @Test
    public void timeoutAndDestroyRemoveTheVideo() {
        video("unit-1").setTimeout(5).display();
        // After 5 seconds the player is gone and only the ad view remains. The second ad,
        // destroyed right after display, leaves just the two VideoAOC views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, activity.layout.getChildCount());

        VideoAOC video = video("unit-1");
        video.display();
        video.destroy();
        assertEquals(2, activity.layout.getChildCount());
    }
}
