package com.galrivio.publisher_sdk.Ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galrivio.publisher_sdk.Configs.AdvertisingListener;
import com.galrivio.publisher_sdk.Configs.ConfigInterface;
import com.galrivio.publisher_sdk.Configs.ErrorCode;
import com.galrivio.publisher_sdk.Configs.SDKCfg;
import com.galrivio.publisher_sdk.Configs.StatusBar;
import com.galrivio.publisher_sdk.Json.JsonReceiveAbstract;
import com.galrivio.publisher_sdk.Json.JsonSendAbstract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base of the ad views. The view sits in a RelativeLayout; the ad's own views and its close button
 * are added to that parent. The setters are a builder: each returns the ad.
 */
public abstract class AbstractAdAOC extends View {

    protected JsonSendAbstract send;
    protected JsonReceiveAbstract receive;

    protected int backgroundColor;
    /**
     * In seconds; 0 keeps the ad until it is closed.
     */
    protected int timeout = 0;
    /**
     * In seconds; 0 shows one ad only. A new ad is never requested before ROTATE_MIN.
     */
    protected int rotate = 0;
    protected StatusBar statusBar = StatusBar.DEFAULT;
    protected AdvertisingListener advertisingListener;
    protected Button button;

    protected boolean firstDisplay = true;
    protected boolean displayAd = false;
    protected boolean countdownIsLaunched = false;

    protected Handler handlerRotation = new Handler(Looper.getMainLooper());
    protected Handler handlerTimeout = new Handler(Looper.getMainLooper());

    public AbstractAdAOC(Context context) {
        super(context);
    }

    public AbstractAdAOC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractAdAOC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the background colour behind the ad.
     */
    public abstract AbstractAdAOC setBackground(int backgroundColor);

    /**
     * Set the seconds after which the ad is removed.
     */
    public abstract AbstractAdAOC setTimeout(int timeout);

    /**
     * Set the seconds after which a new ad replaces the shown one.
     */
    public abstract AbstractAdAOC setRotate(int rotate);

    public abstract AbstractAdAOC setStatusBar(StatusBar statusBar);

    public abstract AbstractAdAOC setYearOld(int yearOld);

    public abstract AbstractAdAOC setGender(String gender);

    public abstract AbstractAdAOC setUnitId(String unitId);

    public abstract AbstractAdAOC setMainId(String mainId);

    public abstract AbstractAdAOC setAppId(String appId);

    public abstract AbstractAdAOC setAdListener(AdvertisingListener advertisingListener);

    /**
     * Add a close button of the smallest size at the top right corner.
     */
    public abstract AbstractAdAOC setButton();

    public abstract AbstractAdAOC setButton(boolean isTop, boolean isLeft);

    public abstract AbstractAdAOC setButton(int width, int height);

    public abstract AbstractAdAOC setButton(boolean isTop, boolean isLeft, int width, int height);

    protected void setAbstractButton() {
        setAbstractButton(true, false);
    }

    protected void setAbstractButton(boolean isTop, boolean isLeft) {
        setAbstractButton(isTop, isLeft, ConfigInterface.BUTTON_WIDTH_MIN, ConfigInterface.BUTTON_HEIGHT_MIN);
    }

    protected void setAbstractButton(int width, int height) {
        setAbstractButton(true, false, width, height);
    }

