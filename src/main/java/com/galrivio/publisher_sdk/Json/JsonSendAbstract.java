/*
 * Builds the JSON bid request for an ad. The constructor gathers device, connection, location and
 * app details into a JsonSend object, and setSize picks the ad width and height. buildJson then
 * copies that size in and serializes everything with Gson into jsonString, which toString returns.
 * Subclasses add the impression type, and callers set ids and options through the setters. Those
 * setters and setSize must run before buildJson to appear in the string. The advertising id is
 * filled by a background task and can be missing if buildJson runs before the task ends.
 */
package com.galrivio.publisher_sdk.Json;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galrivio.publisher_sdk.Configs.Dimension;
import com.galrivio.publisher_sdk.Configs.JsonSend;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public abstract class JsonSendAbstract extends JsonAbstract {

    /**
     * Records the last size requested; width and height change only in setSize, analyseDimension
     * and setBannerStandard.
     */
    protected Dimension dimension = Dimension.dim320x80;
    protected Activity activity;
    /**
     * Shared by the constructor's probes, the setters and the GetDeviceId task, which writes to it
     * from a background thread.
     */
    protected JsonSend jsonObject = new JsonSend();
    /**
     * Null until buildJson runs, so toString returns null before then.
     */
    protected String jsonString;

    protected JsonSendAbstract(Activity activity) {
        super();
        this.activity = activity;
        // Runs before any subclass constructor body, so the device data is in place before the
        // subclass adds its impression. It needs activity already assigned, because every probe
        // reads it.
        initInfo();
    }

    /**
     * The size is copied only at build time, so a later setSize reaches the JSON only on the next
     * buildJson.
     */
    public void buildJson() {
        jsonObject.setWidth(width);
        jsonObject.setHeight(height);

        Gson gson = new Gson();
        jsonString = gson.toJson(jsonObject);

    }

    protected void initInfo() {
        initInfoDevice();
        initInfoApp();
    }

    private void initInfoDevice() {
        initInfoMachine();
        initInfoConnection();
        initInfoLocalisation();
    }
    private void initInfoApp() {
        jsonObject.setAppName(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        jsonObject.setBundle(activity.getApplicationContext().getPackageName());
    }

    private void initInfoMachine() {

        // the advertising id is set when its lookup ends; the UI thread does not wait for it
        new GetDeviceId().execute();

        jsonObject.setMake(Build.MANUFACTURER);
        jsonObject.setModel(Build.MODEL);

        jsonObject.setOs("Android");
        jsonObject.setOsv(Build.VERSION.RELEASE);

        // The WebView is created only to read the user agent string that the device's web view
        // sends.
        WebSettings webSettings = new WebView(this.activity).getSettings();
        String userAgent = webSettings.getUserAgentString();

        jsonObject.setUa(userAgent);

        initTypeDevice();
        initIpAddress();
    }

    private void initTypeDevice() {
        // Large and xlarge screens report device type 5 and all others 4.
        boolean xlarge = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge) {
            jsonObject.setDevicetype(5);
        } else {
            jsonObject.setDevicetype(4);
        }
    }

    /**
     * Walks every interface and every non-loopback address. Each IPv4 address found overwrites the
     * one before, so the last one in enumeration order is sent. Any failure leaves ip as it was.
     */
    private void initIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // The IPv6 text form contains a colon and the IPv4 form does not, which is
                        // enough to tell them apart.
                        boolean isIPv4 = sAddr.indexOf(':')<0;
                        if (isIPv4) {
                            // Ipv4
                            jsonObject.setIp(sAddr);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void initInfoConnection() {
        //Type of connectivity
        int networkType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();
            if (networkinfo != null) {
                // TYPE_WIFI becomes 2, and TYPE_MOBILE plus the mobile sub-types 2 to 5 (MMS,
                // SUPL, DUN, HIPRI) become 3. Other types keep their raw value, and no active
                // network gives 0.
                networkType = networkinfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    networkType = 2;
                } else if (networkType == ConnectivityManager.TYPE_MOBILE || (networkType <= ConnectivityManager.TYPE_MOBILE_HIPRI && networkType >= ConnectivityManager.TYPE_MOBILE_MMS)) {
                    networkType = 3;
                }
            }
        }

        jsonObject.setConnectiontype(networkType);
    }

    /**
     * Sets coordinates, source type, postal code and country from the most accurate last-known
     * fix, if there is one. The UTC offset is set even when there is no location.
     */
    private void initInfoLocalisation() {
        List<Address> addresses = null;
        Geocoder gcd = new Geocoder(activity, Locale.getDefault());
        LocationManager locaMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = getLastKnownLocation(locaMgr);
        if (location != null) {
            jsonObject.setLon(location.getLongitude());
            jsonObject.setLat(location.getLatitude());
            try {
                // An IOException from this lookup skips the source type as well as zip and
                // country, but lon and lat are already set by then.
                addresses = gcd.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                int sourceLocation;
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    // GPS
                    sourceLocation = 1;
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    // Network
                    sourceLocation = 2;
                } else {
                    // Unknown
                    sourceLocation = 4;
                }

                jsonObject.setType(sourceLocation);

                if (addresses != null && addresses.size() > 0) {
                    jsonObject.setZip(addresses.get(0).getPostalCode());
                    jsonObject.setCountry(addresses.get(0).getCountryCode());
                }
            } catch (IOException ex) {
            }
        }

        // Uses the raw offset in minutes, without daylight saving; for example, UTC+1 gives
        // 3600000 / 60000 = 60.
        jsonObject.setUtcOffset(TimeZone.getDefault().getRawOffset() / 60000);
    }

    /**
     * Returns the last-known fix with the smallest accuracy radius across enabled providers. It
     * returns null without a location permission, without a LocationManager or when no provider
     * has a fix.
     */
    private Location getLastKnownLocation(LocationManager locationManager) {
        Location bestLocation = null;
        if (locationManager != null) {
            List<String> providers = locationManager.getProviders(true);

            if ((ActivityCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) ||
                    ActivityCompat.checkSelfPermission(activity, permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                for (String provider : providers) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    // While no fix is held, each provider's result is taken as it is, null
                    // included, so the first non-null fix always lands here. After that, only a
                    // strictly smaller accuracy value replaces it.
                    if (bestLocation == null) {
                        bestLocation = l;
                    } else if (l != null && l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
            }

        }
        return bestLocation;
    }

    /**
     * Looks up the advertising id off the UI thread; if the lookup fails, the id is set to an
     * empty string.
     */
    private class GetDeviceId extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            String deviceId = "";
            AdvertisingIdClient advertisingIdClient = new AdvertisingIdClient(activity);
            try {
                deviceId = advertisingIdClient.getInfo().getId();
            } catch (Exception ex) {
            }
            jsonObject.setIfa(deviceId);

            return null;
        }
    }


    /**
     * For FULL_SCREEN, it takes the display width and height / nb + 1, then snaps to the nearest
     * standard banner; other dimensions are capped by the display. For example, 1080x1920 with nb
     * 2 gives 1080x961, which snaps to 480x320. nb must not be 0, since dividing by it throws
     * ArithmeticException.
     */
    public void setSize(Dimension dimension, int nb){
        this.dimension = dimension;

        if(dimension == Dimension.FULL_SCREEN){
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            this.width = outMetrics.widthPixels;
            this.height = (outMetrics.heightPixels / nb) + 1;
            setBannerStandard();
        }else{
            analyseDimension(dimension, nb);
        }
    }

    /**
     * Replaces width and height with the standard size that has the smallest distance key. Calling
     * it directly uses whatever width and height are current.
     */
    public void setBannerStandard(){
        // pattern = width, height
        String[] pattern = {"300,50", "300,250", "320,50",
                "320,480", "480,320",
                "640,100", "728,90",
                "768,1024", "1024,768",
                "1200,628"};

        // distance, pattern
        Map<Integer, String> map = new TreeMap<>();

        // distance between the current size and each standard size
        int result = 0;
        int x = 0;
        int y = 0;
        for(String pat: pattern){
            String [] dim = pat.split(",");
            x = Integer.parseInt(dim[0]);
            y = Integer.parseInt(dim[1]);

            // The distance is the gap between the width difference and the height difference, not
            // their sum, so a size off by the same amount on both axes scores 0. For 1080x961,
            // 1024,768 scores |56 - 193| = 137, while 480,320 scores |600 - 641| = 41 and wins.
            result = Math.abs(Math.abs(this.width - x) - Math.abs(this.height - y));

            // Equal distances share a key, so a later pattern replaces an earlier one in the map.
            map.put(result, pat);
        }

        warning("StandardBanner: " + this.width + " x " + this.height);
        // keeps the closest standard size only
        for (int key : map.keySet()) {
            String [] dim = map.get(key).split(",");
            x = Integer.parseInt(dim[0]);
            y = Integer.parseInt(dim[1]);

            warning("StandardBanner: " + x + " x " + y);
            this.width = x;
            this.height = y;
            break;
        }
    }

    /**
     * Reads the size from the constant's text after its first three characters. For a constant
     * whose text is dim320x80, this gives 320 and 80. Each value is then capped by the screen: the
     * width by its pixel width and the height by height / nb + 1. No snapping to a standard size
     * happens here.
     */
    private void analyseDimension(Dimension dimension, int nb){
        String dimString = dimension.toString();
        String[] dimStrings = dimString.substring(3, dimString.length()).split("x");

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        this.width = Math.min(Integer.parseInt(dimStrings[0]), outMetrics.widthPixels);
        this.height = Math.min(Integer.parseInt(dimStrings[1]), (outMetrics.heightPixels / nb) + 1);
    }

    @Override
    public String toString(){
        return jsonString;
    }

    public void setInterstitial(int interstitial) {
        jsonObject.setInterstitial(interstitial);
    }

    public void setYearOfBirth(int yearOfBirth) {
        jsonObject.setYob(yearOfBirth);
    }

    public void setGender(String gender) {
        jsonObject.setGender(gender);
    }

    public void setUnitId(String unitId) {
        jsonObject.setUnitId(unitId);
    }

    public void setMainId(String mainId) {
        jsonObject.setMainId(mainId);
    }

    public void setAppId(String idApplication) {
        jsonObject.setAppId(idApplication);
    }

    public void setJs(boolean val) {
        jsonObject.setJs(val);
    }

    /**
     * Stored exactly as given here; the video subclass overrides this and its max counterpart.
     */
    public void setMinDuration(int val){
        jsonObject.setMinDuration(val);
    }

    public void setMaxDuration(int val){
        jsonObject.setMaxDuration(val);
    }

    public Dimension getDimension() { return dimension; }

    public Activity getJSONActivity() { return activity; }


}
