/*
 * Holds one ad taken from a bid response: the creative URL, the click target, the markup and the
 * pixel size, all set once by the constructor. Only the URL has a setter, which the video parser
 * uses to replace the bid's URL with the media file URL read from the VAST reply.
 */
package com.galrivio.publisher_sdk.Json;

public class JsonReceive {

    private String urlResponse = "";
    private String markup = "";
    private String target = "";
    private int width = 0;
    private int height = 0;

    public JsonReceive(String urlResponse, String target, String markup, int width, int height) {
        this.urlResponse = urlResponse;
        this.target = target;
        this.markup = markup;
        this.width = width;
        this.height = height;
    }

    public String getTarget() {
        return this.target;
    }

    public String getUrlResponse() {
        return this.urlResponse;
    }

    public String getMarkup() {
        return this.markup;
    }

    public int getWidth() { return this.width; }

    public int getHeight() { return this.height; }

    public void setUrlResponse(String urlResponse) {
        this.urlResponse = urlResponse;
    }

}
