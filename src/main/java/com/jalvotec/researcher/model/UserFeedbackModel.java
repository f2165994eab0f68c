package com.jalvotec.researcher.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The choices of the feedback form, from GET /v1/user/feedback: the moods under "feelings" and
 * the kinds of feedback under "types". The chosen ones are posted back as "feeling" and "type".
 */
public class UserFeedbackModel {

    private final String[] feelList;
    private final String[] typeList;

    /**
     * Throws when either list is missing, so the form is not shown without its choices.
     */
    public UserFeedbackModel(JSONObject json) throws JSONException {
        feelList = toStringArray(json.getJSONArray("feelings"));
        typeList = toStringArray(json.getJSONArray("types"));
    }

    /**
     * An empty JSON array gives an empty String array. Each entry is read through getString.
     */
    private static String[] toStringArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * The array held by the model itself, not a copy, so changing it changes the model.
     */
    public String[] getFeelList() {
        return feelList;
    }

    public String[] getTypeList() {
        return typeList;
    }
}
