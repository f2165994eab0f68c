/*
 * String-valued attribute that reports STRING. A stored value of "null" reads back as null through
 * the base getValue.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

@ScioApi
public class ScioStringAttribute extends ScioAttribute<String> {

    @ScioApi
    public ScioStringAttribute(String id, String value) {
        super(id);
        setValue(value);
    }

    @ScioApi
    public ScioStringAttribute(String id) {
        super(id);
    }

    @Override
    @ScioApi
    public AttributeType getAttributeType() {
        return AttributeType.STRING;
    }
}
