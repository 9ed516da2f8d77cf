/*
 * Parses an image ad response into listJson, which is cleared first so that only this response's
 * ads remain. After readTheRequest, request is parsed as a JSON array. Each entry gives its w and
 * h, plus an adm string that is itself a JSON object holding banner, target and markup. Each entry
 * becomes one JsonReceive and is logged.
 */
package com.galrivio.publisher_sdk.Json;

import com.galrivio.publisher_sdk.Configs.JsonType;
import com.galrivio.publisher_sdk.Configs.SDKCfg;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReceiveImage extends JsonReceiveAbstract {

    @Override
    public void readInputStream(InputStream urlConnectionInputStream) throws IOException {
        readTheRequest(urlConnectionInputStream);
        listJson.clear();
        try {
            JSONArray arrayInfos = new JSONArray(request);
            if (SDKCfg.DUMP_VERBOSE) warning("RAW: " + request);
            for (int i = 0; i < arrayInfos.length(); i++) {
                JSONObject objectInfo = arrayInfos.getJSONObject(i);
                int width = objectInfo.getInt(JsonType.w.toString());
                int height = objectInfo.getInt(JsonType.h.toString());
                String adm = objectInfo.getString(JsonType.adm.toString());
                // adm holds a second JSON document as a string, so it has to be parsed again to
                // reach banner, target and markup.
                JSONObject objectAdm = new JSONObject(adm);

                String url = cleanUrl(objectAdm.getString(JsonType.banner.toString()));
                String target = cleanUrl(objectAdm.getString(JsonType.target.toString()));
                String markup = objectAdm.getString(JsonType.markup.toString());

                listJson.add(new JsonReceive(url, target, markup, width, height));

                // fix for too long display
                String shortTarget = target;
                // Only the logged copy is cut to 100 characters; the target stored in listJson
                // stays whole.
                if (target != null && target.length() > 100) {
                    shortTarget = target.substring(0,100);
                }

                warning("JsonReceive n°" + listJson.size() + "\n" + "   -> Url : "
                        + url + "\n" + "   -> Target : "
                        + shortTarget
                        + "\n" + "   -> Markup : "
                        + markup
                        + "\n" + "   -> Width w: "
                        + width + "\n" + "   -> Height h: "
                        + height);

            }
        } catch (JSONException e) {
            // A malformed array or a missing key stops parsing at that entry. Entries added before
            // it stay in listJson, and no exception reaches the caller.
            e.printStackTrace();
        }
    }
}
