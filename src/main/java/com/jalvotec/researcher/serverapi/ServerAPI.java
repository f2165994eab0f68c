/*
 * Wraps the researcher app's server endpoints as one method each. Every method builds a request
 * path and, where needed, a JSON body. It sends the request through the get, post, patch or delete
 * helpers inherited from CommonServerAPI and wraps the resulting HttpCodeAndStream in a
 * ServerAPIResponse for the caller. The overrides supply the app id, secret and scopes the base
 * class asks for, and forward its request log lines to LogglyProvider. Methods take a Context on
 * each call and keep no instance state between calls.
 */
package com.jalvotec.researcher.serverapi;

import android.content.Context;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.model.RecordAttributeModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.serverapi.CommonServerAPI;
import com.jalvotec.common.utils.JSONUtils;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.Utils;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.analytics.LogglyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAPI extends CommonServerAPI {

    private static final Logger log = Logger.getLogger(ServerAPI.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    /**
     * These are returned unchanged by getAppId and getAppSecret for the base class to use.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String SCOPES = "collection+user_profile+change_pass+sdk+user_device+mobile_info";


    public ServerAPI(ModelParser modelParser) {
        super(modelParser);
    }

    /**
     * Asks the v2 models endpoint first, and only a 404 triggers a second request to v1, so any
     * other error code from v2 is returned as it is. For collectionId "c1" the first request goes
     * to /v2/sdk/models?collection_id=c1.
     */
    public BaseServerResponse getTestModel(Context context, String collectionId) {
        HttpCodeAndStream connection = get(context,"/v2/sdk/models?collection_id=" + collectionId);
        ServerAPIResponse res = new ServerAPIResponse(connection);

        if (res.getCode() == 404) {
            // fall back to the v1 models endpoint
            connection = get(context,"/v1/sdk/models?collection_id=" + collectionId);
            res = new ServerAPIResponse(connection);
        }

        return res;
    }

    /**
     * Posts the names in present_names under the key "attributes" to the collection's sample
     * endpoint. The JSONArray goes into the map as is and is converted by JSONUtils.toJSONObject2.
     */
    public BaseServerResponse getSampleExist(Context applicationContext, String id, JSONArray present_names) {
        Map<String, Object> data = new HashMap<>();
        data.put("attributes", present_names);
        HttpCodeAndStream connection = post(applicationContext, "/v1/collections/" + id + "/attributes/sample", JSONUtils.toJSONObject2(data));
        return new ServerAPIResponse(connection);
    }

    /**
     * Serializes every attribute of the record into a PATCH body of id, collection_id and an
     * attributes array, converting each value by the matching collection attribute's type. If
     * building the JSON throws JSONException it returns null instead of a response, so callers
     * must check for null.
     */
    public BaseServerResponse updateRecord(Context context, RecordModel record, CollectionModel collectionModel) {
        // generate JSONObject
        try {
            JSONObject recordJson = new JSONObject();
            recordJson.put("id", record.getId());
            recordJson.put("collection_id", record.getCollectionId());

            JSONArray jsonAttributes = new JSONArray();
            for (final RecordAttributeModel recordAttribute : record.getAttributeModels().values()) {

                JSONObject jsonAttribute = new JSONObject();
                String id = recordAttribute.getCollectionAttributeId();
                String value = recordAttribute.getValue();
                jsonAttribute.put("collection_attribute_id", id);

                // Lookup is by collection attribute id. A record attribute with no match in the
                // collection falls through to the plain string branch below.
                CollectionAttributeModel collectionAttribute = collectionModel.getInternalAttributesMap().get(id);
                // The order of checks matters: a null value is sent as JSON null before the type
                // is looked at, so the numeric and boolean conversions never see null.
                if (value == null) {
                    jsonAttribute.put("value", JSONObject.NULL);
                } else if (collectionAttribute == null) {
                    jsonAttribute.put("value", value);
                } else if (collectionAttribute.isNumeric()) {
                    // Numeric attributes are sent as the number from getValueAsNumber rather than
                    // the stored text.
                    jsonAttribute.put("value", recordAttribute.getValueAsNumber());
                } else if (collectionAttribute.isBoolean()) {
                    // A boolean becomes true only when the stored text equals the localized yes
                    // string, and equals is case-sensitive. If that string is "Yes", a stored
                    // "Yes" gives true while "yes" or "No" gives false.
                    jsonAttribute.put("value", recordAttribute.getValue().equals(context.getString(R.string.boolean_yes)));
                } else if (collectionAttribute.isDatetime() || collectionAttribute.isDate()) {
                    //TODO change to iso8601 format
                    jsonAttribute.put("value", value);
                } else {
                    jsonAttribute.put("value", value);
                }

                jsonAttributes.put(jsonAttribute);
            }

            recordJson.put("attributes", jsonAttributes);

            // The PATCH path is built from the record's own collection id, not from
            // collectionModel.
            HttpCodeAndStream connection = patch(context, "/v1/collections/" + record.getCollectionId() +
                    "/records/" + record.getId(), recordJson);
            return new ServerAPIResponse(connection);
        } catch (JSONException e) {
            log.e("failed to update record");
            return null;
        }
    }

    public BaseServerResponse getCollection(Context context, String collectionId) {
        HttpCodeAndStream con = get(context, "/v1/collections/" + collectionId);
        return new ServerAPIResponse(con);
    }

    /**
     * Requests one page of samples ordered by CP_sample_index, with the ordering key and
     * check_updates fixed. Page number, page size, filters and direction come from the caller.
     * Unlike the relative paths used elsewhere, this URL starts with the lab base URL from
     * ServerPrefs.
     */
    public BaseServerResponse getSamplesPage(Context context, String collectionId, int pageNo, int pageSize, JSONArray filters, boolean ascending) {
        boolean check_updates = true;
        String orderBy = "CP_sample_index";

        Map<String, Object> data = new HashMap<>();
        data.put("ascending", ascending);
        data.put("new_attribute_names_output", false);
        data.put("check_updates", check_updates);
        data.put("order_by", orderBy);
        data.put("page_num", pageNo);
        data.put("page_size", pageSize);
        // count_by is sent as an empty string here, while getSampleGroup puts null for the same
        // key.
        data.put("count_by", "");
        data.put("filters", filters);

        JSONObject json = JSONUtils.toJSONObject2(data);
        HttpCodeAndStream connection = post(context,ServerPrefs.getLabUrl(context) + "/v1/collections/" + collectionId + "/samples-page", json);
        return new ServerAPIResponse(connection);
    }

    /**
     * Requests sample groups for the attribute named attribute_name, unbinned and restricted by
     * filters. It is also addressed through the lab base URL.
     */
    public BaseServerResponse getSampleGroup(Context applicationContext, String id, String attribute_name, JSONArray filters) {
        Map<String, Object> data = new HashMap<>();
        data.put("analyze_by", attribute_name);
        data.put("binned", false);
        data.put("count_by", null);
        data.put("check_updates", true);
        data.put("filters", filters);

        HttpCodeAndStream connection = post(applicationContext, ServerPrefs.getLabUrl(applicationContext) +
                "/v1/collections/" + id + "/sample-groups", JSONUtils.toJSONObject2(data));
        return new ServerAPIResponse(connection);
    }

    public BaseServerResponse getSampleScans(Context applicationContext, String id, String sample_id) {
        HttpCodeAndStream connection = get(applicationContext, "/v1/collections/" + id + "/sample/" + sample_id);
        return new ServerAPIResponse(connection);
    }

    public BaseServerResponse deleteCollection(Context context, String collectionId) {
        HttpCodeAndStream connection = delete(context, "/v1/collections/" + collectionId);
        return new ServerAPIResponse(connection, null);
    }

    public BaseServerResponse editAttribute(Context context, String collectionId,
                                            CollectionAttributeModel attributeModel) {

        HttpCodeAndStream connection = patch(context, "/v1/collections/" +collectionId+ "/attributes/" + attributeModel.getId(), attributeModel.getJson(collectionId));
        return new ServerAPIResponse(connection);
    }

    public BaseServerResponse signDeveloperTermsAndConditions(Context context, String version) {
        HttpCodeAndStream connection = post(context,"/v1/user/sign-dev-terms", Utils.toMap("terms_version", version));
        return new ServerAPIResponse(connection, null);
    }

    public BaseServerResponse deleteAttribute(Context context, String collectionId,
                                              CollectionAttributeModel attributeModel) {
        HttpCodeAndStream connection = delete(context, "/v1/collections/" +collectionId +
                "/attributes/" + attributeModel.getId());
        return new ServerAPIResponse(connection);
    }

    /**
     * Asks the lab server for the spectra of one sample, described by a fixed preprocessing chain,
     * a filter on sample_name and a view window.
     */
    public BaseServerResponse getSampleSpectra(Context applicationContext, String id, String sample_id,int rows, int cols) {
        Map<String, Object> data = new HashMap<>();
        data.put("reduce_points", false);
        data.put("binary", false);
        // Columns set the x bin count and rows set the y bin count.
        data.put("num_x_bins", cols);
        data.put("num_y_bins", rows);

        // List order is the order the steps are sent: Log, then first-order Derivative, then
        // wavelength selection from 740 to 1070, then SubtractAvg.
        List<Map<String, Object>> preprocs_list = new ArrayList<>();
        Map<String, Object> prepro_1 = new HashMap<>();

        prepro_1.put("name","Log");

        Map<String, Object> prepro_2 = new HashMap<>();
        prepro_2.put("name","Derivative");
        prepro_2.put("order",1);


        Map<String, Object> prepro_3 = new HashMap<>();
        prepro_3.put("name","SelectWL");
        prepro_3.put("min_WL",740);
        prepro_3.put("max_WL",1070);

        Map<String, Object> prepro_4 = new HashMap<>();
        prepro_4.put("name", "SubtractAvg");

        preprocs_list.add(prepro_1);
        preprocs_list.add(prepro_2);
        preprocs_list.add(prepro_3);
        preprocs_list.add(prepro_4);

        // One filter with one condition: sample_name must equal the given sample_id.
        List<Map<String, Object> > filters = new ArrayList<>();
        Map<String, Object> filter = new HashMap<>();

        List<Map<String, Object> > conditions = new ArrayList<>();
        Map<String, Object> condition = new HashMap<>();
        condition.put("operator","eq");
        condition.put("value", sample_id);
        conditions.add(condition);

        filter.put("id","c066e08c-c197-4327-9015-c85fe59e032f");
        filter.put("key","sample_name");
        filter.put("name","sample_name");
        filter.put("type","Numeric");
        filter.put("conditions",new JSONArray(conditions));
        filter.put("is_auto",true);
        filters.add(filter);

        // This x window of 740 to 1070 matches the SelectWL range above.
        Map<String, Object> view_window = new HashMap<>();
        view_window.put("min_x", 740);
        view_window.put("max_x", 1070);

        // Nested lists and maps are wrapped in JSONArray or JSONObject before going into data, so
        // the body holds JSON values throughout.
        data.put("preproc",new JSONArray(preprocs_list));
        data.put("filters",new JSONArray(filters));
        data.put("view_window", JSONUtils.toJSONObject2(view_window));
        data.put("x_step", 2);

        HttpCodeAndStream connection = post(applicationContext, ServerPrefs.getLabUrl(applicationContext) +
                "/v1/collections/" + id + "/spectra", JSONUtils.toJSONObject2(data));
        return new ServerAPIResponse(connection);
    }

    public BaseServerResponse getUnits(Context applicationContext) {
        HttpCodeAndStream connection = get(applicationContext, "/v1/units");
        return new ServerAPIResponse(connection);
    }

    @Override
    public BaseServerResponse getEnum(Context context, String enum_) {
        HttpCodeAndStream connection = get(context, "/v1/enums/" + enum_);
        return new ServerAPIResponse(connection);
    }

    public BaseServerResponse getEnums(Context context) {
        HttpCodeAndStream con = get(context, "/v1/enums");
        return new ServerAPIResponse(con);
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public String getAppSecret() {
        return APP_SECRET;
    }
    @Override
    public String getScopes() {
        return SCOPES;
    }

    /**
     * Builds the line with the base class's getRequestLogline and sends it to LogglyProvider; the
     * token argument is not passed on.
     */
    @Override
    protected void logglyRequest(Context context, String method, String urlStr, String dataStr, String token, String responseStr, long startRequesTime) {
        LogglyProvider.d(getRequestLogline(context, method, urlStr, dataStr, responseStr, startRequesTime));
    }

    /**
     * The device id goes into the query string as is.
     */
    public BaseServerResponse getCalibrationThresholds(Context context, String deviceId) {
        HttpCodeAndStream connection = get(context, "/v1/device/calibration_thresholds?device_id=" + deviceId);
        return new ServerAPIResponse(connection);
    }
}
