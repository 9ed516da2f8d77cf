/*
 * Exercises the parsers for ad answers. Each test posts a request built by the matching JsonSend
 * class straight to the test server and passes the response stream to JsonReceiveImage or
 * JsonReceiveVideo. A later readInputStream call on the same parser does not keep earlier results,
 * so reading a bad answer leaves an empty list even after a good one.
 */
package com.galrivio.publisher_sdk.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrivio.HostTest;
import com.galrivio.publisher_sdk.Configs.Dimension;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class JsonReceiveTest extends HostTest {

    private InputStream answer(JsonSendAbstract send, String unitId) throws Exception {
        // Asks for 300x250 and builds the request so that toString yields the JSON to post. The
        // answer echoes that size back as the ad's width and height.
        send.setSize(Dimension.dim300x250, 1);
        send.setUnitId(unitId);
        send.buildJson();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.getUrl()).openConnection();
        // Requesting the output stream with doOutput set turns the request into a POST carrying
        // the JSON body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(send.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection.getInputStream();
    }

    @Test
    public void imageAnswerGivesOneAdPerEntry() throws Exception {
        JsonReceiveImage receive = new JsonReceiveImage();
        receive.readInputStream(answer(new JsonSendImage(activity), "unit-1"));

        assertEquals(1, receive.getListJson().size());
        JsonReceive ad = receive.getListJson().get(0);
        assertEquals(server.getUrl() + "creative.png", ad.getUrlResponse());
        assertEquals(server.getUrl() + "click?unit=unit-1", ad.getTarget());
        assertTrue(ad.getMarkup().contains("creative.png"));
        assertEquals(300, ad.getWidth());
        assertEquals(250, ad.getHeight());

        receive.readInputStream(new ByteArrayInputStream("not json".getBytes(StandardCharsets.UTF_8)));
        assertTrue(receive.getListJson().isEmpty());
    }

    @Test
    public void videoBidIsResolvedThroughItsVast() throws Exception {
        JsonReceiveVideo receive = new JsonReceiveVideo();
        // The video parser follows the bid's nurl to a VAST document and keeps its MediaFile URL,
        // which carries the unit id as its query.
        receive.readInputStream(answer(new JsonSendVideo(activity), "unit-1"));

        assertEquals(1, receive.getListJson().size());
        assertEquals(server.getUrl() + "media.mp4?unit=unit-1", receive.getListJson().get(0).getUrlResponse());
        assertEquals(300, receive.getListJson().get(0).getWidth());
    }

    @Test
    public void videoBidWithoutUsableVastIsDropped() throws Exception {
        JsonReceiveVideo receive = new JsonReceiveVideo();
        // Three dead ends must each drop the bid: no bid at all for an empty unit id, an nurl the
        // server answers with an error, and an http URL on localhost's default port.
        receive.readInputStream(answer(new JsonSendVideo(activity), ""));
        assertTrue(receive.getListJson().isEmpty());

        // A minimal hand-written bid with a 1x1 size and only an nurl, which format fills with the
        // URL to try.
        String bid = "{\"seatbid\":[{\"bid\":[{\"w\":1,\"h\":1,\"nurl\":\"%s\"}]}]}";
        receive.readInputStream(new ByteArrayInputStream(String.format(bid, server.getUrl() + "missing").getBytes(StandardCharsets.UTF_8)));
        assertTrue(receive.getListJson().isEmpty());
        receive.readInputStream(new ByteArrayInputStream(String.format(bid, "http://localhost/vast").getBytes(StandardCharsets.UTF_8)));
        assertTrue(receive.getListJson().isEmpty());
    }
}
