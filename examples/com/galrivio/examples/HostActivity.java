package com.galrivio.examples;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * The host app's Activity: its content view is a RelativeLayout, where the ads go. The app's label
 * is one of the platform's strings, since this host has no resources of its own.
 */
public class HostActivity extends Activity {

    public RelativeLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApplicationInfo().labelRes = android.R.string.untitled;
        layout = new RelativeLayout(this);
        layout.setId(android.R.id.primary);
        setContentView(layout);
    }
}
