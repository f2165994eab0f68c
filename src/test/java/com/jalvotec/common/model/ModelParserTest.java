/*
 * Feeds ModelParser JSON bodies shaped like the server's responses and checks the typed model each
 * one yields. Each body's _type names the request it answers, and the same generic parse call
 * returns a UserModel, CollectionsModel, RecordModel, RecordsModel, TestModelResultModel or
 * DeviceCalibrationModel accordingly. A body without _type but with error_type becomes a
 * BaseErrorModel, and text that is not JSON gives null.
 */
package com.jalvotec.common.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.GenericModelParser;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The server's JSON bodies, parsed by the entries ModelParser registers, become the models the
 * app reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the common layer alone, without the app's Application
public class ModelParserTest {

    private ModelParser parser;

    @Before
    public void setUp() {
        // inflateGenericParser is overridden with an empty body, so nothing that method would add
        // takes part in these tests.
        parser = new ModelParser(new GenericModelParser()) {
            @Override
            public void inflateGenericParser() {
            }
        };
    }

    /** JSON written with ' for " to keep the bodies readable. */
    private static JSONObject json(String text) throws Exception {
        // Every single quote becomes a double quote, so no value in these bodies may contain an
        // apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    private static String user(String type, String internalName) {
        // Only the user type and the organisation's internal name vary; the rest is a fixed user
        // whose fields the tests check.
        return "{'_type':'User','first_name':'Ada','last_name':'King','need_to_change_password':true,"
                + "'id':'u1','password_expiration':'2030-01-01T00:00:00.000+00:00','is_kickstarter':false,"
                + "'status':'sign_pending','email':'ada@example.org','is_internal_user':true,"
                + "'type':'" + type + "','signed_dev_terms':true,'main_org':'Acme',"
                + "'main_org_internal_name':'" + internalName + "','locations':[]}";
    }

    @Test
    public void user_isParsedWithItsOrganisation() throws Exception {
        // The fields come from the nested user object. Snake-case keys such as
        // need_to_change_password, is_internal_user and main_org map to the getters asserted
        // below.
        UserModel user = parser.parse(json("{'_type':'GET getuser','user':" + user("basic", "acme_labs")
                + ",'organization':{'_type':'Organization','id':'o1','name':'Acme','internal_name':'acme_labs'}}"));

        assertEquals("Ada", user.getFirstName());
        assertEquals("King", user.getLastName());
        assertEquals("u1", user.getId());
        assertEquals("sign_pending", user.getStatus());
        assertEquals("Acme", user.getOrganization());
        assertEquals("acme_labs", user.getOrganizationInternalName());
        assertTrue(user.isHasNeedToChangePassword());
        assertTrue(user.isInternalUser());
        assertFalse(user.isHasKickstarter());
    }

    @Test
    public void user_withUnknownTypeAndCortevaLocations_stillParses() throws Exception {
        // the corteva_corn organisation reads "plant;field" location names, chosen by the
        // internal name the parser has just stored
        String body = user("no_such_type", "corteva_corn").replace("'locations':[]",
                "'locations':[{'_type':'UserLocation','id':'l1','name':'P1;F2'}]");

        // This body carries no organization object, and the unknown type must not stop the user
        // from being read; the internal name and first name confirm that it was read.
        UserModel user = parser.parse(json("{'_type':'PATCH registernewuser','user':" + body + "}"));

        assertEquals("corteva_corn", user.getOrganizationInternalName());
        assertEquals("Ada", user.getFirstName());
    }

