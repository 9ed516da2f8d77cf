/*
 * Image bid request: it adds a banner impression after the base constructor's device probes, and
 * setNbImage stores its count as at.
 */
package com.galrivio.publisher_sdk.Json;

import android.app.Activity;

public class JsonSendImage extends JsonSendAbstract{

    public JsonSendImage(Activity activity){
        super(activity);
        jsonObject.createImpBanner();
    }

    public void setNbImage(int nbImage) {
        jsonObject.setAt(nbImage);
    }
}
