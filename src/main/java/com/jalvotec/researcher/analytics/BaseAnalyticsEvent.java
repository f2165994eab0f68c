/*
 * Holds an analytics event name and a map of string values, built up through chained setters that
 * each return the same event. The numeric overloads store their values as decimal text, so every
 * value in the map is a string.
 */
package com.jalvotec.researcher.analytics;

import java.util.HashMap;

public class BaseAnalyticsEvent {

    private String name;
    private HashMap<String, String> values = new HashMap<>();

    public BaseAnalyticsEvent() {

    }

    public BaseAnalyticsEvent(String name) {
        this.name = name;
    }

    public BaseAnalyticsEvent(String name, HashMap<String, String> values) {
        this.name = name;
        // The caller's own map is kept, so later setValue calls write into it.
        this.values = values;
    }

    public BaseAnalyticsEvent setName(String name) {
        this.name = name;
        return this;
    }

    public String getName(){
        return name;
    }

    public BaseAnalyticsEvent setValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, Float value) {
        // String concatenation turns a null Float into the text "null".
        values.put(key, value + "");
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, int value) {
        values.put(key, value + "");
        return this;
    }

    public BaseAnalyticsEvent setValue(String key, long value) {
        values.put(key, value + "");
        return this;
    }

    /**
     * Returns the live map, so changes made through it appear in the event.
     */
    public HashMap<String, String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "BaseAnalyticsEvent{" +
                "name='" + name + '\'' +
                ", values=" + values +
                '}';
    }
}
