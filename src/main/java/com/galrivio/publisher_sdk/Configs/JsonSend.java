/*
 * Holds an OpenRTB bid request as nested objects whose lowercase field names, such as instl, battr
 * and yob, follow the protocol's keys. The request has one impression (banner or video), a device
 * with geo, an app with a publisher, a user, an auction type and a request id. The constructor
 * fills in defaults but leaves imp unset, so createImpBanner() or createImpVideo() must run before
 * any impression setter (unit id, interstitial, battr, mimes, size, durations), since those
 * setters dereference imp[0]. Each setter writes straight into the private fields of the nested
 * objects, which Java lets the enclosing class reach. Creating an impression again replaces it and
 * drops its earlier values.
 */
package com.galrivio.publisher_sdk.Configs;

/**
 * This class formats the data for submission, according to the OpenRTB protocol.
 */
public class JsonSend {

    /**
     * Request id, set through setMainId; it is distinct from the impression id that setUnitId
     * sets.
     */
    private String id;
    /**
     * Holds at most one impression, created by createImpBanner or createImpVideo; it is null until
     * one of them runs.
     */
    private JsonImpAbstract[] imp;
    /**
     * Set to 1 by the constructor; setAt overrides it.
     */
    private int at;
    private JsonDevice device;
    private JsonApp app;
    private JsonUser user;

    /**
     * These are inner (non-static) classes, so each instance is bound to the JsonSend that created
     * it. Here id receives the unit id and instl the interstitial flag, and both start empty or 0.
     */
    public abstract class JsonImpAbstract {
        private String id;
        private int instl;

        public JsonImpAbstract() {
            this.id = "";
            this.instl = 0;
        }
    }

    public class JsonImpBanner extends JsonImpAbstract {
        private JsonBanner banner;

        public JsonImpBanner() {
            this.banner = new JsonBanner();
        }

        public class JsonBanner {
            private int[] battr;
            private String[] mimes;
            private int h;
            private int w;

            public JsonBanner() {
                this.battr = new int[]{};
                // This default list equals the one setJs(true) sets and matches js = 1 in
                // JsonDevice; setJs(false) narrows it.
                this.mimes = new String[]{"application/javascript", "image/gif", "image/jpeg",
                        "image/png", "text/html", "text/javascript", "text/plain"};
                this.h = 0;
                this.w = 0;
            }
        }
    }

    /**
     * A video impression carries duration limits but no mimes, so setMimes leaves it unchanged.
     */
    public class JsonImpVideo extends JsonImpAbstract {
        private JsonVideo video;

        public JsonImpVideo() {
            this.video = new JsonVideo();
        }

        public class JsonVideo {
            private int[] battr;
            private int h;
            private int w;
            private int minduration;
            private int maxduration;

            public JsonVideo() {
                this.battr = new int[]{};
                this.h = 0;
                this.w = 0;
                this.minduration = 0;
                this.maxduration = 0;
            }
        }
    }

    public class JsonDevice {

        private int connectiontype;
        private int devicetype;
        private JsonGeo geo;
        private String ip;
        private int js;
        private String make;
        private String model;
        private String os;
        private String osv;
        private String ua;
        private String carrier;
        private String ifa;

        public class JsonGeo {
            private String country;
            private double lat;
            private double lon;
            private int type;
            private String zip;
            private int utcoffset;

            public JsonGeo() {
                this.country = "";
                this.lat = 0.0;
                this.lon = 0.0;
                this.type = 0;
                this.zip = "";
                this.utcoffset = 0;
            }
        }

        public JsonDevice() {
            this.connectiontype = 0;
            this.devicetype = 0;
            this.geo = new JsonGeo();
            this.ip = "";
            // js starts at 1, which matches the banner's default mime list that includes
            // JavaScript and HTML types.
            this.js = 1;
            this.make = "";
            this.model = "";
            this.os = "";
            this.osv = "";
            this.ua = "";
            this.carrier = "";
            this.ifa = "";
        }
    }

    public class JsonApp {
        private String[] cat;
        private String domain;
        private String id;
        private String name;
        private String bundle;
        private JsonPublisher publisher;

        public class JsonPublisher {
            private String id;

            public JsonPublisher() {
                this.id = "";
            }
        }

        public JsonApp() {
            this.cat = new String[]{};
            this.domain = "";
            this.id = "";
            this.name = "";
            this.bundle = "";
            this.publisher = new JsonPublisher();
        }
    }

    public class JsonUser {
        private String gender;
        private int yob;

        public JsonUser() {
            this.gender = "";
            this.yob = 0;
        }
    }

    /**
     * imp is left null here; call createImpBanner or createImpVideo before any impression setter.
     */
    public JsonSend() {
        this.at = 1;
        this.device = new JsonDevice();
        this.app = new JsonApp();
        this.user = new JsonUser();
        this.id = "";
    }

