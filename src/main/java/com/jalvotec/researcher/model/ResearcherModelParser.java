/*
 * Registers the application's JSON response parsers with the shared generic parser, each keyed by
 * a request label made of a method and a resource name. One instance is created lazily around the
 * GenericModelParser singleton, and the labels exist in the generic parser only after
 * inflateGenericParser has run. Each parse method reads a JSONObject with org.json and builds one
 * model: units, a samples page, spectra, a group summary, a scan list, a single sample, or a
 * RecordModel for a deleted record. Required keys are read with throwing getters, so a missing key
 * surfaces as a JSONException from the parse call.
 */
package com.jalvotec.researcher.model;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.common.model.Attribute;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.model.RecordModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResearcherModelParser extends ModelParser {

    private static final Logger log = Logger.getLogger(ResearcherModelParser.class);
    /**
     * Created lazily in getInstance; because that method is synchronized, two threads cannot build
     * separate instances.
     */
    private static ResearcherModelParser instance;

    public ResearcherModelParser(GenericModelParser genericParser) {
        super(genericParser);
    }

    /**
     * Returns the same parser on every call after the first, built on GenericModelParser's own
     * instance.
     */
    public static synchronized ModelParser getInstance() {
        if (instance == null) {
            instance = new ResearcherModelParser(GenericModelParser.getInstance());
        }

        return instance;
    }

    /**
     * Adds one ParseMethod per label to the inherited genericParser; some are also registered
     * under a second label with addAlias, so a GET and a POST share one parser.
     */
    @Override
    public void inflateGenericParser() {

        // Units response: numeric_units maps each unit key to an array of unit names, and types
        // lists the attribute types; both keys are required.
        genericParser.addParser("GET resourceunits", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {
                log.d("GET resourceunits: " + jsonObject.toString());

                UnitsModel unitsModel = new UnitsModel();

                Map<String, List<String>> map = new HashMap<>();
                JSONObject numericUnits = jsonObject.getJSONObject("numeric_units");
                // Every key of numeric_units becomes a map entry whose list keeps the array order;
                // for example {"length": ["mm", "cm"]} yields length mapped to [mm, cm].
                Iterator i = numericUnits.keys();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    List<String> valuesList = new ArrayList<>();

                    JSONArray array = numericUnits.getJSONArray(key);

                    for (int k = 0; k < array.length(); k++) {
                        valuesList.add(array.getString(k));
                    }

                    map.put(key, valuesList);
                }

                unitsModel.setNumericValues(map);

                List<String> types = new ArrayList<>();
                JSONArray typesArray = jsonObject.getJSONArray("types");

                for (int k = 0; k < typesArray.length(); k++) {
                    types.add(typesArray.getString(k));
                }

                // setTypes stores the server names List and Binary as Enumeration and Boolean;
                // UnitsModel.getTypes maps them back.
                unitsModel.setTypes(types);

                return unitsModel;
            }
        });

        // Collection response: the payload sits under the collection key and is passed to
        // parser.parse, so the model is built by the generic parser rather than here.
        genericParser.addParser("GET resourcecollection", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException, ModelParserException {
                log.d("GET resourcecollection: " + jsonObject.toString());

                return parser.parse(jsonObject.getJSONObject("collection"));
            }
        });

        // Builds a RecordModel from a deleted-record object: created_at and record_id are
        // required, collection_id is set only when present, and updated_at is read with optString,
        // so a missing value does not throw.
        genericParser.addParser("DeletedRecord", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {
                log.d("DeletedRecord: " + jsonObject.toString());

                RecordModel model = new RecordModel();

                model.setCreatedAt(jsonObject.getString("created_at"));
                model.setId(jsonObject.getString("record_id"));
                if (jsonObject.has("collection_id"))
                    model.setCollectionId(jsonObject.getString("collection_id"));

                model.setUpdatedAt(jsonObject.optString("updated_at"));
                return model;
            }
        });


        // The delete response body is not read; returning null means this label produces no model.
        genericParser.addParser("DELETE resourcecollectionattribute", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {
                return null;
            }
        });


        // Samples page: both totals are required ints, and each object in samples becomes one
        // Sample; the POST form of the label reuses this parser.
        genericParser.addParser("GET resourcesamplespage", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {

                SamplesModel samplesModel = new SamplesModel();
                samplesModel.setTotalSamples(jsonObject.getInt("n_total_samples"));
                samplesModel.setTotalScans(jsonObject.getInt("n_total_scans"));
                ArrayList<Sample> samples = new ArrayList<>();


                JSONArray jsonArray = jsonObject.getJSONArray("samples");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Sample sample = new Sample();
                        ArrayList<Attribute> attributes = new ArrayList<>();
                        // Walks the keys one by one: five known keys fill Sample fields, and every
                        // other key becomes an Attribute that holds its value as text.
                        JSONObject jsonSample = (JSONObject) jsonArray.get(i);

                        for (Iterator<String> iter = jsonSample.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            Object value = jsonSample.get(key);

                            // A JSON null prints as null through String.valueOf, and so does the
                            // literal string null; both become No Value, so such attributes read
                            // No Value instead.
                            if ((String.valueOf(value).equals("null"))) {
                                value = "No Value";
                            }

                            switch (key) {
                                case "sampled_at":
                                    sample.setSampledAt(String.valueOf(value));
                                    break;
                                case "sample_name":
                                    sample.setName(String.valueOf(value));
                                    break;
                                case "batch_id":
                                    sample.setId(String.valueOf(value));
                                    break;
                                case "sample_temperature":
                                    // Any numeric type is accepted; a null turned into "No Value"
                                    // leaves the field unset.
                                    if (value instanceof Number) {
                                        sample.setSampleTemperature(((Number) value).doubleValue());
                                    }
                                    break;
                                // Only a Number is taken, and intValue truncates, so 3.7 gives 3;
                                // a value that was null (now No Value) or a string leaves the
                                // field at 0 for a new Sample.
                                case "CP_num_scans_in_sample":
                                    if (value instanceof Number) {
                                        sample.setCp(((Number) value).intValue());
                                    }
                                    break;
                                // Any other key is kept as a name and value pair; for example
                                // origin: field becomes Attribute(origin, field).
                                default:
                                    attributes.add(new Attribute(key, String.valueOf(value)));
                            }
                            sample.setAttributes(attributes);
                        }
                        samples.add(sample);
                    }
                }
                samplesModel.setSamples(samples);

                return samplesModel;
            }
        }).addAlias("POST resourcesamplespage");


        // Spectra response: wl_step is required, and each entry of spectra is a two-element array
        // of a sample id and a list of [wavelength, reflectance] pairs; for example ["s1", [[900,
        // 0.42]]] gives sample s1 with the point {900.0, 0.42}.
        genericParser.addParser("GET spectra", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {

                SpectrumsModel samplesModel = new SpectrumsModel();

                samplesModel.setWlStep(jsonObject.getDouble("wl_step"));
                JSONArray spectra = jsonObject.getJSONArray("spectra");
                ArrayList<SampleSpectraModel> sampleSpectraModels = new ArrayList<>();

                for (int i = 0; i < spectra.length(); i++) {
                    SampleSpectraModel spectraModel = new SampleSpectraModel();
                    // The entry is cast directly instead of read with getJSONArray, so an entry
                    // that is not an array fails the cast.
                    JSONArray spectraArray = (JSONArray) spectra.get(i);
                    spectraModel.setId(spectraArray.getString(0));
                    JSONArray spectraPoints = spectraArray.getJSONArray(1);
                    List<float[]> pointsList = new ArrayList<>();
                    for (int j = 0; j < spectraPoints.length(); j++) {
                        JSONArray pointArray = spectraPoints.getJSONArray(j);
                        // Values are read as doubles; an integer such as 900 is converted.
                        Double wavelength = pointArray.getDouble(0);
                        Double reflectance = pointArray.getDouble(1);
                        // Each point becomes a float[2] holding the wavelength and then the
                        // reflectance, so both doubles are narrowed to float precision.
                        pointsList.add(new float[]{wavelength.floatValue(), reflectance.floatValue()});
                    }
                    spectraModel.setSpectrum(pointsList);
                    sampleSpectraModels.add(spectraModel);
                }
                samplesModel.setSampleSpectraModels(sampleSpectraModels);

                return samplesModel;
            }
        }).addAlias("POST spectra");


        // Group summary: the totals are read as in the samples page, and each entry of groups
        // gives a SamplesGroup named after its value key, whose size is the count of its
        // batch_ids; three ids give size 3. The group type is not set.
        genericParser.addParser("POST resourcesamplegroupssummary", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {

                SamplesGroups samplesModel = new SamplesGroups();
                samplesModel.setTotalSamples(jsonObject.getInt("n_total_samples"));
                samplesModel.setTotalScans(jsonObject.getInt("n_total_scans"));
                ArrayList<SamplesGroup> samples = new ArrayList<>();


                JSONArray jsonArray = jsonObject.getJSONArray("groups");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SamplesGroup group = new SamplesGroup();
                        JSONObject sampleJSONObject = jsonArray.getJSONObject(i);
                        group.setName(sampleJSONObject.getString("value"));
                        group.setSize(sampleJSONObject.getJSONArray("batch_ids").length());
                        samples.add(group);
                    }
                }
                samplesModel.setSamplesGroups(samples);

                return samplesModel;
            }
        }).addAlias("POST resourcesamplegroupssummary");

        // Sample detail: each element of scans gives a Scan from its sampled_at and id, which are
        // cast to String, so both must be JSON strings.
        genericParser.addParser("GET resourcecollectionsample", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject jsonObject) throws JSONException {
                List<Scan> scans = new ArrayList<>();
                Scans scansModel = new Scans();
                JSONArray jsonArray = jsonObject.getJSONArray("scans");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Scan scan = new Scan();
                        JSONObject scanJsonObject = jsonArray.getJSONObject(i);
                        scan.setSampledAt((String) scanJsonObject.get("sampled_at"));
                        scan.setId((String) scanJsonObject.get("id"));
                        scans.add(scan);
                    }
                }
                scansModel.setScans(scans);

                return scansModel;
            }
        }).addAlias("GET resourcecollectionsample");

        // Builds a Sample that has only its name, read from the required sample_name key; every
        // other field keeps its default.
        genericParser.addParser("POST resourcecollectionattributessample", new GenericModelParser.ParseMethod<BaseModel>() {
            @Override
            public BaseModel parse(GenericModelParser parser, JSONObject object) throws JSONException, ModelParserException {
                Sample sample = new Sample();
                String sampleName = object.getString("sample_name");
                if (sampleName != null) {
                    sample.setName(object.getString("sample_name"));
                }
                return sample;
            }
        }).addAlias("POST resourcecollectionattributessample");
    }
}