    /**
     * The button sits at the chosen corner of the parent, in pixels, never smaller than
     * BUTTON_WIDTH_MIN x BUTTON_HEIGHT_MIN. A tap ends the ad and reports onAdClosed.
     */
    protected void setAbstractButton(boolean isTop, boolean isLeft, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.max(width, ConfigInterface.BUTTON_WIDTH_MIN), Math.max(height, ConfigInterface.BUTTON_HEIGHT_MIN));
        params.addRule(isTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(isLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

        remove(button);
        button = new Button(getContext());
        button.setText("X");
        button.setLayoutParams(params);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAdvertising(true);
                if (advertisingListener != null)
                    advertisingListener.onAdClosed();
            }
        });
    }

    /**
     * Request and show the ad once.
     */
    @Keep
    public abstract void display();

    /**
     * Remove the ad and stop its rotation and countdown.
     */
    public abstract void destroy();

    /**
     * Request the ad and show it.
     *
     * @param mainThread
     *      Whether the caller runs on the UI thread.
     */
    protected abstract void display(boolean mainThread);

    /**
     * Show the next ad, or play the shown one again.
     */
    protected abstract void rotation();

    /**
     * Start the countdown that removes the ad after timeout seconds.
     */
    protected abstract void timeout();

    /**
     * Remove the ad's views from the parent.
     */
    protected abstract void removeAll();

    /**
     * Requests the ad and waits for the answer. displayAd is set when the server answered; an
     * answer that holds an ad is reported with onAdLoaded. Failures are left to the caller.
     */
    protected void refresh(boolean mainThread) {
        displayAd = false;
        if (checkUrlServer() && checkConnection()) {
            try {
                new Request(mainThread).execute().get();
                displayAd = true;
                if (checkResponse())
                    callbackLoad();
            } catch (Exception e) {
                error("Bad request !");
            }
        }
    }

    /**
     * Whether the last answer holds at least one ad.
     */
    protected boolean checkResponse() {
        return receive.getListJson().size() > 0;
    }

    /**
     * Ends the ad: no more rotation or countdown, and its views are removed.
     *
     * @param mainThread
     *      Whether the caller runs on the UI thread; every caller in the SDK does.
     */
    protected void stopAdvertising(boolean mainThread) {
        warning("Stop advertising");
        displayAd = false;
        countdownIsLaunched = false;
        handlerRotation.removeCallbacksAndMessages(null);
        handlerTimeout.removeCallbacksAndMessages(null);
        removeAll();
    }

    protected void remove(View view) {
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * The ad server's address is set and is an HTTPS URL.
     */
    protected boolean checkUrlServer() {
        if (SDKCfg.URL_SERVER != null) {
            try {
                if ("https".equals(new URL(SDKCfg.URL_SERVER).getProtocol()))
                    return true;
            } catch (MalformedURLException e) {
                // reported below
            }
        }
        error("No valid ad server address: " + SDKCfg.URL_SERVER);
        return false;
    }

    /**
     * A network is connected.
     */
    protected boolean checkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        error("No network connection !");
        return false;
    }

    /**
     * The ad is loaded: the status bar is set as asked, the countdown starts, and the listener
     * hears onAdLoaded.
     */
    protected void callbackLoad() {
        if (getContext() instanceof Activity) {
            if (statusBar == StatusBar.HIDE_STATUS_BAR)
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else if (statusBar == StatusBar.SHOW_STATUS_BAR)
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (timeout > 0 && !countdownIsLaunched)
            timeout();
        if (advertisingListener != null)
            advertisingListener.onAdLoaded();
    }

    protected void callbackDisplay() {
        if (advertisingListener != null)
            advertisingListener.onAdDisplayed();
    }

    protected void callbackClick() {
        if (advertisingListener != null)
            advertisingListener.onAdClicked();
    }

    protected void callbackFail(ErrorCode errorCode) {
        warning("Failed: " + errorCode);
        if (advertisingListener != null)
            advertisingListener.onAdFailed(errorCode);
    }

    protected void warning(String message) {
        SDKCfg.logMsg(getClass().getSimpleName() + ": " + message);
    }

    protected void error(String message) {
        SDKCfg.logMsg(getClass().getSimpleName() + " ERROR: " + message);
    }

    /**
     * Posts the request that send builds to the ad server and hands the answer to receive. A
     * failed request cancels the task, so that a caller waiting with get() gets an exception.
     */
    protected class Request extends AsyncTask<Void, Void, Void> {

        /**
         * @param mainThread
         *      Whether the caller waits for the answer on the UI thread; every caller in the SDK
         *      does, with get().
         */
        public Request(boolean mainThread) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpsURLConnection connection = null;
            try {
                send.buildJson();
                connection = receive.openConnection(new URL(SDKCfg.URL_SERVER));
                if (connection == null)
                    throw new IOException("No connection to " + SDKCfg.URL_SERVER);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(send.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                InputStream inputStream = connection.getInputStream();
                receive.readInputStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                error("Request failed: " + e.getMessage());
                cancel(false);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }
    }
}
