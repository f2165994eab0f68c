/*
 * Describes a model with an id, name, Type, scan counts, flags for low confidence and unknown
 * material, an optional collection name and a list of attributes. Every value is fixed by the
 * constructor except the attribute list, which starts empty and is filled through the list
 * returned by getAttributes.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ScioApi
public class ScioModel implements Serializable {

    @ScioApi
    public enum Type {
        @ScioApi
        ESTIMATION,
        @ScioApi
        CLASSIFICATION,
        @ScioApi
        UNKNOWN
    }

    private String id;
    private String name;
    private Type type;
    private List<ScioAttribute> scioAttributes;
    private int requiredScans = 1;
    private int storedScans = 0;
    private boolean isLowConfidence;
    private boolean isUnknownMaterial;
    private String collectionName;

    /**
     * collectionName may be null, as ScioCPModel passes.
     */
    public ScioModel(String id, String name, ScioModel.Type type, int requiredScans, int storedScans, String collectionName,
                     boolean isLowConfidence, boolean isUnknownMaterial) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.requiredScans = requiredScans;
        this.storedScans = storedScans;
        this.isLowConfidence = isLowConfidence;
        this.isUnknownMaterial = isUnknownMaterial;
        this.collectionName = collectionName;
        scioAttributes = new ArrayList<ScioAttribute>();
    }

    /**
     * @return unique id of this model
     */
    @ScioApi
    public String getId() {
        return id;
    }

    /**
     * @return name of this model
     */
    @ScioApi
    public String getName() {
        return name;
    }

    /**
     * @return list of {@link ScioAttribute} of this model
     */
    @ScioApi
    public List<ScioAttribute> getAttributes() {
        // Returns the live list, not a copy, so items added by the caller become part of this
        // model. Because the list is a field of a Serializable class, its elements are written
        // along with the model and must themselves be serializable for that to succeed.
        return scioAttributes;
    }

    @ScioApi
    public String getCollectionName() {
        return collectionName;
    }

    @ScioApi
    public Type getType() {
        return type;
    }

    @ScioApi
    public int getRequiredScans() {
        return requiredScans;
    }

    @ScioApi
    public int getStoredScans() {
        return storedScans;
    }

    @ScioApi
    public boolean isLowConfidence() {
        return isLowConfidence;
    }

    @ScioApi
    public boolean isUnknownMaterial() {
        return isUnknownMaterial;
    }
}
