package com.galrivio.publisher_sdk.Json;

import com.galrivio.publisher_sdk.Configs.SDKCfg;

/**
 * Base of the request and answer objects: the ad size in pixels and the SDK's log.
 */
public abstract class JsonAbstract {

    protected int width;
    protected int height;

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    protected void warning(String message) {
        SDKCfg.logMsg(getClass().getSimpleName() + ": " + message);
    }
}
