/*
 * Part of the stand-in for the maker's cloud (see CloudStandIn): what the cloud keeps in memory.
 */
package com.jalvotec.stubs.cloud;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the cloud stand-in (see CloudStandIn): the things the cloud keeps. A run or a test seeds
 * them through CloudStandIn and may read or change their fields; the server reads them under the
 * stand-in's lock.
 */
public final class CloudData {

    private CloudData() {
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** An account. status is "active", "sign_pending" (terms to sign) or "pending_activation". */
    public static final class User {
        public final String id = newId();
        public final String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String status = "active";
        public boolean needToChangePassword;
        /** The terms version the user signed, null before signing. */
        public String termsVersion;
        public boolean signedDevTerms;
        public boolean kickstarter;
        public boolean internal;
        /** "basic" or another UserModel.UserType name, lower case. */
        public String type = "basic";
        /** Without access to this app the sign-in answers 404 (no access permission). */
        public boolean access = true;
        public String organization;
        public String organizationInternalName;
        public String birthday;
        public String gender;
        public String passwordExpiration;

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public static final class Collection {
        public final String id = newId();
        public final String owner;
        public String name;
        public String description = "";
        public String scioVersion;
        public String scioVersionFromDeviceId;
        public boolean workshop;
        public String photoUrl;
        public final String createdAt;
        public String updatedAt;
        /** By id, in the collection's attribute order. */
        public final Map<String, Attribute> attributes = new LinkedHashMap<>();
        /** Emails of the users it is shared with. */
        public final Set<String> sharedWith = new LinkedHashSet<>();

        Collection(String owner, String name, String now) {
            this.owner = owner;
            this.name = name;
            this.createdAt = now;
            this.updatedAt = now;
        }

        public Attribute attributeNamed(String name) {
            for (Attribute a : attributes.values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }

    /** type as the app sends it: String, Numeric, Enumeration, Boolean, Date or Datetime. */
    public static final class Attribute {
        public final String id = newId();
        public String name;
        public String type;
        public boolean mandatory;
        public String enumId;
        public String numericUnit;
        public boolean groupable = true;
    }

    /** A list of values for List attributes; only predefined ones are offered by GET /v1/enums. */
    public static final class EnumList {
        public final String id = newId();
        public String name;
        public boolean predefined;
        public final List<String> values = new ArrayList<>();
        public final List<String> itemIds = new ArrayList<>();

        void setValues(List<String> newValues) {
            values.clear();
            itemIds.clear();
            for (String v : newValues) {
                values.add(v);
                itemIds.add(newId());
            }
        }
    }

    /** One scan, with the sample attributes it was uploaded with (by attribute id). */
    public static final class Record {
        public final String id = newId();
        public final String collectionId;
        public final String batchId;
        public String sampleName;
        public int sampleIndex;
        public final String createdAt;
        public String updatedAt;
        public String sampledAt;
        public String deviceId;
        public double[] reflectance;
        public double temperature;
        public final List<String[]> warnings = new ArrayList<>();
        public final Map<String, Object> attributes = new LinkedHashMap<>();
        public String photoUrl;
        /** The phone's location sent with the scan (mobile_GPS), null when none was sent. */
        public org.json.JSONObject mobileGps;
        long changeSeq;

        Record(String collectionId, String batchId, String now) {
            this.collectionId = collectionId;
            this.batchId = batchId;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    static final class Deleted {
        final Record record;
        final String deletedAt;
        final long changeSeq;

        Deleted(Record record, String deletedAt, long changeSeq) {
            this.record = record;
            this.deletedAt = deletedAt;
            this.changeSeq = changeSeq;
        }
    }

    /** A device as the cloud knows it; created on first mention of its id. */
    public static final class Device {
        public final String id;
        public String scioVersion = "scio_1_1";
        public String deviceSerial;
        public String coverSerial = "";
        public String solidsHolderSerial = "";
        public int scanDiff = 100;
        /** Minutes. */
        public int timeDiff = 240;
        public int tempDiff = 5;
        public int minScansForNewBatch = 0;
        /** Forces the answer of user_calibration; null judges the white reference sent. */
        public Boolean calibrationValid;
        public String lastCalibrationAt;
        public final Map<String, Long> reportedChecksums = new LinkedHashMap<>();

        Device(String id) {
            this.id = id;
            this.deviceSerial = id;
        }
    }

    /** The firmware release, offered to devices that list one of its firmware files in another version. */
    public static final class Firmware {
        public final String version;
        /**
         * FirmwareFiles name to payload, an image as ScioDeviceStandIn.image builds it ([type,
         * version, length, body]), without the checksum prefix the cloud adds.
         */
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        public Firmware(String version) {
            this.version = version;
        }
    }

    /**
     * An analysis model of a collection's attribute: a plain nearest-neighbour stand-in over the
     * collection's scans, after its preprocessing steps.
     */
    public static final class Model {
        public final String id = newId();
        public String name;
        public final String collectionId;
        public final String targetAttributeId;
        public int minScans = 1;
        public JSONArray preproc = new JSONArray();

        Model(String collectionId, String targetAttributeId) {
            this.collectionId = collectionId;
            this.targetAttributeId = targetAttributeId;
        }
    }
}
