/*
 * Builds the response parsers for this app's server calls by registering one parse method per key
 * in a shared GenericModelParser registry, then lets a subclass add its own through
 * inflateGenericParser. Each key is either an HTTP method with a resource name, for whole
 * responses, or a model name such as "User" or "Record", for nested objects. The response-level
 * methods often unwrap one field and hand it back to the same parser, which lets nested objects be
 * parsed by their own registered methods. Callers pass a JSON string or JSONObject to the final
 * parse overloads, which delegate to the registry.
 */
package com.jalvotec.common.model;

import android.util.JsonReader;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.FirmwareUpgradeResponseModel;
import com.jalvotec.android.common.model.GenericModelParser;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.common.utils.DateUtils;
import com.jalvotec.common.utils.JSONUtils;
import com.jalvotec.common.utils.MathUtils;
import com.jalvotec.common.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement inflateGenericParser, which runs at the end of base registration, so
 * their parsers are always added after every parser registered here.
 */
public abstract class ModelParser {
	/**
	 * One debug-level logger shared by all instances and subclasses, used for parse failures and
	 * record counts.
	 */
	protected static final Logger log = Logger.getLogger(ModelParser.class)
			.setLogLevel(Logger.LOG_LEVEL_DEBUG);

	/**
	 * Registry that every parse overload ends up delegating to; it is filled once from the
	 * constructor and then reused for every response.
	 */
	public GenericModelParser genericParser;

	/**
	 * The field must be assigned before inflateGeneric runs, because registration writes into it.
	 * Since inflateGeneric ends by calling the abstract inflateGenericParser, a subclass override
	 * runs before the subclass constructor body and its field initializers, so it must not rely on
	 * subclass instance fields.
	 */
	public ModelParser(GenericModelParser genericParser) {
		this.genericParser = genericParser;
		inflateGeneric();
	}

