/*
 * Parses a video bid response and then resolves it to a media URL. The JSON body holds seatbid
 * entries, each with a bid array, and every bid adds a JsonReceive with its cleaned nurl and its
 * size. transactionVAST then fetches the first entry's URL over HTTPS and parses the XML reply. It
 * walks Ad, InLine, Creatives, Creative, Linear and MediaFiles down to MediaFile and writes the
 * media URL back into entry 0. If that fetch reports failure, every entry is dropped.
 */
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

        try {
            JSONObject jObject = new JSONObject(request);
            // getJSONArray throws if seatbid is missing, and the catch below is reached before any
            // bid has been added in this call.
            JSONArray arraySeatBid = jObject.getJSONArray(JsonType.seatbid.toString());

            for (int i = 0; i < arraySeatBid.length(); i++) {

                JSONObject objectSeatBid = arraySeatBid.getJSONObject(i);
                JSONArray firstArray = objectSeatBid.getJSONArray(JsonType.bid.toString());

                for(int j = 0; j < firstArray.length(); j++) {

                    JSONObject objectBid = firstArray.getJSONObject(j);

                    int width = objectBid.getInt(JsonType.w.toString());
                    int height = objectBid.getInt(JsonType.h.toString());

                    String url = cleanUrl(objectBid.getString(JsonType.nurl.toString()));

                    // For video, target and markup are left empty; only the nurl and the size are
                    // kept.
                    listJson.add(new JsonReceive(url, "","", width, height));

                    warning("JsonReceive n°" + listJson.size() + "\n" + "   -> Url : "
                            + url + "\n" + "   -> Width : "
                            + width + "\n" + "   -> Height : "
                            + height);

                }
            }

        } catch (JSONException e) {
            // A parse error keeps the bids added before it, and the VAST step below still runs if
            // there are any.
            e.printStackTrace();
        }

        // The bid's nurl answers with VAST; entry 0 then holds the media file URL.
        if (!listJson.isEmpty() && !transactionVAST())
            listJson.clear();
    }

    /**
     * Parses the reply into a DOM and starts the descent at the root's children, looking for Ad. A
     * parse failure is only printed and leaves entry 0's URL unchanged, so transactionVAST still
     * returns true with the nurl in place.
     */
    private void readXML(InputStream urlConnectionInputStream) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs so that external entities are never resolved
        try {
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
            // The root element's own name is never checked; only its children are matched against
            // Ad.
            explorationXML(nodeListVast, "Ad");
        }
    }

    /**
     * Maps the name matched at this level to the name expected one level down, so each recursion
     * moves one step along the VAST path. For example, Creative leads to Linear. MediaFiles and
     * any other name lead to MediaFile.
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
        // MediaFile is the name that stops the recursion and causes the URL to be read.
        exploration(nodeList, nodeComparing, searching, "MediaFile");
    }

    /**
     * Recurses into every child named nodeComparing, so all matching branches are visited. At a
     * MediaFile the URL is read from its text, CDATA included. Each non-empty match overwrites the
     * first entry's URL, so the last one found wins; listJson must hold at least one entry.
     */
    private void exploration(NodeList nodeList, String nodeComparing, String searching, String complete){
        for (int s = 0; s < nodeList.getLength(); s++) {
            Node node = nodeList.item(s);
            // Whitespace text nodes and any sibling with another name fail this test and are
            // skipped.
            if(node.getNodeName().equals(nodeComparing)){
                if(node.getNodeName().equals(complete)){
                    String tmpUrl = cleanUrl(node.getTextContent());
                    // If the text is empty after cleanUrl, the URL already stored is kept.
                    if(!tmpUrl.equals(""))
                        listJson.get(0).setUrlResponse(tmpUrl);
                }else
                    explorationXML(node.getChildNodes(), searching);
            }
        }
    }


    /**
     * Fetches entry 0's URL and passes a 200 reply to readXML. It returns false for a malformed
     * URL, any status other than 200 or an exception while reading. It returns true otherwise,
     * including when openConnection gives null or no MediaFile is found.
     */
    public boolean transactionVAST() {
        boolean res = true;
        // open connection
        URL url;
        HttpsURLConnection urlConnection = null;
        try {
            // listJson must not be empty here, or get(0) throws.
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
                // Runs on every path out of the try, including the early return in the catch.
                urlConnection.disconnect();
            }
        }
        return res;
    }



}
