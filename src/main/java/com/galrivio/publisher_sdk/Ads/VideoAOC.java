/*
 * Displays a video ad inside the parent RelativeLayout and reports failures to the listener. The
 * chained setters either store display options or write targeting, size and duration limits into
 * the outgoing request held in send, so they must run before display(), which acts only on its
 * first call. display() checks the FULL_SCREEN requirements, then display(boolean) refreshes,
 * places a VideoView under any button and points it at the first response URL. Once the media is
 * prepared, resizing() sizes and centres the view, and rotation() starts playback and replays it
 * after each duration while the screen size stays the same. timeout() ends the ad after timeout
 * seconds.
 */
package com.galrivio.publisher_sdk.Ads;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ConfigInterface;
import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.StatusBar;
import com.galrivio.publisher_sdk.Json.JsonReceiveVideo;
import com.galrivio.publisher_sdk.Json.JsonSendVideo;

public class VideoAOC extends AbstractAdAOC {

    /**
     * Created anew on each successful display(boolean) call; resizing() and rotation() run from
     * its prepared callback, so they always find it set.
     */
    private VideoView videoView;

    /**
     * @see AbstractAdAOC
     */
    public VideoAOC(Context context) {
        // The context is cast to Activity, so this view must be built from an Activity context or
        // the cast throws ClassCastException.
        super(context);
        receive = new JsonReceiveVideo();
        send = new JsonSendVideo((Activity) context);
    }

    /**
     * @see AbstractAdAOC
     */
    public VideoAOC(Context context, AttributeSet attrs) {
        super(context, attrs);
        receive = new JsonReceiveVideo();
        // In the layout editor's edit mode the Activity cast is skipped and send stays unset, so
        // only receive is ready for the preview.
        if (!isInEditMode())
            send = new JsonSendVideo((Activity) context);
    }