    public void setMainId(String id) {
        this.id = id;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public void setConnectiontype(int connectiontype) {
        this.device.connectiontype = connectiontype;
    }

    public void setDevicetype(int devicetype) {
        this.device.devicetype = devicetype;
    }

    public void setIp(String ip) {
        this.device.ip = ip;
    }

    /**
     * Keeps device.js and the banner mime list in step: true restores the full list, and false
     * drops the JavaScript and HTML types. Because it goes through setMimes, it also needs imp
     * created first. For a video impression only js changes.
     */
    public void setJs(boolean js) {
        if (js) {
            this.device.js = 1;
            setMimes(new String[]{"application/javascript", "image/gif", "image/jpeg", "image/png",
                    "text/html", "text/javascript", "text/plain"});
        } else {
            this.device.js = 0;
            setMimes(new String[]{"image/gif", "image/jpeg", "image/png", "text/plain"});
        }
    }

    public void setMake(String make) {
        this.device.make = make;
    }

    public void setModel(String model) {
        this.device.model = model;
    }

    public void setOs(String os) {
        this.device.os = os;
    }

    public void setOsv(String osv) {
        this.device.osv = osv;
    }

    public void setUa(String ua) {
        this.device.ua = ua;
    }

    public void setCarrier(String carrier) {
        this.device.carrier = carrier;
    }

    public void setIfa(String ifa) {
        this.device.ifa = ifa;
    }

    public void setCountry(String country) {
        this.device.geo.country = country;
    }

    public void setLat(double lat) {
        this.device.geo.lat = lat;
    }

    public void setLon(double lon) {
        this.device.geo.lon = lon;
    }

    public void setType(int type) {
        this.device.geo.type = type;
    }

    public void setZip(String zip) {
        this.device.geo.zip = zip;
    }

    public void setUtcOffset(int utcoffset) {
        this.device.geo.utcoffset = utcoffset;
    }

    /**
     * Like the other impression setters, this throws NullPointerException if no impression has
     * been created yet.
     */
    public void setUnitId(String unitId) {
        this.imp[0].id = unitId;
    }

    public void setInterstitial(int interstitial) {
        this.imp[0].instl = interstitial;
    }

    /**
     * Anything that is not a banner is cast to a video impression. Both kinds carry battr, h and
     * w, so setHeight and setWidth use the same split.
     */
    public void setBattr(int[] battr) {
        if (this.imp[0] instanceof JsonImpBanner)
            ((JsonImpBanner) this.imp[0]).banner.battr = battr;
        else
            ((JsonImpVideo) this.imp[0]).video.battr = battr;
    }

    /**
     * Only banner impressions have mimes; for a video impression the call has no effect.
     */
    public void setMimes(String[] mimes) {
        if (this.imp[0] instanceof JsonImpBanner)
            ((JsonImpBanner) this.imp[0]).banner.mimes = mimes;
    }

    public void setHeight(int h) {
        if (this.imp[0] instanceof JsonImpBanner)
            ((JsonImpBanner) this.imp[0]).banner.h = h;
        else
            ((JsonImpVideo) this.imp[0]).video.h = h;
    }

    public void setWidth(int w) {
        if (this.imp[0] instanceof JsonImpBanner)
            ((JsonImpBanner) this.imp[0]).banner.w = w;
        else
            ((JsonImpVideo) this.imp[0]).video.w = w;
    }

    /**
     * Duration limits exist only on video impressions; on a banner this method and setMaxDuration
     * do nothing.
     */
    public void setMinDuration(int minDuration) {
        if (this.imp[0] instanceof JsonImpVideo)
            ((JsonImpVideo) this.imp[0]).video.minduration = minDuration;
    }

    public void setMaxDuration(int maxDuration) {
        if (this.imp[0] instanceof JsonImpVideo)
            ((JsonImpVideo) this.imp[0]).video.maxduration = maxDuration;
    }

    public void setCat(String[] cat) {
        this.app.cat = cat;
    }

    public void setDomain(String domain) {
        this.app.domain = domain;
    }

    public void setAppId(String id) {
        this.app.id = id;
    }

    public void setAppName(String name) {
        this.app.name = name;
    }

    public void setBundle(String bundle) {
        this.app.bundle = bundle;
    }

    public void setIdPublisher(String id) {
        this.app.publisher.id = id;
    }

    public void setGender(String gender) {
        this.user.gender = gender;
    }

    public void setYob(int yob) {
        this.user.yob = yob;
    }

    /**
     * Replaces imp with a new one-element array, so any unit id, size or other impression values
     * set earlier are lost; call it before those setters.
     */
    public void createImpBanner() {
        this.imp = new JsonImpAbstract[]{new JsonImpBanner()};
    }

    /**
     * Same replacement as createImpBanner, but the new impression is a video impression with zero
     * sizes and durations.
     */
    public void createImpVideo() {
        this.imp = new JsonImpAbstract[]{new JsonImpVideo()};
    }
}