    @Test
    public void collections_ownAndShared_withAttributes() throws Exception {
        // Own collections come first in the result, then shared ones, each flagged accordingly.
        CollectionsModel model = parser.parse(json("{'_type':'GET resourcecollections',"
                + "'collections':[{'_type':'Collection','id':'c1','name':'Wheat','created_at':'2020-01-01T10:00:00.000+00:00',"
                + "  'last_record_at':'2020-03-01T10:00:00.000+00:00','attribute_order':['a1','a2'],"
                + "  'attributes':[{'_type':'CollectionAttribute','id':'a1','enum_id':'','name':'Protein','type':'Numeric','numeric_unit':'%','is_mandatory':true},"
                + "                {'_type':'CollectionAttribute','id':'a2','enum_id':'e1','name':'Variety','type':'List'}]}],"
                + "'shared_collections':[{'_type':'Collection','id':'c2','name':'Corn','created_at':'2020-01-01T10:00:00.000+00:00',"
                + "  'last_record_at':'2020-02-01T10:00:00.000+00:00','attribute_order':[],'attributes':[]}]}"));

        List<CollectionModel> collections = model.getCollections();
        assertEquals(2, collections.size());
        CollectionModel own = collections.get(0);
        assertEquals("c1", own.getId());
        assertFalse(own.isShared());
        assertTrue(collections.get(1).isShared());
        // attribute_order keeps the server's order, while the attributes themselves are looked up
        // by id in getInternalAttributesMap.
        assertArrayEquals(new String[]{"a1", "a2"}, own.getAttributeOrder());

        CollectionAttributeModel protein = own.getInternalAttributesMap().get("a1");
        assertEquals("Protein", protein.getName());
        // isNumeric follows the type Numeric.
        assertTrue(protein.isNumeric());
        assertTrue(protein.isMandatory());
        assertEquals("%", protein.getNumericUnit());
        assertEquals("e1", own.getInternalAttributesMap().get("a2").getEnumId());
    }

    /**
     * One record used by both record tests. Its 331 wavelengths start at 740 in steps of 1, so
     * they span 740 to 1070.
     */
    private static final String RECORD = "{'_type':'Record','id':'r1','collection_id':'c1','created_at':'2020-01-01T10:00:00.000+00:00',"
            + "'batch_id':'b1','sample_name':'S-7','obj_temperature':24.5,'spectrum_reflectance':[0.25,0.5,1],"
            + "'warnings':[{'error_type':'scan_too_bright','message':'Too much light'}],"
            + "'attributes':[{'_type':'RecordAttributeValue','collection_attribute_id':'a1','value':'12.5'}],"
            + "'WLs':{'_type':'Wavelengths','num_WL':331,'start':740,'steps':1}}";

    @Test
    public void record_withWarningsAttributesAndWavelengths() throws Exception {
        RecordModel record = parser.parse(json("{'_type':'POST resourcecollectionrecords','record':" + RECORD + "}"));

        assertEquals("r1", record.getId());
        assertEquals("S-7", record.getSampleName());
        // The reflectance arrives as JSON numbers, the last an integer 1, and comes back as boxed
        // Floats.
        assertArrayEquals(new Float[]{0.25f, 0.5f, 1f}, record.getSpectrumReflectance());
        assertEquals(24.5, record.getObjTemperature(), 0.0);

        assertTrue(record.hasWarnings());
        // Each warning's error_type and message are held in a BaseErrorModel.
        BaseErrorModel warning = record.getWarnings().getFirst();
        assertEquals("scan_too_bright", warning.getErrorType());
        assertEquals("Too much light", warning.getErrorMessage());

        // Values are looked up by their collection_attribute_id and stay text, here 12.5 as a
        // string.
        assertEquals("12.5", record.getAttributeValueOrNull("a1"));

        WaveLengthModel wl = record.getWaveLengths();
        assertEquals(740, wl.getStart());
        assertEquals(1, wl.getSteps());
        assertEquals(331, wl.getNumWl());
    }

    @Test
    public void recordsPage_holdsLiveThenDeletedRecords() throws Exception {
        // The deleted copy differs only in its id, r0, because the quoted 'r1' occurs once in
        // RECORD.
        RecordsModel page = parser.parse(json("{'_type':'GET resourcecollectionrecords','curr_data':'x',"
                + "'more_records':false,'total_changes':null,'records':[" + RECORD + "],"
                + "'deleted':[" + RECORD.replace("'r1'", "'r0'") + "]}"));

        assertEquals(2, page.getRecords().size());
        assertEquals("r1", page.getRecords().get(0).getId());
        // Deleted records are appended after the live ones and marked isDeleted.
        assertFalse(page.getRecords().get(0).isDeleted());
        assertEquals("r0", page.getRecords().get(1).getId());
        assertTrue(page.getRecords().get(1).isDeleted());
    }

