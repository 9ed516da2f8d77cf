/*
 * Tests MoPubEventHelper's self-contained parts. It checks which extras maps and bundles count as
 * valid and how the unit id is read from them. It also checks the dimension fallback, the
 * dp-to-pixel and close-button sizes on an xhdpi screen, and the device id as an uppercase MD5 of
 * ANDROID_ID.
 */
package com.galrivio.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.Settings;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.Dimension;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * xhdpi gives a density of 2, so dpToPx(20) is 40.
 */
@Config(qualifiers = "xhdpi")
public class MoPubEventHelperTest extends HostTest {

    @Test
    public void extrasAreValidOnlyWithLayoutAndAdView() {
        MoPubEventHelper helper = new MoPubEventHelper(activity);
        Map<String, Object> map = new HashMap<>();
        map.put("relative_layout_id", 7);
        map.put("unitId", 42);
        assertFalse(helper.isValidMapParams(map));
        assertFalse(helper.isValidMapParams(null));
        map.put("relative_ads_view", 8);
        assertTrue(helper.isValidMapParams(map));
        helper.setMapParams(map);
        // The Integer 42 comes back as the string "42".
        assertEquals("42", helper.getMapParamsUnitId());

        Bundle bundle = new Bundle();
        bundle.putInt("relative_ads_view", 8);
        assertFalse(helper.isValidExtraParams(bundle));
        assertFalse(helper.isValidExtraParams(null));
        bundle.putInt("relative_layout_id", 7);
        assertTrue(helper.isValidExtraParams(bundle));
        helper.setExtraParams(bundle);
        assertEquals("", helper.getAllParamsUnitId());
        // The bundle is changed after setExtraParams and the next read sees the change, so the
        // helper reads the same bundle rather than a copy of its values; with no unitId it returns
        // an empty string.
        bundle.putString("unitId", "unit-1");
        assertEquals("unit-1", helper.getAllParamsUnitId());
    }

    @Test
    public void valuesAreComputedFromTheirInputs() throws Exception {
        MoPubEventHelper helper = new MoPubEventHelper(activity);
        assertEquals(Dimension.dim728x90, helper.getDimension("dim728x90"));
        // An unknown name and null both fall back to dim320x50.
        assertEquals(Dimension.dim320x50, helper.getDimension("dim1x1"));
        assertEquals(Dimension.dim320x50, helper.getDimension(null));
        assertEquals(40, helper.dpToPx(20));
        assertEquals(40, helper.getCloseButtonLayout(10, 10).width);
        assertEquals(50, helper.getCloseButtonLayoutUnity(5, 5).height);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a1b2c3".getBytes());
        // %032X with a positive BigInteger gives 32 uppercase hex digits, zero-padded on the left.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), helper.getDeviceID());
    }
}
