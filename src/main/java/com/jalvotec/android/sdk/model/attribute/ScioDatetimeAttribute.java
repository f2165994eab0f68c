/*
 * Date-valued attribute that reports DATE_TIME. The two-argument constructor stores the Date
 * through the base setter; the one-argument form leaves the value null until setValue is called.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.util.Date;

@ScioApi
public class ScioDatetimeAttribute extends ScioAttribute<Date> {

    @ScioApi
    public ScioDatetimeAttribute(String id, Date value) {
        super(id);
        setValue(value);
    }

    @ScioApi
    public ScioDatetimeAttribute(String id) {
        super(id);
    }

    @Override
    @ScioApi
    public ScioAttribute.AttributeType getAttributeType() {
        return AttributeType.DATE_TIME;
    }

}
