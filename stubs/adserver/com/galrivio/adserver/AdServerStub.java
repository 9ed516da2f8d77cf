// Stand-in for the ad server: HTTPS on localhost with the self-signed certificate kept beside it
// (stubs/adserver/localhost.p12). It answers the SDK's OpenRTB POST with one placeholder ad for the
// impression it was asked for, serves that ad's PNG creative and the VAST document of a video bid.
// The URLs it builds use the address it was reached at. Start by hand: AdServerStub PORT.
package com.galrivio.adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServerStub {

    private static final String KEYSTORE = "stubs/adserver/localhost.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    private AdServerStub(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts the server on localhost; port 0 takes a free one.
     */
    public static AdServerStub start(int port) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", AdServerStub::handle);
        server.start();
        return new AdServerStub(server);
    }

    /**
     * Makes this JVM trust the stand-in's certificate, as a device trusts the real server's.
     */
    public static void trustCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && "/".equals(path)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String answer;
                try {
                    answer = answer(JsonParser.parseString(body).getAsJsonObject(), base);
                } catch (RuntimeException e) {
                    send(exchange, 400, "text/plain", "Not an OpenRTB request".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if ("/creative.png".equals(path)) {
                BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(0xFF8800));
                graphics.fillRect(0, 0, 320, 50);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                // Sent as plain bytes: for image/png the JVM that hosts the SDK here would hand
                // URL.getContent() an AWT image, where Android hands it a stream.
                send(exchange, 200, "application/octet-stream", png.toByteArray());
            } else if ("/vast".equals(path)) {
                String vast = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad><InLine>"
                        + "<Creatives><Creative><Linear><MediaFiles>"
                        + "<MediaFile delivery=\"progressive\" type=\"video/mp4\">"
                        + "<![CDATA[" + base + "media.mp4?" + query + "]]>"
                        + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
                send(exchange, 200, "application/xml", vast.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * One ad for the first impression: a banner array or a video bid response. No unit id, no ad.
     */
    private static String answer(JsonObject request, String base) {
        JsonObject imp = request.getAsJsonArray("imp").get(0).getAsJsonObject();
        String unitId = imp.get("id").getAsString();
        String unit = "unit=" + URLEncoder.encode(unitId, StandardCharsets.UTF_8);
        boolean banner = imp.has("banner");
        JsonObject format = imp.getAsJsonObject(banner ? "banner" : "video");

        JsonObject ad = new JsonObject();
        ad.add("w", format.get("w"));
        ad.add("h", format.get("h"));
        JsonArray ads = new JsonArray();
        if (banner) {
            JsonObject adm = new JsonObject();
            adm.addProperty("banner", base + "creative.png");
            adm.addProperty("target", base + "click?" + unit);
            adm.addProperty("markup", "<a href=\"" + base + "click?" + unit + "\"><img src=\"" + base + "creative.png\"/></a>");
            ad.addProperty("adm", adm.toString());
            if (!unitId.isEmpty())
                ads.add(ad);
            return ads.toString();
        }
        ad.addProperty("id", "1");
        ad.addProperty("impid", unitId);
        ad.addProperty("nurl", base + "vast?" + unit);
        JsonObject seatBid = new JsonObject();
        seatBid.add("bid", ads);
        JsonArray seatBids = new JsonArray();
        if (!unitId.isEmpty()) {
            ads.add(ad);
            seatBids.add(seatBid);
        }
        JsonObject response = new JsonObject();
        response.add("id", request.get("id"));
        response.add("seatbid", seatBids);
        return response.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        AdServerStub stub = start(Integer.parseInt(args[0]));
        System.out.println("Ad server stand-in at " + stub.getUrl());
    }
}
