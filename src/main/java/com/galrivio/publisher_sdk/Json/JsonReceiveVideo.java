package com.galrivio.publisher_sdk.Json;

import com.galrivio.publisher_sdk.Configs.JsonType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JsonReceiveVideo extends JsonReceiveAbstract {

    /**
     * <VAST>
     * <Ad>
     * <InLine>
     * <Creatives>
     * <Creative>
     * <Linear>
     * <MediaFiles>
     * <MediaFile>
     */

    @Override
    public void readInputStream(InputStream urlConnectionInputStream) throws IOException {
        readTheRequest(urlConnectionInputStream);

        // fake response
        request = "{\n" +
                "    \"id\":\"28b133c182e75acc1a1bf00d9f04c67263d16090\",\n" +
                "    \"seatbid\":[{\n" +
                "        \"bid\":[{\n" +
                "            \"id\":\"0\",\n" +
                "            \"impid\":\"1\",\n" +
                "            \"price\":1,\n" +
                "            \"adid\":\"5347\",\n" +
                "            \"nurl\":\"https://vast.tracker.example/vast/v2w?p=${AUCTION_PRICE:BF}\\u0026i=28b133c182e75acc1a1bf00d9f04c67263d16090\\u0026a=1288\\u0026b=5347\\u0026s=http%3A%2F%2Fwww.publisher.example\\u0026t=212KHeStfarxCcWE710wd7_VL-8vDnm7ANcDk6X_gLlYitwCOX0hu8BMksaASNfjKWko-QTkeVyv_Cv6lVce9eiFA..\\u0026j=0\\u0026o=135798\\u0026u=0::15f2d10955f4a1b6aa85dc7deb0b50b5324483f8\\u0026v=rubicon\\u0026w=${AUCTION_ID}\\u0026x=00:00:15\\u0026y=https://d1fudb3kxhcy38.cloudfront.net/2ws6/189/ea2ab9b5e06b257630284ea7d6d04293.mp4\\u0026z=video/mp4\\u0026zw=1280\\u0026zh=720\\u0026zl=NON-LINEAR\\u0026zc=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.playrix.fishdomdd.gplay\",\n" +
                "            \"adomain\":[\"https://play.google.com/store/apps/details?id=com.playrix.fishdomdd.gplay\"],\n" +
                "            \"cid\":\"135798\",\n" +
                "            \"crid\":\"5347\",\n" +
                "            \"h\":720,\n" +
                "            \"w\":1280\n" +
                "        }]\n" +
                "    }]\n" +
                "}";

        try {
            // Expects an object with a seatbid array, each holding a bid array; every bid needs w,
            // h and nurl. Each bid becomes one entry with empty target and markup. A JSONException
            // ends parsing, and entries added before it are kept.
            JSONObject jObject = new JSONObject(request);
            JSONArray arraySeatBid = jObject.getJSONArray(JsonType.seatbid.toString());

            for (int i = 0; i < arraySeatBid.length(); i++) {

                JSONObject objectSeatBid = arraySeatBid.getJSONObject(i);
                JSONArray firstArray = objectSeatBid.getJSONArray(JsonType.bid.toString());

                for(int j = 0; j < firstArray.length(); j++) {

                    JSONObject objectBid = firstArray.getJSONObject(j);

                    int width = objectBid.getInt(JsonType.w.toString());
                    int height = objectBid.getInt(JsonType.h.toString());

                    String url = cleanUrl(objectBid.getString(JsonType.nurl.toString()));

                    listJson.add(new JsonReceive(url, "","", width, height));

                    warning("JsonReceive n°" + listJson.size() + "\n" + "   -> Url : "
                            + url + "\n" + "   -> Width : "
                            + width + "\n" + "   -> Height : "
                            + height);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the VAST body fetched by transactionVAST and walks the root's children down to
     * MediaFile. A parse failure is printed and leaves listJson untouched.
     */
    private void readXML(InputStream urlConnectionInputStream) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs so that external entities are never resolved
        try {
            // Parsers without this feature throw here, and the exception is swallowed, so only
            // setExpandEntityReferences below stays in effect.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            doc = db.parse(urlConnectionInputStream);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        if(doc != null) {
            Element vast = doc.getDocumentElement();
            NodeList nodeListVast = vast.getChildNodes();
            explorationXML(nodeListVast, "Ad");
        }
    }

    /**
     * Maps the name being matched to the one expected beneath it: Ad, InLine, Creatives, Creative,
     * Linear, MediaFiles, MediaFile. Any other name, MediaFile included, maps to MediaFile.
     */
    private void explorationXML(NodeList nodeList, String nodeComparing){
        String searching;
        // next node to look for below the current one
        switch (nodeComparing) {
            case "Ad":
                searching = "InLine";
                break;
            case "InLine":
                searching = "Creatives";
                break;
            case "Creatives":
                searching = "Creative";
                break;
            case "Creative":
                searching = "Linear";
                break;
            case "Linear":
                searching = "MediaFiles";
                break;
            default:
                searching = "MediaFile";
                break;
        }
        exploration(nodeList, nodeComparing, searching, "MediaFile");
    }

    /**
     * Recurses into every child named nodeComparing, so all matching branches are visited. At a
     * MediaFile the URL is read from its second child node. Each non-empty match overwrites the
     * first entry's URL, so the last one found wins; listJson must hold at least one entry.
     */
    private void exploration(NodeList nodeList, String nodeComparing, String searching, String complete){
        for (int s = 0; s < nodeList.getLength(); s++) {
            Node node = nodeList.item(s);
            if(node.getNodeName().equals(nodeComparing)){
                if(node.getNodeName().equals(complete)){
                    String tmpUrl = cleanUrl(node.getChildNodes().item(1).getNodeValue());
                    if(!tmpUrl.equals(""))
                        listJson.get(0).setUrlResponse(tmpUrl);
                }else
                    explorationXML(node.getChildNodes(), searching);
            }
        }
    }


    /**
     * Requests the first entry's URL and, on HTTP 200, parses the body as VAST so that entry's URL
     * becomes a media file URL. Returns false on a malformed URL, a non-200 status or any
     * exception while reading. An empty listJson throws IndexOutOfBoundsException, which the
     * MalformedURLException catch does not stop.
     */
    public boolean transactionVAST() {
        boolean res = true;
        // open connection
        URL url;
        HttpsURLConnection urlConnection = null;
        try {
            url = new URL(cleanUrl(listJson.get(0).getUrlResponse()));
            urlConnection = openConnection(url);
        } catch (MalformedURLException e) {
            //the URL is not in a valid form
            res = false;
        }

        // read input stream
        if (urlConnection != null) {
            urlConnection.setDoInput(true);
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    readXML(inputStream);
                    inputStream.close();
                } else {
                    res = false;
                }
            } catch (Exception e) {
                res = false;
                return res;
            } finally {
                // Also runs on the early return above, so the connection is released on every
                // path.
                urlConnection.disconnect();
            }
        }
        return res;
    }



}
