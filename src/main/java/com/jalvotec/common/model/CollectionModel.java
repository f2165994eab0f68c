/*
 * Describes a collection: its identity, name, timestamps, record and sample counts, photo, flags,
 * scio version, attached models and its attributes. Attributes are held twice, as an ordered list
 * and as a map keyed by attribute id, and addAttribute fills both together. The two timestamp
 * setters also parse their string into a Date kept alongside it. Equality and hashing use only the
 * id.
 */
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.utils.DateUtils;
import com.jalvotec.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CollectionModel extends BaseModel {
    /**
     * Attribute type names; List pairs with Enumeration and Binary with Boolean, the two spellings
     * that CollectionAttributeModel translates between.
     */
    public static class TYPE {
        public static final String NUMERIC = "Numeric";
        public static final String LIST = "List";
        public static final String ENUMERATION = "Enumeration";
        public static final String BINARY = "Binary";
        public static final String BOOLEAN = "Boolean";
        public static final String DATE = "Date";
        public static final String DATETIME = "Datetime";
    }

    private String                        createdAt;
    private String                        name;
    private String                        id;
    private String                        lastUpdateAt;
    private int                           recordCount;
    private ArrayList<CollectionAttributeModel> attributes = new ArrayList<>();
    private HashMap<String, CollectionAttributeModel> internalAttributesMap = new HashMap<>();
    /**
     * Starts as an empty array, not null, so callers can iterate it before setAttributeOrder is
     * called; the setter accepts null.
     */
    private String[]                      attributeOrder = new String[0];
    private String                        lastRecordAt;
    private int                           sampleCount;
    /**
     * These two Dates have no setters of their own; setLastUpdateAt and setLastRecordAt fill them
     * by parsing the matching string with DateUtils.toDate.
     */
    private Date                          lastUpdatedAtAsDate;
    private Date                          lastRecordAtAsDate;
    private boolean isWorkshop = false;
    private String photo = null;
    private String description;
    private boolean isFavorite = false;
    private int numberOfModels = 0;
    private boolean isScio11AndAbove = false;
    private boolean isShared = false;
    private String scioVersion;

    private ArrayList<ModelNameModel> models;

    public ArrayList<ModelNameModel> getModels() {
        return models;
    }

    public void setModels(ArrayList<ModelNameModel> models) {
        this.models = models;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    /**
     * A null version gives false; e.g. "scio_1_2" and "scio_1_10" compare at or above "scio_1_1"
     * and give true, while "scio_1_0" gives false.
     */
    public boolean isScio11AndAbove() {
        // lexicographic comparison of the version name
        return scioVersion != null && scioVersion.compareTo("scio_1_1") >= 0;
    }

    public String getScioVersion() {
        return scioVersion;
    }

    public void setScioVersion(String scioVersion) {
        this.scioVersion = scioVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumberOfModels() {
        return numberOfModels;
    }

    public void setNumberOfModels(int numberOfModels) {
        this.numberOfModels = numberOfModels;
    }

    public boolean isWorkshop()                {
        return isWorkshop;
    }

    public void setIsWorkshop(boolean isWorkshop) {
        this.isWorkshop = isWorkshop;
    }

    /**
     * Returns null for a null or empty photo; otherwise keeps everything up to the last slash and
     * URL-encodes only the file name after it, e.g. "dir/my pic.png" becomes "dir/my+pic.png".
     * Without a slash, lastIndexOf gives -1, the prefix is empty and the whole string is encoded.
     */
    public String getPhotoUrl()                { try {
        if (StringUtils.isEmpty(photo))
            return null;

        return photo.substring(0, photo.lastIndexOf("/") + 1) + URLEncoder.encode(photo.substring(photo.lastIndexOf("/") + 1, photo.length()), "UTF-8");
    } catch (UnsupportedEncodingException e) {
        return null;
    } }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean isFavorite()                { return isFavorite; }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setAttributeOrder(String[] attributeOrder) {
        this.attributeOrder = attributeOrder;
    }

    public String[] getAttributeOrder() {
        return attributeOrder;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastUpdateAt() {
        return lastUpdateAt;
    }

    public void setLastUpdateAt(String lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;

        // The parsed Date is recomputed on every call, so it always matches the last string passed
        // here.
        this.lastUpdatedAtAsDate = DateUtils.toDate(lastUpdateAt);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * A null argument throws NullPointerException at getId; with a duplicate id the list keeps
     * both entries while the map keeps only the later one.
     */
    public void addAttribute(CollectionAttributeModel attributeModel) {
        attributes.add(attributeModel);
        internalAttributesMap.put(attributeModel.getId(), attributeModel);
    }

    /**
     * Returns the live map; changes made through it are not reflected in the attribute list.
     */
    public HashMap<String, CollectionAttributeModel> getInternalAttributesMap() {
        return internalAttributesMap;
    }

    public ArrayList<CollectionAttributeModel> getAttributes() {
        return attributes;
    }

    public void setLastRecordAt(String lastRecordAt) {
        this.lastRecordAt = lastRecordAt;

        this.lastRecordAtAsDate = DateUtils.toDate(lastRecordAt);
    }

    public String getLastRecordAt() {
        return lastRecordAt;
    }

    public Date getLastUpdatedAtAsDate() {
        return lastUpdatedAtAsDate;
    }

    public Date getLastRecordAtAsDate() {
        return lastRecordAtAsDate;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * Only the id counts; name, counts and attributes are ignored, which keeps equals consistent
     * with hashCode.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectionModel that = (CollectionModel) o;

        // Same as Objects.equals(id, that.id): true when both ids are null or both are equal
        // strings.
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    /**
     * A null id hashes to 0, matching the rule that two null-id collections are equal.
     */
    @Override public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

}
