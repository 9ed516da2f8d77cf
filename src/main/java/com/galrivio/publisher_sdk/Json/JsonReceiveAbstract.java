package com.galrivio.publisher_sdk.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads the ad server's answer into one JsonReceive per ad.
 */
public abstract class JsonReceiveAbstract extends JsonAbstract {

    protected List<JsonReceive> listJson = new ArrayList<>();
    /**
     * The raw answer, filled by readTheRequest.
     */
    protected String request;

    public List<JsonReceive> getListJson() {
        return listJson;
    }

    /**
     * Parses the answer that the ad server sent for the request.
     */
    public abstract void readInputStream(InputStream urlConnectionInputStream) throws IOException;

    protected void readTheRequest(InputStream urlConnectionInputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = urlConnectionInputStream.read(buffer)) != -1)
            out.write(buffer, 0, n);
        request = new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Never null: a missing URL becomes an empty string, and surrounding blanks are dropped.
     */
    protected String cleanUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * Only HTTPS is spoken to the ad server and its trackers; any other URL is refused as
     * malformed. An I/O failure while opening gives null.
     */
    public HttpsURLConnection openConnection(URL url) throws MalformedURLException {
        if (!"https".equals(url.getProtocol()))
            throw new MalformedURLException("Not an HTTPS URL: " + url);
        try {
            return (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            warning("Connection failed: " + e.getMessage());
            return null;
        }
    }
}