	/**
	 * Registers every base parser in turn and then calls the subclass hook last; calling it a
	 * second time repeats all registrations on the same registry.
	 */
	public void inflateGeneric() {

		// Requires a "rollout_flags" object, otherwise getJSONObject throws JSONException; for
		// example {"rollout_flags":{"a":true}} yields a model holding a single flag "a" set to
		// true.
		genericParser
				.addParser("GET resourcerolloutconfig",
						new GenericModelParser.ParseMethod<BaseModel>() {
							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException {
								RolloutConfigModel model = new RolloutConfigModel();
								JSONObject rolloutFlagsObj = json
										.getJSONObject("rollout_flags");
								// Every flag value must be a boolean, or getBoolean throws and no
								// model is returned; an empty object gives a model with no flags.
								Iterator<String> keys = rolloutFlagsObj.keys();
								while (keys.hasNext()) {
									String next = keys.next();
									model.add(next,
											rolloutFlagsObj.getBoolean(next));
								}
								return model;
							}
						});

		// Each field is optional, so even an empty response object produces a usable model.
		genericParser.addParser("GET resourceclientversionstatus",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						VersionStatusModel model = new VersionStatusModel();
						// Missing fields fall back so that a bare response means no upgrade is
						// needed and the client is supported; the two strings default to empty
						// rather than null.
						model.setNeedToUpgrade(json.optBoolean(
								"need_to_upgrade", false));
						model.setSupported(json
								.optBoolean("is_supported", true));
						model.setUpgradePromotion(json.optString(
								"upgrade_promotion", ""));
						model.setLastReleased(json.optString("last_released",
								""));
						return model;
					}
				});

		genericParser.addParser("GET resourcedevicescioversion",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						ScioVersionModel model = new ScioVersionModel();
						model.setScioVersion(json.optString("scio_version", ""));
						return model;
					}
				});

		// Only the is_valid flag inside the required "calibration" object is read; either one
		// missing throws JSONException.
		genericParser.addParser("POST deviceusercalibration",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						DeviceCalibrationModel model = new DeviceCalibrationModel();
						JSONObject object = json.getJSONObject("calibration");
						model.setIsValid(object.getBoolean("is_valid"));
						return model;
					}
				});

		// All three serial numbers are required through getString, so a response lacking any of
		// them fails as a whole instead of giving a partial model.
		genericParser.addParser("GET deviceaccessories",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						DeviceAccessoriesModel model = new DeviceAccessoriesModel();
						JSONObject object = json.getJSONObject("accessories");

						model.setCoverSerialNumber(object
								.getString("cover_serial_num"));
						model.setDeviceSerialNumber(object
								.getString("device_serial_num"));
						model.setSolidHolderSerialNumber(object
								.getString("solids_holder_serial_num"));
						return model;
					}
				});

		genericParser.addParser("POST devicefirmwareparamschecksum",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						FirmwareUpgradeResponseModel model = new FirmwareUpgradeResponseModel();
						// The stored flag is the negation of the server field:
						// needs_params_upgrade true means the update is not completed, false means
						// it is.
						model.setUpdateCompleted(!json
								.getBoolean("needs_params_upgrade"));
						return model;
					}
				});
		
		// A missing or non-object "new_version" returns an empty model rather than failing.
		genericParser.addParser("GET firmwareupgrade",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						FirmwareUpgradeModel model = new FirmwareUpgradeModel();
						JSONObject jsonObject = json.optJSONObject("new_version");
						if(jsonObject == null)
							return model;
						
						Iterator<String> keys = jsonObject.keys();
						while(keys.hasNext())
						{
							String key = keys.next();
							// Each key must exactly match a FirmwareFiles constant name; any other
							// key makes valueOf throw IllegalArgumentException, which is not a
							// JSONException and leaves the method.
							model.put(FirmwareFiles.valueOf(key), jsonObject.getString(key));
						}

						return model;
					}
				});

		// Shared by the user fetch and, through the alias, the new-user registration response, so
		// both must return the same layout: a required "user" object and an optional
		// "organization" object.
		genericParser
				.addParser("GET getuser",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {

								JSONObject userObj = json.getJSONObject("user");
								JSONObject orgObj = null;
								// The organization is parsed only when the key exists; without it
								// the user model keeps no organization model.
								if (json.has("organization"))
									orgObj = json.getJSONObject("organization");

								// The nested object goes back through the registry, and the result
								// is cast to UserModel on assignment, so the registry must produce
								// a UserModel for it or a ClassCastException follows.
								UserModel user = parser.parse(userObj);
								if (orgObj != null)
									user.setOrganizationModel((OrganizationModel) parser
											.parse(orgObj));

								// Body-fat values are read only when both clients_info and
								// body_fat_info are present and not null; optString without a
								// default stores an empty string for any of the four missing
								// fields.
								if (userObj.has("clients_info")
										&& !userObj.isNull("clients_info")) {
									userObj.getJSONObject("clients_info");
									if (userObj.has("body_fat_info")
											&& !userObj.isNull("body_fat_info")) {
										JSONObject bodyFatInfo = userObj
												.getJSONObject("body_fat_info");
										user.setHeight(bodyFatInfo
												.optString("height"));
										user.setHeightUnit(bodyFatInfo
												.optString("height_unit"));
										user.setWeight(bodyFatInfo
												.optString("weight"));
										user.setWeightUnit(bodyFatInfo
												.optString("weight_unit"));

									}
								}

								return user;
							}
						}).addAlias("PATCH registernewuser");
		// Parses a nested user object; first_name, last_name, id, status, email,
		// password_expiration and the two booleans are required, while the rest fall back to
		// defaults.
		genericParser.addParser("User",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						UserModel model = new UserModel();

						model.setFirstName(json.getString("first_name"));
						model.setLastName(json.getString("last_name"));
						model.setHasNeedToChangePassword(json
								.getBoolean("need_to_change_password"));
						model.setId(json.getString("id"));
						model.setPasswordExpiration(json
								.getString("password_expiration"));
						model.setHasKickstarter(json
								.getBoolean("is_kickstarter"));
						model.setStatus(json.getString("status"));
						model.setEmail(json.getString("email"));
						model.setInternalUser(json.optBoolean(
								"is_internal_user", false));

						UserModel.UserType userType;
						// The type string is upper-cased before matching, so "basic" maps to
						// BASIC; a missing type or a name with no matching constant also ends as
						// BASIC instead of failing.
						try {
							userType = UserModel.UserType.valueOf(json.getString("type")
									.toUpperCase());
						} catch (Exception e) {
							userType = UserModel.UserType.BASIC;
						}
						model.setType(userType);
						model.setDeveloperTerms(json.optBoolean(
								"signed_dev_terms", false));
						model.setOrganization(json.optString("main_org", null));
						model.setOrganizationInternalName(json.optString(
								"main_org_internal_name", null));
						// Locations are grouped by plant; LinkedHashMap keeps plants in the order
						// they first appear, and each plant's list keeps the array order.
						Map<String, List<LocationModel>> locationModels = new LinkedHashMap<String, List<LocationModel>>();
						try {
							JSONArray locationsJsonArray = json
									.getJSONArray("locations");

							LocationModel locationModel;
							for (int i = 0; i < locationsJsonArray.length(); i++) {

								// One organization internal name selects a different LocationModel
								// factory, so this test depends on setOrganizationInternalName
								// having run above.
								if ("corteva_corn".equals(model
										.getOrganizationInternalName())) {
									locationModel = LocationModel
											.fromCortevaJsonObject((JSONObject) locationsJsonArray
													.get(i));
								} else {
									locationModel = LocationModel
											.fromJsonObject((JSONObject) locationsJsonArray
													.get(i));
								}

								// A repeated plant appends to its existing list; for example
								// plants A, B, A give two keys, with A holding two locations and B
								// one.
								if (locationModels.containsKey(locationModel
										.getPlant())) {
									locationModels
											.get(locationModel.getPlant())
											.add(locationModel);
								} else {
									List<LocationModel> list = new LinkedList<LocationModel>();
									list.add(locationModel);
									locationModels.put(
											locationModel.getPlant(), list);
								}
							}
							
							model.setLocations(locationModels);
						} catch (Exception e) {
							// Any failure while reading locations, such as a missing array or a
							// non-object entry, still stores the map, which then holds only the
							// locations grouped before the failure.
							model.setLocations(locationModels);
						}

						// Gender is set only when non-empty, so a missing or blank value leaves
						// the model's own default untouched.
						String gender = json.optString("gender", null);
						if (!StringUtils.isEmpty(gender)) {
							model.setGender(gender);
						}

						String birthday = json.optString("birthday", null);
						if (!StringUtils.isEmpty(birthday)) {
							try {
								LocalDate date = new LocalDate(DateUtils
										.toDate(birthday));
								// The month is stored zero-based after the year and before the
								// day, separated by spaces, so a March birthday is written with 2
								// as its month.
								model.setBirthday(date.getYear() + " "
										+ (date.getMonthOfYear() - 1) + " "
										+ date.getDayOfMonth());
							} catch (Exception ex) {
								// invalid birthday data is logged and skipped.
								log.e(ex.getMessage());
							}
						}

						return model;
					}
				});

		// Every field is optional; optString with no default gives an empty string for missing
		// text fields.
		genericParser.addParser("Organization",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						OrganizationModel model = new OrganizationModel();
						model.setInternalName(json.optString("internal_name"));
						model.setLogo(json.optString("logo_image_url"));
						// isNull is true both for an explicit null and for a missing key, so
						// site_url is null in either case and optString only runs when a value
						// exists.
						model.setSiteUrl(json.isNull("site_url") ? null : json
								.optString("site_url"));
						model.setOrganization(json.optString("name"));
						model.setId(json.optString("id"));
						model.setAdminEmail(json.optString("admin_email"));
						return model;
					}
				});
		// The three enumeration responses below share one layout: the model sits under "enum" and
		// is handed back to the registry, so they must stay in step if that layout changes.
		genericParser.addParser("POST resourceenumerations",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						JSONObject enumJson = json.getJSONObject("enum");
						EnumModel model = parser.parse(enumJson);
						return model;
					}
				});

		genericParser.addParser("PATCH resourceenumeration",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						JSONObject enumJson = json.getJSONObject("enum");
						EnumModel model = parser.parse(enumJson);
						return model;
					}
				});

		genericParser.addParser("GET resourceenumeration",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						JSONObject enumJson = json.getJSONObject("enum");
						EnumModel model = parser.parse(enumJson);
						return model;
					}
				});

		// Unwraps the collection under "collection" and returns the parsed collection model.
		genericParser.addParser("DELETE resourcecollection",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						JSONObject collectionJson = json
								.getJSONObject("collection");
						CollectionModel model = parser.parse(collectionJson);
						return model;
					}
				});

		// Create and update of an enumeration item share this method through the alias; both
		// unwrap "enum_item".
		genericParser.addParser("POST resourcecollectionenumerationsitems",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						JSONObject enumJson = json.getJSONObject("enum_item");
						EnumItemModel model = parser.parse(enumJson);
						return model;
					}
				}).addAlias("PATCH resourcecollectionenumerationsitem");

		genericParser.addParser("DELETE resourcecollectionenumerationsitem",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						// This response carries no model, so callers get null rather than an
						// object.
						return null;
					}
				});

		// Builds an enumeration from its id, name, required value list and optional nested items.
		genericParser.addParser("Enumeration",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						EnumModel model = new EnumModel();
						model.setId(json.optString("id", null));
						model.setName(json.optString("name", null));
						JSONArray array = null;
						// enum_values is required; a missing key throws JSONException, while an
						// empty array leaves the value list empty.
						array = json.getJSONArray("enum_values");
						for (int i = 0; i < array.length(); i++) {
							model.add(array.getString(i));
						}
						// enum_items may be absent or null, both of which skip item parsing.
						if (!json.isNull("enum_items")) {
							array = json.getJSONArray("enum_items");
							for (int i = 0; i < array.length(); i++) {
								EnumItemModel item = parser
										.parse(array.getJSONObject(i));
								// Each item gets the parent enumeration's id, which is why the id
								// must be set before this loop.
								item.setEnumId(model.getId());
								model.getEnumItemModels().add(item);
							}
						}
						return model;
					}
				});

		// All three fields default to null when absent, so an empty object yields an item with no
		// id, name or photo.
		genericParser.addParser("EnumerationItem",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						EnumItemModel model = new EnumItemModel();
						model.setId(json.optString("id", null));
						model.setName(json.optString("name", null));
						model.setPhoto(json.optString("photo_url", null));
						return model;
					}
				});

		// Requires an "enums" array and parses each entry through the registry, casting the result
		// to EnumModel.
		genericParser.addParser("GET resourceenumerations",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						EnumsModel model = new EnumsModel();
						JSONArray array = json.getJSONArray("enums");
						for (int i = 0; i < array.length(); i++) {
							model.add((EnumModel) parser.parse(array
									.getJSONObject(i)));
						}
						return model;
					}
				});

