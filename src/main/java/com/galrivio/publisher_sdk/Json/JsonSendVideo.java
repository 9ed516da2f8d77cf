/*
 * Video bid request: it adds a video impression after the base setup, and it overrides both
 * duration setters so that any value of zero or below is stored as 0.
 */
package com.galrivio.publisher_sdk.Json;

import android.app.Activity;

public class JsonSendVideo extends JsonSendAbstract{

    public JsonSendVideo(Activity activity){
        super(activity);
        jsonObject.createImpVideo();
    }

    @Override
    public void setMinDuration(int val){
        // For example, -5 and 0 both store 0, while 30 stores 30.
        if(val > 0)
            jsonObject.setMinDuration(val);
        else
            jsonObject.setMinDuration(0);
    }

    @Override
    public void setMaxDuration(int val){
        if(val > 0)
            jsonObject.setMaxDuration(val);
        else
            jsonObject.setMaxDuration(0);
    }


}
