/*
 * Double-valued attribute that reports NUMERIC. The two-argument constructor sets the value right
 * after the base constructor stores the id; the other constructor leaves it null.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

@ScioApi
public class ScioNumericAttribute extends ScioAttribute<Double> {

    @ScioApi
    public ScioNumericAttribute(String id, Double value) {

        super(id);

        setValue(value);
    }

    @ScioApi
    public ScioNumericAttribute(String id) {
        super(id);
    }

    @Override
    @ScioApi
    public AttributeType getAttributeType() {
        return AttributeType.NUMERIC;
    }
}
