/*
 * Part of the stand-in for the maker's cloud (see CloudStandIn): its collections, attributes, lists,
 * records, sample views and analysis models.
 */
package com.jalvotec.stubs.cloud;

import static com.jalvotec.stubs.cloud.CloudStandIn.error;
import static com.jalvotec.stubs.cloud.CloudStandIn.now;
import static com.jalvotec.stubs.cloud.CloudStandIn.ok;
import static com.jalvotec.stubs.cloud.CloudStandIn.typed;

import com.jalvotec.stubs.cloud.CloudStandIn.Req;
import com.jalvotec.stubs.cloud.CloudStandIn.Resp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the cloud stand-in (see CloudStandIn): collections, attributes, lists (enums), units,
 * records, the lab's sample views (samples-page, sample-groups, spectra) and the analysis models.
 * Called with the stand-in's lock held and a signed-in user.
 * <p>
 * A sample is the set of records sharing a batch_id; it is named by its index in the collection
 * ("1", "2", ...), and its attributes are those of its latest record. Two samples of a collection
 * may not have the same non-empty attribute values (SampleAttributesAreNotUnique, 422).
 */
final class CollectionsApi {

    private final CloudStandIn cloud;

    CollectionsApi(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    Resp route(Req req, String version, List<String> p) throws Exception {
        String m = req.method;
        int n = p.size();
        switch (p.get(0)) {
            case "units":
                if (n == 1 && m.equals("GET")) {
                    JSONObject units = new JSONObject();
                    for (Map.Entry<String, List<String>> e : cloud.numericUnits.entrySet()) {
                        units.put(e.getKey(), new JSONArray(e.getValue()));
                    }
                    return ok(typed("GET resourceunits").put("numeric_units", units).put("types", new JSONArray(cloud.attributeTypes)));
                }
                break;
            case "enums":
                if (n == 1 && m.equals("GET")) {
                    JSONArray list = new JSONArray();
                    for (CloudData.EnumList e : cloud.enums.values()) {
                        if (e.predefined) {
                            list.put(enumJson(e));
                        }
                    }
                    return ok(typed("GET resourceenumerations").put("enums", list));
                }
                if (n == 1 && m.equals("POST")) {
                    return saveEnum(req, new CloudData.EnumList(), "POST resourceenumerations");
                }
                if (n == 2) {
                    CloudData.EnumList e = cloud.enums.get(p.get(1));
                    if (e == null) {
                        return error(404, "EnumNotFound", "No such list.");
                    }
                    if (m.equals("GET")) {
                        return ok(typed("GET resourceenumeration").put("enum", enumJson(e)));
                    }
                    if (m.equals("PATCH")) {
                        return saveEnum(req, e, "PATCH resourceenumeration");
                    }
                }
                break;
            case "collections":
                return routeCollections(req, p);
            case "sdk":
                return routeModels(req, version, p);
            case "jobs":
                if (n == 2 && m.equals("GET")) {
                    String status = cloud.jobs.get(p.get(1));
                    return status == null ? error(404, "JobNotFound", "No such job.")
                            : ok(typed("GET resourcejobstatus").put("status", status));
                }
                break;
            case "consumer":
                if (n == 3 && m.equals("DELETE") && p.get(1).equals("scan")) {
                    CloudData.Record r = cloud.records.get(p.get(2));
                    if (r == null || visible(req, r.collectionId) == null) {
                        return error(404, "RecordNotFound", "No such scan.");
                    }
                    deleteRecord(r);
                    return ok(new JSONObject());
                }
                break;
            default:
                break;
        }
        return notFound(req);
    }

    private static Resp notFound(Req req) {
        return error(404, "NotFound", "No such resource: " + req.method + " " + String.join("/", req.path));
    }

    private CloudData.Collection visible(Req req, String id) {
        CloudData.Collection c = cloud.collections.get(id);
        if (c == null || !(c.owner.equals(req.user.email) || c.sharedWith.contains(req.user.email))) {
            return null;
        }
        return c;
    }

    // =========================================================================================
    // Collections and attributes
    // =========================================================================================

    private Resp routeCollections(Req req, List<String> p) throws Exception {
        String m = req.method;
        int n = p.size();
        if (n == 1 && m.equals("GET")) {
            JSONArray own = new JSONArray();
            JSONArray shared = new JSONArray();
            for (CloudData.Collection c : cloud.collections.values()) {
                if (c.owner.equals(req.user.email)) {
                    own.put(collectionJson(c));
                } else if (c.sharedWith.contains(req.user.email)) {
                    shared.put(collectionJson(c));
                }
            }
            return ok(typed("GET resourcecollections").put("collections", own).put("shared_collections", shared));
        }
        if (n == 1 && m.equals("POST")) {
            JSONObject json = req.json();
            String name = json.optString("name", "").trim();
            if (name.isEmpty()) {
                return error(400, "MissingName", "A collection needs a name.");
            }
            CloudData.Collection c = new CloudData.Collection(req.user.email, name, now());
            c.description = json.optString("description", "");
            c.workshop = json.optBoolean("is_workshop", false);
            c.scioVersion = json.optString("scio_version", null);
            c.scioVersionFromDeviceId = json.optString("scio_version_from_device_id", null);
            if (json.has("photo") && !json.isNull("photo")) {
                c.photoUrl = cloud.storePhoto(json.getString("photo"));
            }
            cloud.collections.put(c.id, c);
            return ok(typed("POST resourcecollections").put("collection", collectionJson(c)));
        }
        CloudData.Collection c = visible(req, p.get(1));
        if (c == null) {
            return error(404, "CollectionNotFound", "No such collection.");
        }
        if (n == 2) {
            switch (m) {
                case "GET":
                    return ok(typed("GET resourcecollection").put("collection", collectionJson(c)));
                case "PATCH": {
                    JSONObject json = req.json();
                    if (json.has("name")) {
                        String name = json.optString("name", "").trim();
                        if (name.isEmpty()) {
                            return error(400, "MissingName", "A collection needs a name.");
                        }
                        c.name = name;
                    }
                    c.description = json.optString("description", c.description);
                    c.workshop = json.optBoolean("is_workshop", c.workshop);
                    if (json.has("photo") && !json.isNull("photo")) {
                        c.photoUrl = cloud.storePhoto(json.getString("photo"));
                    }
                    c.updatedAt = now();
                    return ok(typed("PATCH resourcecollection").put("collection", collectionJson(c)));
                }
                case "DELETE": {
                    if (!c.owner.equals(req.user.email)) {
                        return error(403, "NotCollectionOwner", "Only the owner can delete a collection.");
                    }
                    JSONObject json = collectionJson(c);
                    for (CloudData.Record r : recordsOf(c)) {
                        deleteRecord(r);
                    }
                    cloud.models.values().removeIf(model -> model.collectionId.equals(c.id));
                    cloud.collections.remove(c.id);
                    return ok(typed("DELETE resourcecollection").put("collection", json));
                }
                default:
                    return notFound(req);
            }
        }
        if (n > 4) {
            return notFound(req);
        }
        String sub = p.get(2);
        String what = m + " " + sub + (n < 4 ? "" : sub.equals("attributes") && p.get(3).equals("sample") ? "/sample" : "/*");
        switch (what) {
            case "POST attributes":
                return saveAttribute(req, c, new CloudData.Attribute(), "POST resourcecollectionattributes");
            case "PATCH attributes/*":
            case "DELETE attributes/*": {
                CloudData.Attribute a = c.attributes.get(p.get(3));
                if (a == null) {
                    return error(404, "AttributeNotFound", "No such attribute.");
                }
                if (m.equals("PATCH")) {
                    return saveAttribute(req, c, a, "PATCH resourcecollectionattribute");
                }
                c.attributes.remove(a.id);
                for (CloudData.Record r : recordsOf(c)) {
                    if (r.attributes.remove(a.id) != null) {
                        touch(r);
                    }
                }
                cloud.models.values().removeIf(model -> model.targetAttributeId.equals(a.id));
                c.updatedAt = now();
                return ok(typed("DELETE resourcecollectionattribute"));
            }
            case "POST attributes/sample": {
                Map<String, Object> values = attributeValues(c, req.json().optJSONArray("attributes"));
                List<CloudData.Record> same = values.isEmpty() ? null : sampleWith(c, values, null);
                return ok(typed("POST resourcecollectionattributessample")
                        .put("sample_name", same == null ? "" : same.get(0).sampleName));
            }
            case "GET records":
                return listRecords(req, c);
            case "POST records":
                return newRecord(req, c);
            case "PATCH records/*":
            case "DELETE records/*": {
                CloudData.Record r = cloud.records.get(p.get(3));
                if (r == null || !r.collectionId.equals(c.id)) {
                    return error(404, "RecordNotFound", "No such record.");
                }
                if (m.equals("DELETE")) {
                    deleteRecord(r);
                    return ok(new JSONObject());
                }
                return updateRecord(req, c, r);
            }
            case "GET sample/*": {
                JSONArray scans = new JSONArray();
                for (CloudData.Record r : recordsOf(c)) {
                    if (r.batchId.equals(p.get(3))) {
                        scans.put(new JSONObject().put("id", r.id).put("sampled_at", r.sampledAt));
                    }
                }
                return ok(typed("GET resourcecollectionsample").put("scans", scans));
            }
            case "POST samples-page":
                return samplesPage(req, c);
            case "POST sample-groups":
                return sampleGroups(req, c);
            case "POST spectra":
                return spectra(req, c);
            default:
                return notFound(req);
        }
    }

    private Resp saveAttribute(Req req, CloudData.Collection c, CloudData.Attribute a, String type) throws JSONException {
        JSONObject json = req.json();
        String name = json.has("name") ? json.optString("name", "").trim() : a.name;
        if (name == null || name.isEmpty()) {
            return error(400, "MissingName", "An attribute needs a name.");
        }
        for (CloudData.Attribute other : c.attributes.values()) {
            if (other != a && other.name.equalsIgnoreCase(name)) {
                return error(400, "AttributeAlreadyExists", "The collection already has an attribute named " + name + ".");
            }
        }
        String attrType = json.optString("type", a.type);
        if ("List".equals(attrType)) {
            attrType = "Enumeration";
        } else if ("Binary".equals(attrType)) {
            attrType = "Boolean";
        }
        if (attrType == null || !cloud.attributeTypes.contains(attrType)) {
            return error(400, "InvalidAttributeType", "Unknown attribute type: " + attrType);
        }
        String enumId = json.isNull("enum_id") ? a.enumId : json.optString("enum_id");
        if (attrType.equals("Enumeration") && (enumId == null || !cloud.enums.containsKey(enumId))) {
            return error(400, "EnumNotFound", "A list attribute needs an existing list.");
        }
        a.name = name;
        a.type = attrType;
        a.enumId = attrType.equals("Enumeration") ? enumId : null;
        a.mandatory = json.optBoolean("is_mandatory", a.mandatory);
        a.groupable = json.optBoolean("is_groupable", a.groupable);
        if (json.has("numeric_unit")) {
            a.numericUnit = json.isNull("numeric_unit") ? null : json.optString("numeric_unit");
        }
        c.attributes.put(a.id, a);
        c.updatedAt = now();
        return ok(typed(type).put("attribute", attributeJson(a)));
    }

    private Resp saveEnum(Req req, CloudData.EnumList e, String type) throws JSONException {
        JSONObject json = req.json();
        JSONArray values = json.optJSONArray("enum_values");
        if (values == null) {
            return error(400, "MissingValues", "A list needs enum_values.");
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            String v = values.optString(i, "").trim();
            if (v.isEmpty() || list.contains(v)) {
                return error(400, "InvalidListValues", "List values must be non-empty and different.");
            }
            list.add(v);
        }
        e.name = json.optString("name", e.name);
        e.setValues(list);
        cloud.enums.put(e.id, e);
        return ok(typed(type).put("enum", enumJson(e)));
    }

    // =========================================================================================
    // Records
    // =========================================================================================

    private Resp newRecord(Req req, CloudData.Collection c) throws JSONException {
        JSONObject json = req.json();
        Spectra.Scan scan;
        try {
            scan = Spectra.analyse(json);
        } catch (Spectra.Unusable e) {
            return error(422, e.errorType, e.getMessage());
        }
        String batch = json.optString("batch_id", "");
        if (batch.isEmpty()) {
            batch = UUID.randomUUID().toString();
        }
        Map<String, Object> values = attributeValues(c, json.optJSONArray("attributes"));
        List<CloudData.Record> batchRecords = batch(c, batch);
        String sampleName;
        int sampleIndex;
        if (batchRecords.isEmpty()) {
            Resp duplicate = duplicateCheck(c, values, batch);
            if (duplicate != null) {
                return duplicate;
            }
            sampleIndex = 1;
            for (CloudData.Record r : recordsOf(c)) {
                sampleIndex = Math.max(sampleIndex, r.sampleIndex + 1);
            }
            sampleName = String.valueOf(sampleIndex);
        } else {
            sampleName = batchRecords.get(0).sampleName;
            sampleIndex = batchRecords.get(0).sampleIndex;
        }
        CloudData.Record r = new CloudData.Record(c.id, batch, now());
        r.sampleName = sampleName;
        r.sampleIndex = sampleIndex;
        r.sampledAt = json.optString("sampled_at", r.createdAt);
        r.deviceId = json.optString("device_id", null);
        r.mobileGps = json.optJSONObject("mobile_GPS");
        r.reflectance = scan.reflectance;
        r.temperature = scan.temperature;
        r.warnings.addAll(scan.warnings);
        r.attributes.putAll(values);
        if (json.has("photo") && !json.isNull("photo")) {
            r.photoUrl = cloud.storePhoto(json.getString("photo"));
        } else if (json.has("photo_url") && !json.isNull("photo_url")) {
            r.photoUrl = json.getString("photo_url");
        }
        if (r.deviceId != null) {
            cloud.device(r.deviceId);
        }
        cloud.records.put(r.id, r);
        touch(r);
        c.updatedAt = r.createdAt;
        return ok(typed("POST resourcecollectionrecords").put("record", recordJson(r)));
    }

    /** The sample's attributes are replaced on every scan of it. */
    private Resp updateRecord(Req req, CloudData.Collection c, CloudData.Record r) throws JSONException {
        Map<String, Object> values = attributeValues(c, req.json().optJSONArray("attributes"));
        Resp duplicate = duplicateCheck(c, values, r.batchId);
        if (duplicate != null) {
            return duplicate;
        }
        for (CloudData.Record scan : batch(c, r.batchId)) {
            scan.attributes.clear();
            scan.attributes.putAll(values);
            scan.updatedAt = now();
            touch(scan);
        }
        return ok(typed("PATCH resourcecollectionrecord").put("record", recordJson(r)));
    }

    private Resp duplicateCheck(CloudData.Collection c, Map<String, Object> values, String ownBatch) throws JSONException {
        List<CloudData.Record> same = values.isEmpty() ? null : sampleWith(c, values, ownBatch);
        if (same == null) {
            return null;
        }
        Resp resp = error(422, "SampleAttributesAreNotUnique", "Sample " + same.get(0).sampleName + " already has these attribute values.");
        JSONObject body = new JSONObject().put("error_type", "SampleAttributesAreNotUnique")
                .put("message", resp.message).put("http_status", 422)
                .put("sample_name", same.get(0).sampleName).put("batch_id", same.get(0).batchId);
        return new Resp(422, resp.contentType, JsonText.write(body));
    }

    private Resp listRecords(Req req, CloudData.Collection c) throws JSONException {
        String prev = req.query.get("prev_data");
        long since = 0;
        if (prev != null && !prev.equals("no data")) {
            try {
                since = Long.parseLong(prev);
            } catch (NumberFormatException e) {
                since = 0;
            }
        }
        JSONArray list = new JSONArray();
        for (CloudData.Record r : recordsOf(c)) {
            if (r.changeSeq > since) {
                list.put(recordJson(r));
            }
        }
        JSONArray deleted = new JSONArray();
        for (CloudData.Deleted d : cloud.deletedRecords) {
            if (since > 0 && d.changeSeq > since && d.record.collectionId.equals(c.id)) {
                deleted.put(typed("DeletedRecord").put("record_id", d.record.id).put("collection_id", c.id)
                        .put("created_at", d.record.createdAt).put("updated_at", d.deletedAt));
            }
        }
        return ok(typed("GET resourcecollectionrecords")
                .put("curr_data", String.valueOf(cloud.changeSeq))
                .put("more_records", false)
                .put("total_changes", list.length() + deleted.length())
                .put("records", list)
                .put("deleted", deleted));
    }

    private void deleteRecord(CloudData.Record r) {
        cloud.records.remove(r.id);
        cloud.deletedRecords.add(new CloudData.Deleted(r, now(), ++cloud.changeSeq));
    }

    private void touch(CloudData.Record r) {
        r.changeSeq = ++cloud.changeSeq;
    }

    private List<CloudData.Record> recordsOf(CloudData.Collection c) {
        List<CloudData.Record> list = new ArrayList<>();
        for (CloudData.Record r : cloud.records.values()) {
            if (r.collectionId.equals(c.id)) {
                list.add(r);
            }
        }
        return list;
    }

    private List<CloudData.Record> batch(CloudData.Collection c, String batchId) {
        List<CloudData.Record> list = new ArrayList<>();
        for (CloudData.Record r : recordsOf(c)) {
            if (r.batchId.equals(batchId)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Values sent for the collection's attributes; empty values and unknown ids are left out. */
    private static Map<String, Object> attributeValues(CloudData.Collection c, JSONArray attributes) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (attributes == null) {
            return values;
        }
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject a = attributes.optJSONObject(i);
            if (a == null || !c.attributes.containsKey(a.optString("collection_attribute_id"))) {
                continue;
            }
            Object value = a.opt("value");
            if (value == null || value == JSONObject.NULL || value.toString().trim().isEmpty()) {
                continue;
            }
            values.put(a.optString("collection_attribute_id"), value);
        }
        return values;
    }

    /** The scans of another sample whose attribute values are these, or null. */
    private List<CloudData.Record> sampleWith(CloudData.Collection c, Map<String, Object> values, String exceptBatch) {
        for (List<CloudData.Record> sample : samples(c)) {
            CloudData.Record latest = sample.get(sample.size() - 1);
            if (latest.batchId.equals(exceptBatch) || latest.attributes.size() != values.size()) {
                continue;
            }
            boolean same = true;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                same &= sameValue(latest.attributes.get(e.getKey()), e.getValue());
            }
            if (same) {
                return sample;
            }
        }
        return null;
    }

    /** Records grouped by batch, in the order of their sample index. */
    private List<List<CloudData.Record>> samples(CloudData.Collection c) {
        Map<String, List<CloudData.Record>> byBatch = new LinkedHashMap<>();
        for (CloudData.Record r : recordsOf(c)) {
            byBatch.computeIfAbsent(r.batchId, k -> new ArrayList<>()).add(r);
        }
        List<List<CloudData.Record>> list = new ArrayList<>(byBatch.values());
        list.sort(Comparator.comparingInt(s -> s.get(0).sampleIndex));
        return list;
    }

    static boolean sameValue(Object a, Object b) {
        boolean aNull = a == null || a == JSONObject.NULL;
        boolean bNull = b == null || b == JSONObject.NULL;
        if (aNull || bNull) {
            return aNull && bNull;
        }
        Double x = asNumber(a);
        Double y = asNumber(b);
        if ((a instanceof Number || b instanceof Number) && x != null && y != null) {
            return x.doubleValue() == y.doubleValue();
        }
        return String.valueOf(a).trim().equals(String.valueOf(b).trim());
    }

    private static Double asNumber(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // =========================================================================================
    // The lab's views of samples
    // =========================================================================================

    /** A sample as the lab lists it: its own fields, then every attribute by name. */
    private JSONObject sampleJson(CloudData.Collection c, List<CloudData.Record> sample) throws JSONException {
        CloudData.Record latest = sample.get(sample.size() - 1);
        double temperature = 0;
        for (CloudData.Record r : sample) {
            temperature += r.temperature;
        }
        JSONObject o = new JSONObject()
                .put("sampled_at", latest.sampledAt)
                .put("sample_name", latest.sampleName)
                .put("batch_id", latest.batchId)
                .put("sample_temperature", Double.valueOf(Math.round(temperature / sample.size() * 100.0) / 100.0))
                .put("CP_num_scans_in_sample", sample.size());
        CloudData.Device device = latest.deviceId == null ? null : cloud.devices.get(latest.deviceId);
        o.put("device_serial_number", device == null ? JSONObject.NULL : device.deviceSerial);
        for (CloudData.Attribute a : c.attributes.values()) {
            Object value = latest.attributes.get(a.id);
            o.put(a.name, value == null ? JSONObject.NULL : value);
        }
        return o;
    }

    /** Filters of the app: [{name or key, conditions: [{operator: "eq", value}]}], all must hold. */
    private List<Object[]> filteredSamples(CloudData.Collection c, JSONArray filters) throws JSONException {
        List<Object[]> list = new ArrayList<>();
        for (List<CloudData.Record> sample : samples(c)) {
            JSONObject json = sampleJson(c, sample);
            boolean keep = true;
            for (int i = 0; filters != null && i < filters.length() && keep; i++) {
                JSONObject filter = filters.getJSONObject(i);
                String key = filter.optString("key", filter.optString("name"));
                JSONArray conditions = filter.optJSONArray("conditions");
                boolean any = conditions == null || conditions.length() == 0;
                for (int k = 0; conditions != null && k < conditions.length(); k++) {
                    JSONObject condition = conditions.getJSONObject(k);
                    String operator = condition.optString("operator", "eq");
                    if (!operator.equals("eq")) {
                        throw new IllegalArgumentException("unsupported filter operator: " + operator);
                    }
                    any |= sameValue(json.opt(key), condition.opt("value"));
                }
                keep = any;
            }
            if (keep) {
                list.add(new Object[]{sample, json});
            }
        }
        return list;
    }

    private Resp samplesPage(Req req, CloudData.Collection c) throws JSONException {
        JSONObject json = req.json();
        List<Object[]> samples;
        try {
            samples = filteredSamples(c, json.optJSONArray("filters"));
        } catch (IllegalArgumentException e) {
            return error(400, "InvalidFilter", e.getMessage());
        }
        final String orderBy = json.optString("order_by", "CP_sample_index");
        Comparator<Object[]> order = (x, y) -> compareForSort(sortKey(x, orderBy), sortKey(y, orderBy));
        if (!json.optBoolean("ascending", true)) {
            order = order.reversed();
        }
        samples.sort(order);
        int scans = 0;
        for (Object[] s : samples) {
            scans += ((List<?>) s[0]).size();
        }
        int size = Math.max(1, json.optInt("page_size", 50));
        int from = Math.max(0, json.optInt("page_num", 0)) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(from + size, samples.size()); i++) {
            page.put(samples.get(i)[1]);
        }
        return ok(typed("POST resourcesamplespage")
                .put("n_total_samples", samples.size())
                .put("n_total_scans", scans)
                .put("samples", page));
    }

    @SuppressWarnings("unchecked")
    private static Object sortKey(Object[] sample, String orderBy) {
        if (orderBy.equals("CP_sample_index")) {
            return ((List<CloudData.Record>) sample[0]).get(0).sampleIndex;
        }
        return ((JSONObject) sample[1]).opt(orderBy);
    }

    private static int compareForSort(Object a, Object b) {
        boolean aNull = a == null || a == JSONObject.NULL;
        boolean bNull = b == null || b == JSONObject.NULL;
        if (aNull || bNull) {
            return aNull == bNull ? 0 : aNull ? 1 : -1;
        }
        Double x = asNumber(a);
        Double y = asNumber(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @SuppressWarnings("unchecked")
    private Resp sampleGroups(Req req, CloudData.Collection c) throws JSONException {
        JSONObject json = req.json();
        String by = json.optString("analyze_by", "");
        List<Object[]> samples;
        try {
            samples = filteredSamples(c, json.optJSONArray("filters"));
        } catch (IllegalArgumentException e) {
            return error(400, "InvalidFilter", e.getMessage());
        }
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        int scans = 0;
        for (Object[] s : samples) {
            List<CloudData.Record> sample = (List<CloudData.Record>) s[0];
            scans += sample.size();
            Object value = ((JSONObject) s[1]).opt(by);
            if (value == null) {
                value = JSONObject.NULL;
            }
            String key = value == JSONObject.NULL ? "\u0000null" : value instanceof Number
                    ? Double.toString(((Number) value).doubleValue()) : String.valueOf(value);
            JSONObject group = groups.get(key);
            if (group == null) {
                group = new JSONObject().put("value", value).put("batch_ids", new JSONArray());
                groups.put(key, group);
            }
            group.getJSONArray("batch_ids").put(sample.get(0).batchId);
        }
        return ok(typed("POST resourcesamplegroupssummary")
                .put("n_total_samples", samples.size())
                .put("n_total_scans", scans)
                .put("groups", new JSONArray(new ArrayList<>(groups.values()))));
    }

    /**
     * Each scan of the filtered samples, newest first, through the requested preprocessing, then
     * resampled every x_step nm over the view window.
     */
    @SuppressWarnings("unchecked")
    private Resp spectra(Req req, CloudData.Collection c) throws JSONException {
        JSONObject json = req.json();
        List<Object[]> samples;
        try {
            samples = filteredSamples(c, json.optJSONArray("filters"));
        } catch (IllegalArgumentException e) {
            return error(400, "InvalidFilter", e.getMessage());
        }
        List<CloudData.Record> scans = new ArrayList<>();
        for (Object[] s : samples) {
            scans.addAll((List<CloudData.Record>) s[0]);
        }
        Collections.reverse(scans);
        double step = json.optDouble("x_step", 1);
        if (!(step > 0)) {
            step = 1;
        }
        JSONObject window = json.optJSONObject("view_window");
        JSONArray spectra = new JSONArray();
        for (CloudData.Record r : scans) {
            Spectra.Curve curve;
            try {
                curve = Spectra.preprocess(Spectra.curve(r.reflectance), json.optJSONArray("preproc"));
            } catch (IllegalArgumentException e) {
                return error(400, "InvalidPreprocessing", e.getMessage());
            }
            if (curve.wl.length == 0) {
                continue;
            }
            double from = window != null ? window.optDouble("min_x", curve.wl[0]) : curve.wl[0];
            double to = window != null ? window.optDouble("max_x", curve.wl[curve.wl.length - 1]) : curve.wl[curve.wl.length - 1];
            curve = Spectra.resample(curve, from, to, step);
            JSONArray points = new JSONArray();
            for (int i = 0; i < curve.wl.length; i++) {
                points.put(new JSONArray().put(Double.valueOf(curve.wl[i])).put(Double.valueOf(curve.y[i])));
            }
            spectra.put(new JSONArray().put(r.id).put(points));
        }
        return ok(typed("POST spectra").put("wl_step", Double.valueOf(step)).put("spectra", spectra));
    }

    // =========================================================================================
    // Analysis models
    // =========================================================================================

    private Resp routeModels(Req req, String version, List<String> p) throws Exception {
        String what = req.method + " " + String.join("/", p.subList(1, p.size()));
        switch (what) {
            case "GET models": {
                CloudData.Collection c = visible(req, req.query.getOrDefault("collection_id", ""));
                if (c == null) {
                    return error(404, "CollectionNotFound", "No such collection.");
                }
                JSONArray list = new JSONArray();
                for (CloudData.Model m : cloud.models.values()) {
                    if (m.collectionId.equals(c.id)) {
                        list.put(modelJson(m, false));
                    }
                }
                return ok(typed(version.equals("v2") ? "GET resourcetrainedmodels2" : "GET resourcetrainedmodels")
                        .put("models", list).put("state_info", new JSONObject()));
            }
            case "GET models/by-client":
            case "GET cp-models": {
                JSONArray list = new JSONArray();
                for (CloudData.Model m : cloud.models.values()) {
                    if (visible(req, m.collectionId) != null) {
                        list.put(modelJson(m, what.equals("GET cp-models")));
                    }
                }
                return ok(new JSONObject().put("models", list).put("state_info", new JSONObject()));
            }
            case "POST models": {
                JSONObject json = req.json();
                CloudData.Collection c = visible(req, json.optString("collection_id"));
                if (c == null) {
                    return error(404, "CollectionNotFound", "No such collection.");
                }
                CloudData.Attribute target = c.attributes.get(json.optString("target_attribute_id"));
                if (target == null) {
                    return error(400, "AttributeNotFound", "The target attribute is not in the collection.");
                }
                CloudData.Model m = new CloudData.Model(c.id, target.id);
                m.name = target.name;
                m.preproc = json.optJSONArray("preproc") != null ? json.getJSONArray("preproc") : new JSONArray();
                try {
                    Spectra.preprocess(Spectra.curve(new double[Spectra.WL_COUNT]), m.preproc);
                } catch (IllegalArgumentException e) {
                    return error(400, "InvalidPreprocessing", e.getMessage());
                }
                cloud.models.put(m.id, m);
                String job = UUID.randomUUID().toString();
                cloud.jobs.put(job, "SUCCESS");
                return ok(typed("POST resourcetrainedmodels").put("async_training_job_id", job).put("model_id", m.id));
            }
            case "POST models/apply":
            case "POST models/apply-many":
                return apply(req, what.endsWith("apply"));
            default:
                if (req.method.equals("DELETE") && p.size() == 3 && p.get(1).equals("model")) {
                    CloudData.Model m = cloud.models.get(p.get(2));
                    if (m == null || visible(req, m.collectionId) == null) {
                        return error(404, "ModelNotFound", "No such model.");
                    }
                    cloud.models.remove(m.id);
                    return ok(new JSONObject());
                }
                return notFound(req);
        }
    }

    private JSONObject modelJson(CloudData.Model m, boolean withVersions) throws JSONException {
        CloudData.Collection c = cloud.collections.get(m.collectionId);
        CloudData.Attribute target = c.attributes.get(m.targetAttributeId);
        JSONObject o = typed("PyDKModelName")
                .put("id", m.id)
                .put("name", m.name)
                .put("min_scans", m.minScans)
                .put("is_classifier", target == null || !"Numeric".equals(target.type))
                .put("collection_id", c.id)
                .put("collection_name", c.name)
                .put("target_attribute_id", m.targetAttributeId);
        if (withVersions) {
            o.put("scio_versions", c.scioVersion == null ? new JSONArray() : new JSONArray().put(c.scioVersion));
        }
        return o;
    }

    /**
     * apply: one model by model_id; apply-many: model_ids, or else every model of collection_id.
     * state_info (sent as a JSON string) carries the results of earlier scans for aggregation:
     * a model with min_scans above 1 gives its aggregated result once it holds that many, and
     * starts a new set.
     */
    private Resp apply(Req req, boolean single) throws JSONException {
        JSONObject json = req.json();
        Spectra.Scan scan;
        try {
            scan = Spectra.analyse(json);
        } catch (Spectra.Unusable e) {
            return error(422, e.errorType, e.getMessage());
        }
        List<CloudData.Model> chosen = new ArrayList<>();
        if (single) {
            CloudData.Model m = cloud.models.get(json.optString("model_id"));
            if (m == null || visible(req, m.collectionId) == null) {
                return error(404, "ModelNotFound", "No such model.");
            }
            chosen.add(m);
        } else if (json.optJSONArray("model_ids") != null) {
            JSONArray ids = json.getJSONArray("model_ids");
            for (int i = 0; i < ids.length(); i++) {
                CloudData.Model m = cloud.models.get(ids.optString(i));
                if (m == null || visible(req, m.collectionId) == null) {
                    return error(404, "ModelNotFound", "No such model: " + ids.optString(i));
                }
                chosen.add(m);
            }
        } else {
            CloudData.Collection c = visible(req, json.optString("collection_id"));
            if (c == null) {
                return error(404, "CollectionNotFound", "No such collection.");
            }
            for (CloudData.Model m : cloud.models.values()) {
                if (m.collectionId.equals(c.id)) {
                    chosen.add(m);
                }
            }
        }
        JSONObject state;
        Object sent = json.opt("state_info");
        if (sent instanceof JSONObject) {
            state = (JSONObject) sent;
        } else {
            String text = sent == null || sent == JSONObject.NULL ? "" : sent.toString().trim();
            state = text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
        }
        JSONArray results = new JSONArray();
        for (CloudData.Model m : chosen) {
            results.put(applyModel(m, scan, state));
        }
        return ok(typed(single ? "POST resourcetrainedmodelsapply" : "POST resourcetesttrainedmodels")
                .put("state_info", state)
                .put("model_results", results)
                .put("spectrum", Spectra.toJson(scan.reflectance))
                .put("wavelengths", wavelengthsJson()));
    }

    /**
     * Nearest neighbours over the collection's scans that have a value for the target: a numeric
     * target gets the mean of the 3 nearest, any other the class whose mean spectrum is nearest,
     * with confidences from the inverse distances. No scans to learn from, or a scan farther from
     * the nearest of them than the two most different of them are from each other: result null
     * (an outlier, outside what the model knows).
     */
    private JSONObject applyModel(CloudData.Model m, Spectra.Scan scan, JSONObject state) throws JSONException {
        CloudData.Collection c = cloud.collections.get(m.collectionId);
        CloudData.Attribute target = c.attributes.get(m.targetAttributeId);
        boolean numeric = "Numeric".equals(target.type);
        double[] x = Spectra.preprocess(Spectra.curve(scan.reflectance), m.preproc).y;
        List<double[]> features = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (CloudData.Record r : recordsOf(c)) {
            Object v = r.attributes.get(target.id);
            if (v == null || (numeric && asNumber(v) == null)) {
                continue;
            }
            features.add(Spectra.preprocess(Spectra.curve(r.reflectance), m.preproc).y);
            values.add(numeric ? asNumber(v) : String.valueOf(v));
        }
        JSONObject targetJson = attributeJson(target);
        if (!targetJson.has("numeric_unit")) {
            targetJson.put("numeric_unit", "");
        }
        JSONObject o = new JSONObject()
                .put("model_id", m.id)
                .put("model_name", m.name)
                .put("is_classifier", !numeric)
                .put("target_attribute", targetJson);
        Object prediction = null;
        if (features.isEmpty() || isOutlier(features, x)) {
            o.put("result", JSONObject.NULL);
        } else if (numeric) {
            Integer[] order = nearest(features, x);
            double sum = 0;
            int k = Math.min(3, order.length);
            for (int i = 0; i < k; i++) {
                sum += (Double) values.get(order[i]);
            }
            double value = Math.round(sum / k * 1000.0) / 1000.0;
            prediction = value;
            o.put("result", new JSONObject().put("label", target.name).put("value", Double.valueOf(value)));
            o.put("value", Double.valueOf(value));
        } else {
            Map<String, double[]> sums = new LinkedHashMap<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (int i = 0; i < features.size(); i++) {
                String cls = (String) values.get(i);
                double[] s = sums.computeIfAbsent(cls, k -> new double[x.length]);
                for (int j = 0; j < s.length; j++) {
                    s[j] += features.get(i)[j];
                }
                counts.merge(cls, 1, Integer::sum);
            }
            Map<String, Double> confidence = new LinkedHashMap<>();
            double total = 0;
            for (Map.Entry<String, double[]> e : sums.entrySet()) {
                double[] centroid = e.getValue().clone();
                for (int j = 0; j < centroid.length; j++) {
                    centroid[j] /= counts.get(e.getKey());
                }
                double w = 1.0 / (Spectra.distance(centroid, x) + 1e-9);
                confidence.put(e.getKey(), w);
                total += w;
            }
            JSONObject result = ranked(confidence, total);
            prediction = result.getJSONArray("ranked_results").getJSONObject(0).getString("value");
            o.put("result", result);
            o.put("value", prediction);
            o.put("confidence", result.getJSONArray("ranked_results").getJSONObject(0).getDouble("confidence"));
        }
        if (m.minScans > 1) {
            JSONArray past = state.optJSONArray(m.id);
            if (past == null) {
                past = new JSONArray();
            }
            if (prediction != null) {
                past.put(prediction);
            }
            state.put(m.id, past);
            JSONObject aggregated = new JSONObject().put("min_scans", m.minScans).put("stored_scans", past.length());
            if (past.length() >= m.minScans) {
                // a full set gives its result and the next scans start a new set
                state.put(m.id, new JSONArray());
                if (numeric) {
                    double sum = 0;
                    for (int i = 0; i < past.length(); i++) {
                        sum += past.getDouble(i);
                    }
                    double value = Math.round(sum / past.length() * 1000.0) / 1000.0;
                    aggregated.put("value", Double.valueOf(value));
                    aggregated.put("result", new JSONObject().put("label", target.name).put("value", Double.valueOf(value)));
                } else {
                    Map<String, Double> votes = new LinkedHashMap<>();
                    for (int i = 0; i < past.length(); i++) {
                        votes.merge(past.getString(i), 1.0, Double::sum);
                    }
                    JSONObject result = ranked(votes, past.length());
                    aggregated.put("value", result.getJSONArray("ranked_results").getJSONObject(0).getString("value"));
                    aggregated.put("result", result);
                }
            }
            o.put("aggregated", aggregated);
        }
        return o;
    }

    private static boolean isOutlier(List<double[]> features, double[] x) {
        double spread = 0;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < features.size(); i++) {
            nearest = Math.min(nearest, Spectra.distance(features.get(i), x));
            for (int j = i + 1; j < features.size(); j++) {
                spread = Math.max(spread, Spectra.distance(features.get(i), features.get(j)));
            }
        }
        return nearest > spread;
    }

    private static Integer[] nearest(List<double[]> features, double[] x) {
        Integer[] order = new Integer[features.size()];
        double[] d = new double[features.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            d[i] = Spectra.distance(features.get(i), x);
        }
        Arrays.sort(order, Comparator.comparingDouble(i -> d[i]));
        return order;
    }

    private static JSONObject ranked(Map<String, Double> weights, double total) throws JSONException {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(weights.entrySet());
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        JSONArray ranked = new JSONArray();
        for (Map.Entry<String, Double> e : entries) {
            ranked.put(new JSONObject().put("value", e.getKey())
                    .put("confidence", Double.valueOf(Math.round(e.getValue() / total * 1000.0) / 1000.0)));
        }
        double top = entries.get(0).getValue() / total;
        return new JSONObject().put("ranked_results", ranked).put("low_confidence", top < 0.5);
    }

    // =========================================================================================
    // JSON of the things kept
    // =========================================================================================

    private JSONObject collectionJson(CloudData.Collection c) throws JSONException {
        List<CloudData.Record> recs = recordsOf(c);
        String lastRecordAt = null;
        for (CloudData.Record r : recs) {
            lastRecordAt = r.createdAt;
        }
        int numModels = 0;
        for (CloudData.Model m : cloud.models.values()) {
            if (m.collectionId.equals(c.id)) {
                numModels++;
            }
        }
        JSONArray order = new JSONArray();
        JSONArray attributes = new JSONArray();
        for (CloudData.Attribute a : c.attributes.values()) {
            order.put(a.id);
            attributes.put(attributeJson(a));
        }
        JSONObject o = typed("Collection")
                .put("id", c.id)
                .put("name", c.name)
                .put("description", c.description)
                .put("scio_version", c.scioVersion == null ? "" : c.scioVersion)
                .put("is_workshop", c.workshop)
                .put("show_on_favorite", false)
                .put("num_models", numModels)
                .put("record_count", recs.size())
                .put("sample_count", samples(c).size())
                .put("created_at", c.createdAt)
                .put("updated_at", c.updatedAt)
                .put("owner", c.owner)
                .put("attribute_order", order)
                .put("attributes", attributes);
        if (c.photoUrl != null) {
            o.put("photo_url", c.photoUrl);
        }
        if (lastRecordAt != null) {
            o.put("last_record_at", lastRecordAt);
        }
        return o;
    }

    static JSONObject attributeJson(CloudData.Attribute a) throws JSONException {
        JSONObject o = typed("CollectionAttribute")
                .put("id", a.id)
                .put("name", a.name)
                .put("type", a.type)
                .put("is_mandatory", a.mandatory)
                .put("is_groupable", a.groupable)
                .put("enum_id", a.enumId == null ? JSONObject.NULL : a.enumId);
        if (a.numericUnit != null) {
            o.put("numeric_unit", a.numericUnit);
        }
        return o;
    }

    private static JSONObject enumJson(CloudData.EnumList e) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < e.values.size(); i++) {
            items.put(typed("EnumerationItem").put("id", e.itemIds.get(i)).put("name", e.values.get(i)));
        }
        return typed("Enumeration")
                .put("id", e.id)
                .put("name", e.name)
                .put("enum_values", new JSONArray(e.values))
                .put("enum_items", items);
    }