// These are parsers for the server response. They describe the converting of JSON strings to data model objects.
		
		genericParser.addParser("GET resourcecollections",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						CollectionsModel model = new CollectionsModel();
						// Own collections come first and are marked not shared; any entry the
						// registry returns as null is left out.
						JSONArray array = json.getJSONArray("collections");
						for (int i = 0; i < array.length(); i++) {
							CollectionModel parsed = parser.parse(array
									.getJSONObject(i));
							if (null != parsed) {
								parsed.setShared(false);
								model.add(parsed);
							}
						}
						// Shared collections are optional and are appended after own ones with the
						// shared flag set, so the model keeps own-then-shared order; a key present
						// with a null value still reaches getJSONArray and throws.
						if (json.has("shared_collections")) {
							array = json.getJSONArray("shared_collections");
							for (int i = 0; i < array.length(); i++) {
								CollectionModel parsed = (CollectionModel) parser
										.parse(array.getJSONObject(i));
								if (null != parsed) {
									parsed.setShared(true);
									model.add(parsed);
								}
							}
						}
						return model;
					}
				});

		// Create and update of a collection share this method through the alias and return
		// whatever the registry builds from "collection".
		genericParser
				.addParser(
						"POST resourcecollections",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {
								JSONObject collectionJson = json
										.getJSONObject("collection");
								BaseModel model = parser
										.parse(collectionJson);
								return model;
							}
						}).addAlias("PATCH resourcecollection");

		// Create and update of a collection attribute share this method through the alias,
		// unwrapping "attribute".
		genericParser
				.addParser(
						"POST resourcecollectionattributes",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {
								JSONObject attributeJson = json
										.getJSONObject("attribute");
								BaseModel model = parser
										.parse(attributeJson);
								return model;
							}
						}).addAlias("PATCH resourcecollectionattribute");

		// attribute_order, created_at, id, name and attributes are required; the counts default to
		// 0 and the two timestamps to null.
		genericParser.addParser("Collection",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						CollectionModel model = new CollectionModel();
						model.setAttributeOrder(JSONUtils
								.toStringArr(json
										.getJSONArray("attribute_order")));
						model.setCreatedAt(json.getString("created_at"));
						model.setId(json.getString("id"));
						model.setName(json.getString("name"));
						model.setDescription(json.optString("description", ""));
						model.setScioVersion(json.optString("scio_version"));
						model.setIsWorkshop(json.optBoolean("is_workshop",
								false));
						model.setIsFavorite(json
								.optBoolean("show_on_favorite", false));
						model.setPhoto(json.optString("photo_url"));
						model.setNumberOfModels(json.optInt("num_models",0));
						model.setRecordCount(json.optInt("record_count", 0));
						model.setSampleCount(json.optInt("sample_count", 0));
						model.setLastUpdateAt(json.optString("updated_at",
								null));
						model.setLastRecordAt(json.optString("last_record_at",
								null));

						// Each attribute is parsed through the registry; null results are skipped,
						// so the model may hold fewer attributes than the array.
						JSONArray array = json.getJSONArray("attributes");
						for (int i = 0; i < array.length(); i++) {
							CollectionAttributeModel attribute = (CollectionAttributeModel) parser
									.parse(array.getJSONObject(i));
							if (null != attribute) {
								model.addAttribute(attribute);
							}
						}
						return model;
					}
				});

		genericParser.addParser("CollectionAttribute",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						CollectionAttributeModel model = new CollectionAttributeModel();
						model.setId(json.getString("id"));
						model.setEnumId(json.getString("enum_id"));
						// Groupable is set to true for every attribute regardless of the JSON,
						// while mandatory defaults to false.
						model.setGroupable(true);
						model.setMandatory(json.optBoolean("is_mandatory",
								false));
						model.setName(json.getString("name"));
						model.setType(json.getString("type"));
						model.setNumericUnit(json.optString("numeric_unit",
								null));
						return model;
					}
				});
		// Update and create of a record share this method through the alias and unwrap "record".
		genericParser
				.addParser(
						"PATCH resourcecollectionrecord",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {
								JSONObject recordJson = json
										.getJSONObject("record");
								RecordModel model = parser.parse(recordJson);
								return model;
							}
						}).addAlias("POST resourcecollectionrecords");

		// Both collection_attribute_id and value are required, and the value is kept as a string.
		genericParser.addParser("RecordAttributeValue",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						RecordAttributeModel model = new RecordAttributeModel();
						model.setCollectionAttributeId(json
								.getString("collection_attribute_id"));
						String value = json.getString("value");
						model.setValue(value);
						return model;
					}

				});

		// One page of record changes: curr_data and more_records are required, total_changes is
		// optional, and both "records" and "deleted" arrays must be present.
		genericParser.addParser("GET resourcecollectionrecords",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						RecordsModel model = new RecordsModel();
						model.setData(json.getString("curr_data"));
						model.setHasMore(json.getBoolean("more_records"));
						if (!json.isNull("total_changes")) {
							model.setTotalChanges(json.getInt("total_changes"));
						}
						JSONArray array = json.getJSONArray("records");
						log.d("received " + array.length() + " records.");
						for (int i = 0; i < array.length(); i++) {
							RecordModel recordModel = parser.parse(array
									.getJSONObject(i));
							// The sequence is the position inside each array, so it restarts at
							// zero for deleted records; with three records and two deleted the
							// model holds five entries numbered 0, 1, 2, 0, 1.
							recordModel.setInternalSequence(i);
							model.add(recordModel);

						}
						array = json.getJSONArray("deleted");
						log.d("received " + array.length() + " deleted records.");
						for (int i = 0; i < array.length(); i++) {
							RecordModel recordModel = parser.parse(array
									.getJSONObject(i));
							log.d(i + 1 + ": " + recordModel);
							// Deleted entries are told apart from live ones only by the deleted
							// flag, since their sequence numbers overlap.
							recordModel.setInternalSequence(i);
							recordModel.setIsDeleted(true);
							model.add(recordModel);
						}
						return model;
					}
				});

		// created_at, id, collection_id, spectrum_reflectance, batch_id and sample_name are
		// required; the remaining fields are optional.
		genericParser.addParser("Record",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException,
							ModelParserException {
						RecordModel model = new RecordModel();
						model.setCreatedAt(json.getString("created_at"));
						model.setId(json.getString("id"));
						model.setCollectionId(json.getString("collection_id"));
						// The reflectance array is converted to floats through
						// JSONUtils.toFloatArr.
						model.setSpectrumReflectance(JSONUtils
								.toFloatArr(json
										.getJSONArray("spectrum_reflectance")));
						model.setUpdatedAt(json.optString("updated_at"));
						model.setPhotoUrl(json.optString("photo_url", null));
						// optDouble without a default gives NaN when obj_temperature is missing or
						// not numeric.
						model.setObjTemperature(json
								.optDouble("obj_temperature"));
						model.setBatchId(json.getString("batch_id"));
						model.setSampleName(json.getString("sample_name"));

						// Warnings are skipped when absent or null; each one is parsed through the
						// registry and cast to BaseErrorModel.
						if (!json.isNull("warnings")) {
							JSONArray warnings = json.getJSONArray("warnings");
							BaseErrorModel errorModel = null;
							for (int i = 0; i < warnings.length(); i++) {
								errorModel = (BaseErrorModel) parser
										.parse(warnings.getJSONObject(i));
								model.addWarning(errorModel);
							}
						}

						JSONArray attributeValues = json
								.optJSONArray("attributes");
						if (null != attributeValues) {
							RecordAttributeModel attributeModel;
							for (int i = 0; i < attributeValues.length(); i++) {
								attributeModel = (RecordAttributeModel) parser.parse(attributeValues
										.getJSONObject(i));
								model.addAttribute(attributeModel);
							}
						}
						// The wavelength description under "WLs" is optional and is parsed by the
						// registry, then cast to WaveLengthModel.
						JSONObject wls = json.optJSONObject("WLs");
						if (null != wls) {
							model.setWaveLengths((WaveLengthModel) parser
									.parse(wls));
						}
						return model;
					}
				});

		// All three integers are required; any missing one throws JSONException.
		genericParser.addParser("Wavelengths",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						WaveLengthModel wlModel = new WaveLengthModel();
						wlModel.setNumWl(json.getInt("num_WL"));
						wlModel.setStart(json.getInt("start"));
						wlModel.setSteps(json.getInt("steps"));
						return wlModel;
					}
				});

		// Both list endpoints share this method through the alias; each entry of "models" is
		// parsed through the registry and cast to ModelNameModel.
		genericParser
				.addParser(
						"GET resourcetrainedmodels",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {
								ModelsNameModel model = new ModelsNameModel();
								JSONArray array = json.getJSONArray("models");
								for (int i = 0; i < array.length(); i++) {
									model.add((ModelNameModel) parser
											.parse(array.getJSONObject(i)));
								}
								return model;
							}
						}).addAlias("GET resourcetrainedmodels2");

		// Only the training job id is read, and it is required.
		genericParser.addParser("POST resourcetrainedmodels",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						CreateModelModel model = new CreateModelModel();
						model.setJobId(json.getString("async_training_job_id"));
						return model;
					}
				});

		genericParser.addParser("GET resourcejobstatus",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						JobStatusModel model = new JobStatusModel();
						// The status string must match a JobStatusModel.Status constant exactly,
						// case included; any other value makes valueOf throw
						// IllegalArgumentException.
						model.setStatus(JobStatusModel.Status.valueOf(json
								.getString("status")));
						return model;
					}
				});

		// Shared with the apply endpoint through the alias; builds one result per model plus the
		// scanned spectrum and optional wavelengths.
		genericParser
				.addParser(
						"POST resourcetesttrainedmodels",
						new GenericModelParser.ParseMethod<BaseModel>() {

							@Override
							public BaseModel parse(GenericModelParser parser,
									JSONObject json) throws JSONException,
									ModelParserException {
								TestModelResultModel model = new TestModelResultModel();

								ModelsResultModel modelResultModel = new ModelsResultModel();
								// The state info, when present, is kept as raw JSON text rather
								// than parsed.
								if (json.has("state_info"))
									model.setState(json
											.getJSONObject("state_info")
											.toString());
								JSONArray array = json
										.getJSONArray("model_results");
								for (int i = 0; i < array.length(); i++) {
									ModelResultModel modelModel = new ModelResultModel();
									JSONObject modelJson = array
											.getJSONObject(i);
									modelModel.setId(modelJson
											.getString("model_id"));
									modelModel.setName(modelJson
											.getString("model_name"));
									// isNull is true for a null result and also for a missing one,
									// so both mark the model result as an outlier.
									modelModel
											.setOutlier(modelJson.isNull("result"));
									// A missing or non-numeric confidence is stored as -1.0.
									modelModel
											.setConfidence(modelJson.optDouble(
													"confidence", -1.0));

									// target_attribute is required; if the registry returns null
									// for it, the whole model result is left out of the list.
									CollectionAttributeModel attributeModel = (CollectionAttributeModel) parser
											.parse(modelJson
													.getJSONObject("target_attribute"));
									if (null != attributeModel) {
										modelModel.addAttribute(attributeModel);
										int attributeType = -1;
										// map the attribute type name to a type code.
										if ("String".equals(attributeModel
												.getType())) {
											attributeType = 0;
										} else if ("List".equals(attributeModel
												.getType())) {
											attributeType = 1;
										} else if ("Enumeration"
												.equals(attributeModel.getType())) {
											attributeType = 2;
										} else if ("Date"
												.equals(attributeModel.getType())) {
											attributeType = 3;
										} else if ("Numeric"
												.equals(attributeModel.getType())) {
											attributeType = 4;
										} else if ("Temperature"
												.equals(attributeModel.getType())) {
											attributeType = 5;
										}
										// Text-like types store the raw value string, numeric-like
										// types store a rounded number, and an unknown type gives
										// -1, which no case matches, so the value stays unset.
										switch (attributeType) {
										// TODO is there a common type handle
										// that handles strings and list types?
										case 0:
										case 1:
										case 2:
										case 3:
											modelModel.setValue(modelJson
													.optString("value"));
											break;
										case 4:
										case 5:
											double value = modelJson
													.optDouble("value");
											// A missing or non-numeric value gives NaN and leaves
											// the value unset; otherwise it is passed to
											// MathUtils.round with 2 as the digit count and stored
											// as text.
											if (!Double.isNaN(value)) {
												modelModel
														.setValue(""
																+ MathUtils
																		.round(value,
																				2)); // TODO
																						// parse
																						// for
																						// rounding
																						// digits.
											}
											break;
										}
										// An aggregated block replaces any value set above;
										// min_scans and stored_scans are required inside it.
										if (modelJson.has("aggregated")) {
											JSONObject aggregated = modelJson
													.getJSONObject("aggregated");
											modelModel.setAggregated(true);
											modelModel.setMinScans(aggregated
													.getInt("min_scans"));
											modelModel.setStoredScans(aggregated
													.getInt("stored_scans"));
											double value = aggregated
													.optDouble("value");
											if (!Double.isNaN(value)) {
												modelModel
														.setValue(""
																+ MathUtils
																		.round(value,
																				2)); // TODO
																						// parse
																						// for
																						// rounding
																						// digits.
											} else {
												// A non-numeric aggregated value is kept as text,
												// and an empty string is stored when it is missing.
												modelModel.setValue(aggregated
														.optString("value"));
											}
										} else {
											modelModel.setAggregated(false);
										}
										modelResultModel.add(modelModel);
									}
								}
								// The result list is attached once, after all entries, so an
								// exception in any entry returns no model at all.
								model.setModelsResultModel(modelResultModel);

								// The spectrum array is required and converted to floats; the
								// wavelengths object is optional.
								JSONArray scanJson = json
										.getJSONArray("spectrum");
								model.setSpectrumReflectance(JSONUtils
										.toFloatArr(scanJson));
								JSONObject jsonObject = json
										.optJSONObject("wavelengths");
								if (null != jsonObject) {
									model.setWaveLengths((WaveLengthModel) parser
											.parse(jsonObject));
								}
								return model;
							}
						}).addAlias("POST resourcetrainedmodelsapply");

		// id and name are required; min_scans defaults to 1 when missing.
		genericParser.addParser("PyDKModelName",
				new GenericModelParser.ParseMethod<BaseModel>() {

					@Override
					public BaseModel parse(GenericModelParser parser,
							JSONObject json) throws JSONException {
						ModelNameModel model = new ModelNameModel();
						model.setModelId(json.getString("id"));
						model.setName(json.getString("name"));
						model.setMinScans(json.optInt("min_scans", 1));
						return model;
					}
				});
		// Runs last so subclass parsers are registered after every base parser above.
		inflateGenericParser();
	}

	/**
	 * Called from the base constructor before the subclass constructor body, so implementations
	 * should only use genericParser and static state.
	 */
	public abstract void inflateGenericParser();

	public final <T extends BaseModel> T parse(JsonReader reader) {
		throw new UnsupportedOperationException(
				"not implemented yet!");
	}

	/**
	 * Delegates to the registry, which chooses the parse method for the object; the result type is
	 * inferred from the caller's assignment.
	 */
	public final <T extends BaseModel> T parse(JSONObject object)
			throws ModelParserException {
		return genericParser.parse(object);
	}

	/**
	 * Wraps the stream in a UTF-8 reader and hands it to the JsonReader overload; an IOException
	 * is logged at debug level and null is returned.
	 */
	public final <T extends BaseModel> T parse(InputStream in) {
		JsonReader reader = null;
		try {
			Performance.start("parser-convert-to-json-object", null);
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			Performance.end("parser-convert-to-json-object");
			return parse(reader);
		} catch (IOException e) {
			log.d("parse failed", e);
		}
		return null;
	}

	/**
	 * Parses the text into a JSONObject and delegates to the registry; the timing span covers only
	 * the text-to-object conversion.
	 */
	public final <T extends BaseModel> T parse(String json)
			throws ModelParserException {
		JSONObject object;
		try {
			Performance.start("parser-convert-to-json-object", "as string");
			object = new JSONObject(json);
			Performance.end("parser-convert-to-json-object");
			return parse(object);
		} catch (Exception e) {
			// Any failure, including malformed JSON or a failure inside a parse method, is logged
			// at debug level, and the caller gets null rather than an exception.
			log.d("parse failed", e);
		}
		return null;
	}

}
