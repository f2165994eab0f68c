package com.jalvotec.common.model;

import java.io.Serializable;

/**
 * One name/value pair of a sample as the samples page returns it. Serializable because samples
 * travel in Intents.
 */
public class Attribute implements Serializable {
    private String name;
    private String value;

    /**
     * Both values are kept as given, nulls included. There are no setters, so a pair never changes
     * after construction.
     */
    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