    private static JSONObject wavelengthsJson() throws JSONException {
        return typed("Wavelengths").put("num_WL", Spectra.WL_COUNT).put("start", Spectra.WL_START).put("steps", 1);
    }

    private JSONObject recordJson(CloudData.Record r) throws JSONException {
        JSONArray warnings = new JSONArray();
        for (String[] w : r.warnings) {
            warnings.put(new JSONObject().put("error_type", w[0]).put("message", w[1]));
        }
        JSONArray attributes = new JSONArray();
        for (Map.Entry<String, Object> e : r.attributes.entrySet()) {
            attributes.put(typed("RecordAttributeValue").put("collection_attribute_id", e.getKey()).put("value", e.getValue()));
        }
        JSONObject o = typed("Record")
                .put("id", r.id)
                .put("collection_id", r.collectionId)
                .put("created_at", r.createdAt)
                .put("updated_at", r.updatedAt)
                .put("sampled_at", r.sampledAt)
                .put("batch_id", r.batchId)
                .put("sample_name", r.sampleName)
                .put("device_id", r.deviceId == null ? JSONObject.NULL : r.deviceId)
                .put("obj_temperature", Double.valueOf(r.temperature))
                .put("spectrum_reflectance", Spectra.toJson(r.reflectance))
                .put("WLs", wavelengthsJson())
                .put("warnings", warnings)
                .put("attributes", attributes);
        if (r.photoUrl != null) {
            o.put("photo_url", r.photoUrl);
        }
        return o;
    }
}