    @Test
    public void testModelResults_roundNumbersToTwoPlaces_andKeepText() throws Exception {
        TestModelResultModel result = parser.parse(json("{'_type':'POST resourcetrainedmodelsapply','spectrum':[0.5,0.75],"
                + "'wavelengths':{'_type':'Wavelengths','num_WL':2,'start':740,'steps':1},'model_results':["
                + "{'model_id':'m1','model_name':'Protein','result':1,'value':3.14159,'confidence':0.9,"
                + " 'target_attribute':{'_type':'CollectionAttribute','id':'a1','enum_id':'','name':'Protein','type':'Numeric'}},"
                + "{'model_id':'m2','model_name':'Variety','result':1,'value':'Durum',"
                + " 'target_attribute':{'_type':'CollectionAttribute','id':'a2','enum_id':'e1','name':'Variety','type':'List'}},"
                + "{'model_id':'m3','model_name':'Moisture','result':null,'value':11,'aggregated':{'min_scans':3,'stored_scans':2,'value':7.456},"
                + " 'target_attribute':{'_type':'CollectionAttribute','id':'a3','enum_id':'','name':'Moisture','type':'Numeric'}}]}"));

        List<ModelResultModel> models = result.getModelsResultModel().getModels();
        // A numeric value becomes text rounded to two places, so 3.14159 gives 3.14; the List
        // attribute's Durum is kept as it is.
        assertEquals("3.14", models.get(0).getValue());
        assertEquals("Durum", models.get(1).getValue());
        // The third result has a null result, which the test expects to mark it an outlier. Its
        // aggregated block's 7.456 replaces the plain value 11 and rounds to 7.46, and min_scans 3
        // is taken from that block.
        ModelResultModel aggregated = models.get(2);
        assertTrue(aggregated.isOutlier());
        assertTrue(aggregated.isAggregated());
        assertEquals("7.46", aggregated.getValue());
        assertEquals(3, aggregated.getMinScans());
        assertArrayEquals(new Float[]{0.5f, 0.75f}, result.getSpectrumReflectance());
        assertEquals(740, result.getWaveLengths().getStart());
    }

    @Test
    public void calibrationVerdict_isRead() throws Exception {
        // is_valid is read from the nested calibration object.
        DeviceCalibrationModel valid = parser.parse(json("{'_type':'POST deviceusercalibration','calibration':{'is_valid':true}}"));
        DeviceCalibrationModel invalid = parser.parse(json("{'_type':'POST deviceusercalibration','calibration':{'is_valid':false}}"));

        assertTrue(valid.isValid());
        assertFalse(invalid.isValid());
    }

    @Test
    public void errorBody_becomesAnErrorModel() throws Exception {
        // A body with error_type and no _type becomes an error. getErrorJson keeps the whole body,
        // so fields without a getter, such as http_status, are still readable.
        BaseErrorModel error = parser.parse(json("{'error_type':'invalid_credentials','message':'Wrong password','http_status':401}"));

        assertEquals("invalid_credentials", error.getErrorType());
        assertEquals("Wrong password", error.getErrorMessage());
        assertEquals(401, error.getErrorJson().getInt("http_status"));
    }

    @Test
    public void errorBody_asText_andMalformedText() throws Exception {
        // The String overload parses the text itself, and a missing message reads as null rather
        // than empty.
        BaseErrorModel error = parser.parse("{\"error_type\":\"no_access_permission\"}");

        assertEquals("no_access_permission", error.getErrorType());
        assertNull(error.getErrorMessage());
        // Text that is not JSON yields null instead of throwing, as with an HTML error page.
        assertNull(parser.parse("<html>502</html>"));
    }
}
