/*
 * Checks what JsonSendImage puts into the request it builds, by parsing toString back as JSON: the
 * impression, the device with its geolocation, the app and the user. The default time zone is
 * changed to drive utcoffset, so restoreTimeZone puts the original back after each test for the
 * benefit of later tests in the same JVM. Location is only reported once ACCESS_FINE_LOCATION is
 * granted; before that the geo object still exists with lat 0.
 */
package com.galrivio.publisher_sdk.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.Dimension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class JsonSendTest extends HostTest {

    /**
     * JUnit 4 creates a fresh instance for each test, so this captures the zone as it was before
     * the test changes it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void imageRequestCarriesImpressionDeviceAppAndUser() throws Exception {
        // GMT+01:00 produces the utcoffset of 60 minutes checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        LocationManager locationManager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
        JsonSendImage notPermitted = new JsonSendImage(activity);
        notPermitted.buildJson();
        // A location is simulated, but without the permission lat must still read 0.
        assertEquals(0, new JSONObject(notPermitted.toString()).getJSONObject("device").getJSONObject("geo").getDouble("lat"), 0);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JsonSendImage send = new JsonSendImage(activity);
        send.setSize(Dimension.dim320x50, 1);
        send.setUnitId("unit-1");
        // Each setter below is echoed in the request: instl 0, js 0, gender F and yob 1990.
        send.setInterstitial(0);
        send.setJs(false);
        send.setGender("F");
        send.setYearOfBirth(1990);
        send.buildJson();

        JSONObject json = new JSONObject(send.toString());
        JSONObject imp = json.getJSONArray("imp").getJSONObject(0);
        assertEquals("unit-1", imp.getString("id"));
        assertEquals(0, imp.getInt("instl"));
        assertEquals(320, imp.getJSONObject("banner").getInt("w"));
        assertEquals(50, imp.getJSONObject("banner").getInt("h"));
        // Both mime lists are compared as JSON text, so their order matters as well as their
        // content.
        assertEquals(new JSONArray("[\"image/gif\",\"image/jpeg\",\"image/png\",\"text/plain\"]").toString(),
                imp.getJSONObject("banner").getJSONArray("mimes").toString());

        JSONObject device = json.getJSONObject("device");
        assertEquals(3, device.getInt("connectiontype"));
        assertEquals(Build.MANUFACTURER, device.getString("make"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("Android", device.getString("os"));
        assertFalse(device.getString("ua").isEmpty());
        assertEquals(0, device.getInt("js"));
        assertEquals(4, device.getInt("devicetype"));
        JSONObject geo = device.getJSONObject("geo");
        assertEquals(48.85, geo.getDouble("lat"), 0);
        assertEquals(2.35, geo.getDouble("lon"), 0);
        assertEquals(1, geo.getInt("type"));
        assertEquals(60, geo.getInt("utcoffset"));

        JSONObject app = json.getJSONObject("app");
        // By default the app name must equal the string of the label resource. Once labelRes is 0,
        // a request built afterwards must use the literal nonLocalizedLabel instead.
        assertEquals(activity.getString(android.R.string.untitled), app.getString("name"));
        assertEquals(activity.getPackageName(), app.getString("bundle"));
        assertEquals("F", json.getJSONObject("user").getString("gender"));
        assertEquals(1990, json.getJSONObject("user").getInt("yob"));

        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = "Host";
        JsonSendImage literalLabel = new JsonSendImage(activity);
        literalLabel.buildJson();
        assertEquals("Host", new JSONObject(literalLabel.toString()).getJSONObject("app").getString("name"));
    }
}