    /**
     * @see AbstractAdAOC
     */
    public VideoAOC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        receive = new JsonReceiveVideo();
        send = new JsonSendVideo((Activity) context);
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setBackground(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setRotate(int rotate) {
        this.rotate = rotate;
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setStatusBar(StatusBar statusBar) {
        this.statusBar = statusBar;
        return this;
    }

    /**
     * Set a video size.
     *
     * @param dimension
     *      Video size.
     *
     * @return
     *      Advertising object.
     */
    @Keep
    public VideoAOC setDimension(Dimension dimension) {
        // A null dimension leaves the request unchanged; otherwise FULL_SCREEN marks the
        // impression interstitial (1) and every other size clears that flag (0).
        if (dimension != null) {
            send.setSize(dimension, 1);
            if (dimension == Dimension.FULL_SCREEN)
                send.setInterstitial(1);
            else
                send.setInterstitial(0);
        }
        return this;
    }

    /**
     * @see AbstractAdAOC
     *      Age of the user.
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setYearOld(int yearOld) {
        send.setYearOfBirth(yearOld);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setGender(String gender) {
        send.setGender(gender);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setMainId(String mainId) {
        send.setMainId(mainId);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setUnitId(String unitId) {
        send.setUnitId(unitId);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setAppId(String appId) {
        send.setAppId(appId);
        return this;
    }

    /**
     * Set the minimum duration of the video in second.
     *
     * @return
     *      Advertising object.
     */
    @Keep
    public VideoAOC setMinimumDuration(int minimumDuration) {
        send.setMinDuration(minimumDuration);
        return this;
    }

    /**
     * Set the maximum duration of the video in second.
     *
     * @return
     *      Advertising object.
     */
    @Keep
    public VideoAOC setMaximumDuration(int maximumDuration) {
        send.setMaxDuration(maximumDuration);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setButton() {
        setAbstractButton();
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setButton(boolean isTop, boolean isLeft) {
        setAbstractButton(isTop, isLeft);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setButton(int width, int height) {
        setAbstractButton(width, height);
        return this;
    }

    /**
     * @see AbstractAdAOC
     *
     * @return
     *      Advertising object.
     */
    @Override
    @Keep
    public VideoAOC setButton(boolean isTop, boolean isLeft, int width, int height) {
        setAbstractButton(isTop, isLeft, width, height);
        return this;
    }

    @Override
    @Keep
    public void display() {
        // firstDisplay makes display() act once: later calls do nothing, even when the first call
        // failed the check.
        if (firstDisplay) {
            firstDisplay = false;
            if (send.getDimension() == Dimension.FULL_SCREEN) {
                // A FULL_SCREEN ad needs a timeout of at least TIMEOUT_MIN (5) seconds or a
                // button. For example, timeout 3 with no button fails with INVALID_PARAMETERS.
                // Timeout 3 with a button goes on to display, and so does timeout 5 with none.
                if (timeout < ConfigInterface.TIMEOUT_MIN && button == null) {
                    callbackFail(ErrorCode.INVALID_PARAMETERS);
                    error("Valid timeout or button needed for a FULL_SCREEN size !");
                } else
                    display(true);
            } else {
                display(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param mainThread
     *      The configuration of the display.
     */
    @Override
    protected void display(boolean mainThread) {
        // refresh(mainThread) runs before the checks read displayAd and receive. The ad is shown
        // only when displayAd is set, checkResponse passes and at least one response entry exists;
        // otherwise NETWORK_ERROR is reported and the ad is stopped.
        refresh(mainThread);
        if (displayAd && checkResponse() && receive.getListJson().size() > 0) {
            // Only the first response entry is used, and an empty URL is handled the same way as a
            // network failure.
            if (!receive.getListJson().get(0).getUrlResponse().equals("")) {
                videoView = new VideoView(getContext());

                // getParent() must be a RelativeLayout. The button is removed and added again
                // after the video, so it becomes the later child and is drawn above the video.
                if (button != null)
                    ((RelativeLayout) getParent()).removeView(button);
                ((RelativeLayout) getParent()).addView(videoView);
                if (button != null)
                    ((RelativeLayout) getParent()).addView(button);

                // Returning true tells MediaPlayer that this listener has handled the error, after
                // it reports NETWORK_ERROR and stops the ad.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        callbackFail(ErrorCode.NETWORK_ERROR);
                        stopAdvertising(true);
                        return true;
                    }
                });

                videoView.setVideoURI(Uri.parse(receive.getListJson().get(0).getUrlResponse()));
                // Sizing and playback wait for onPrepared, because the duration that rotation()
                // uses to schedule replays is only known once the media is prepared.
                MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        resizing();
                        rotation();
                    }
                };
                videoView.setOnPreparedListener(onPreparedListener);

            } else {
                callbackFail(ErrorCode.NETWORK_ERROR);
                stopAdvertising(true);
            }
        } else {
            callbackFail(ErrorCode.NETWORK_ERROR);
            stopAdvertising(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void rotation() {
        // The screen size is captured once here. The loop below replays the video only while the
        // current size still equals it, so a change of display size ends the replay loop without
        // stopping the ad.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int widthScreen = dm.widthPixels;
        final int heightScreen = dm.heightPixels;

        // run() is called directly for the first start. After that the runnable reposts itself on
        // handlerRotation after getDuration() milliseconds; for example, a 15000 ms clip restarts
        // every 15 seconds until displayAd turns false or the size changes.
        new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int widthActual = dm.widthPixels;
                int heightActual = dm.heightPixels;
                if (displayAd && widthScreen == widthActual && heightScreen == heightActual) {
                    videoView.start();
                    handlerRotation.postDelayed(this, videoView.getDuration());
                }
            }
        }.run();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void timeout() {
        // The same runnable serves two steps. On the first run, with displayAd set, it flags the
        // countdown and reposts itself after timeout * 1000 ms (timeout 10 gives 10000 ms). On
        // that second run countdownIsLaunched is true, so it stops the ad. If displayAd is already
        // false on the first run, the ad stops at once.
        final Runnable runnableTimeout = new Runnable() {
            public void run() {
                if (displayAd && !countdownIsLaunched) {
                    warning("Starting the countdown !");
                    countdownIsLaunched = true;
                    handlerTimeout.postDelayed(this, timeout * 1000);
                } else {
                    warning("Ending the countdown !");
                    stopAdvertising(true);
                }
            }
        };
        runnableTimeout.run();
    }

    /**
     * Resize the VideoView to the requested size and center it.
     */
    private void resizing() {
        // Width and height come from the size stored in the request by setDimension; the two rules
        // centre the view inside the parent RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                send.getWidth(), send.getHeight());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoView.setLayoutParams(params);
        videoView.invalidate();
    }

    /**
     * @see AbstractAdAOC
     */
    @Override
    public void destroy() {
        // Destroying the view stops the ad through the same stopAdvertising(true) path used on
        // failure and timeout.
        stopAdvertising(true);
    }
    /**
     * @see AbstractAdAOC
     */
    @Override
    protected void removeAll() {
        // Removes both views that display(boolean) may have added to the parent.
        remove(videoView);
        remove(button);
    }

    /**
     * @see AbstractAdAOC
     *
     * @param advertisingListener
     *      Listener.
     *
     * @return The advertising
     */
    @Override
    public VideoAOC setAdListener(AdvertisingListener advertisingListener) {
        this.advertisingListener = advertisingListener;
        return this;
    }

}
