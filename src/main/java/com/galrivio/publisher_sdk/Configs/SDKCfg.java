package com.galrivio.publisher_sdk.Configs;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class SDKCfg {

    public static final String LATEST_SDK = "1.2.4";

    private static String LOG_TAG = "AOC-SDK";
    public static boolean DUMP_VERBOSE = false;
    /**
     * The ad server's HTTPS address, to which every ad request is posted. No server is named by
     * default: the host app sets it.
     */
    public static String URL_SERVER = null;

    /**
     * Shared by all callers; the first id handed out is 10000.
     */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(10000);

    private SDKCfg() {

    }

    /**
     * Log output of all customized debugging tools.
     *
     * @param message
     *      The message you would like logged.
     */
    public static void logMsg(String message) {
        Date today = new Date();
        // hh together with aaa gives a 12-hour clock, for example 03:07:09,042 PM. A new formatter
        // on each call means no SimpleDateFormat is shared between threads.
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss,SSS aaa");
        // This logs at debug level every time; DUMP_VERBOSE is not checked here.
        Log.d(LOG_TAG, "[ " + dt.format(today) + ", Ver: " + SDKCfg.LATEST_SDK + " ] " + message);
    }

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return
     *      A generated ID value.
     */
    public static int generateViewId() {
        // The loop retries whenever another thread changed the counter first, so two callers never
        // get the same id.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
