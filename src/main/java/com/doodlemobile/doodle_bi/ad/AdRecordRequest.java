/*
 * Plain data holders whose field names are the JSON keys the recorder test reads, such as appID,
 * afID, records, attempt and abVersion_1. Setters fill in the sender fields; records holds every
 * record of one post.
 */
package com.doodlemobile.doodle_bi.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON body that AdShowRecorder posts to the BI URL: who sends, and the records sent.
 */
public class AdRecordRequest {
    private String androidID;
    private String userID;
    private String afID;
    private String appID;
    /**
     * Starts empty, and getRecords returns this same list, so callers can append to it directly.
     */
    private List<AdRecordSingle> records = new ArrayList<>();

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setAfID(String afID) {
        this.afID = afID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public List<AdRecordSingle> getRecords() {
        return records;
    }

    public void setRecords(List<AdRecordSingle> records) {
        this.records = records;
    }

    /**
     * One ad impression or purchase; attempt counts how often it was sent again.
     */
    public static class AdRecordSingle {
        /**
         * The posted keys follow this field order; the test expects recordType, network, adType,
         * placement, location, ecpm, adUnitId, requestId and isBidding first.
         */
        private final int recordType;
        /**
         * For purchases network and adType are -1. For ads these numbers differ from AdNetwork
         * ordinals; MAX, for example, is 5.
         */
        private final int network;
        private final int adType;
        private final int placement;
        private final String location;
        /**
         * For an in-app purchase this carries the price, 1.99 in the test.
         */
        private final float ecpm;
        private final String adUnitId;
        private final String requestId;
        private final boolean isBidding;
        private final String sessionID;
        private final String appVersion;
        private final String extra1;
        private final String extra2;
        /**
         * For purchases, extra3 holds the SKU and extra4 the order id.
         */
        private final String extra3;
        private final String extra4;
        private final int recordFlag;
        private final int osVersion;
        /**
         * Settable after construction; the test sees the values given to setAb1 to setAb3 here.
         */
        private String abVersion_1;
        private String abVersion_2;
        private String abVersion_3;
        /**
         * Counts earlier failed sends: a record whose own post failed, and that then rode along
         * with five more failed posts, reaches 5.
         */
        private int attempt;

        public AdRecordSingle(int recordType, int network, int adType, int placement, String location, float ecpm,
                              String adUnitId, String requestId, boolean isBidding, String sessionID, String appVersion,
                              String extra1, String extra2, String extra3, String extra4, int recordFlag, int osVersion) {
            this.recordType = recordType;
            this.network = network;
            this.adType = adType;
            this.placement = placement;
            this.location = location;
            this.ecpm = ecpm;
            this.adUnitId = adUnitId;
            this.requestId = requestId;
            this.isBidding = isBidding;
            this.sessionID = sessionID;
            this.appVersion = appVersion;
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.extra3 = extra3;
            this.extra4 = extra4;
            this.recordFlag = recordFlag;
            this.osVersion = osVersion;
        }

        public void setAbVersion_1(String abVersion_1) {
            this.abVersion_1 = abVersion_1;
        }

        public void setAbVersion_2(String abVersion_2) {
            this.abVersion_2 = abVersion_2;
        }

        public void setAbVersion_3(String abVersion_3) {
            this.abVersion_3 = abVersion_3;
        }

        public int getAttempt() {
            return attempt;
        }

        public void setAttempt(int attempt) {
            this.attempt = attempt;
        }
    }
}
