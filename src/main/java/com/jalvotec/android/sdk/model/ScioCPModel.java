/*
 * Extends ScioModel with a list of version strings and always passes null as the collection name,
 * so getCollectionName returns null for these models.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.util.List;

@ScioApi
public class ScioCPModel extends ScioModel {
    private List<String> scioVersions;

    public ScioCPModel(String id, String name, Type type, int requiredScans, int storedScans, boolean isLowConfidence, boolean isUnknownMaterial, List<String> scioVersions) {
        super(id, name, type, requiredScans, storedScans, null, isLowConfidence, isUnknownMaterial);

        this.scioVersions = scioVersions;
    }

    /**
     * @return list of Scio versions that are supported by current model
     */
    @ScioApi
    public List<String> getScioVersions() {
        // Returns the list passed to the constructor itself, not a copy.
        return scioVersions;
    }
}
