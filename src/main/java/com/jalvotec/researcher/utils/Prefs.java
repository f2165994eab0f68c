/*
 * Keeps app settings, the signed-in user's profile, device pairing data and batch counters in the
 * SharedPreferences `sp` inherited from CommonPrefs. Most keys are made per user by putting the
 * stored user email and a dot in front of them. The email must therefore be stored before other
 * per-user values are read or written, and a different email reads and writes a separate set of
 * values. The accessory keys use the user ID as their prefix instead, and profile keys such as the
 * email, name and ID have no prefix at all. Every write goes through commit, which saves
 * synchronously before the setter returns, and most setters return this for chaining.
 */
package com.jalvotec.researcher.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.CommonPrefs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class Prefs extends CommonPrefs {
	/**
	 * Joins the user email to a key: with an empty email, the key first.use is stored as
	 * ".first.use".
	 */
	private static final String SEPARATOR = ".";

	public Prefs(Context context) {
		super(context);
	}
	
	/**
	 * Each call gives a fresh editor, so puts and removes that belong together must be chained on
	 * one editor and end in commit to be saved.
	 */
	private SharedPreferences.Editor edit() {
		return sp.edit();
	}
	
	
	/**
	 * Defaults to true, so onboarding shows until setShowOnboarding(false) is stored for the
	 * current email.
	 */
	public boolean isShowOnboarding() {
		return sp.getBoolean(getUserEmail()+SEPARATOR+Keys.SHOW_ONBOARDING, true);
	}
	public Prefs setShowOnboarding(boolean show) {
		edit().putBoolean(getUserEmail()+SEPARATOR+Keys.SHOW_ONBOARDING, show).commit();
		return this;
	}
	
	public boolean isQuickMode() {
		return sp.getBoolean(getUserEmail()+SEPARATOR+Keys.QUICK_MODE, false);
	}
	
	public Prefs setQuickMode(boolean quickMode) {
		edit().putBoolean(getUserEmail()+SEPARATOR+Keys.QUICK_MODE, quickMode).commit();
		return this;
	}
	
	
	
	/**
	 * Name and address are written in one commit, so both change together.
	 */
	public Prefs setBTDevice(String name, String address) {
		edit().putString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_NAME, name)
			.putString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_ADDRESS, address)
			.commit();
		return this;
	}
	
	/**
	 * Changes only the name and leaves the stored address as it is.
	 */
	public Prefs setBTDeviceName(String name){
		edit().putString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_NAME, name)
		.commit();
		return this;
	}
	
	public String getBTDeviceName() {
		return sp.getString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_NAME, null);
	}
	/**
	 * An empty stored address is treated the same as a missing one.
	 */
	public String getBTDeviceAddress() {
		String value = sp.getString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_ADDRESS, null);
		if ("".equals(value)) {
			value = null;
		}
		return value;
	}
	
	public Prefs setSCiOId(String scioId) {
		edit()
			.putString(getUserEmail()+SEPARATOR+Keys.SCIO_ID, scioId)
			.commit();
		return this;
	}
	/**
	 * Returns the stored ID only while an address entry exists for this user; an empty-string
	 * address passes this null check, unlike in getBTDeviceAddress.
	 */
	public String getSCiOId() {
		String btAddress = sp.getString(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_ADDRESS, null);
		if (btAddress == null) {
			return null;
		}
		return sp.getString(getUserEmail()+SEPARATOR+Keys.SCIO_ID, null);
	}
	
	
	
	public Prefs setDeviceBleId(String deviceBleId) {
		edit()
			.putString(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_ID, deviceBleId)
			.commit();
		return this;
	}
	public Prefs setDeviceFWVersion(int version) {
		edit()
			.putInt(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_FW_VERSION, version)
			.commit();
		return this;
	}
	public int getDeviceFWVersion() {
		// -1 means no firmware version has been stored for this user.
		return sp.getInt(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_FW_VERSION, -1);
	}
	
	public Prefs setDeviceI2STag(String i2sTag) {
		edit()
			.putString(getUserEmail()+SEPARATOR+Keys.I2S_TAG, i2sTag)
			.commit();
		return this;
	}
	public String getDeviceI2STag() {
		return sp.getString(getUserEmail()+SEPARATOR+Keys.I2S_TAG, null);
	}
	
	
	public String getDeviceBleId(){
		return sp.getString(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_ID, null);
	}
	
	/**
	 * Stored under a fixed key without a prefix, because every per-user key is built from this
	 * value.
	 */
	public Prefs setUserEmail(String userEmail) {
		edit().putString(Keys.USER_EMAIL, userEmail).commit();
		return this;
	}
	
	public String getUserEmail() {
		// Defaults to an empty string, so per-user keys then start with the separator alone.
		return sp.getString(Keys.USER_EMAIL, "");
	}
	
	public String getUserID() {
		return sp.getString(Keys.USER_ID, "");
	}
	
	public String getUserOrganization() {
		return sp.getString(Keys.USER_ORGANIZATION, null);
	}
	
	public void setUserOrganization(String organization) {
		sp.edit().putString(Keys.USER_ORGANIZATION, organization).commit();
	}
	
	public String getUserOrganizationInternalName() {
		return sp.getString(Keys.USER_ORGANIZATION_INTERNAL_NAME, null);
	}
	
	public void setUserOrganizationInternalName(String organizationInternalName) {
		sp.edit().putString(Keys.USER_ORGANIZATION_INTERNAL_NAME, organizationInternalName).commit();
	}
	
	public String getUserStatus() {
		return sp.getString(Keys.USER_STATUS, "");
	}
	
	/**
	 * null removes the entry, so the getter falls back to its empty-JSON default.
	 */
	public void setTestMutliModelState(String modelState) {
		if ( modelState == null ) {
			sp.edit().remove(Keys.TEST_MULTI_MODEL_STATE).commit();
		} 
		else {
			sp.edit().putString(Keys.TEST_MULTI_MODEL_STATE, modelState).commit();
		}
	}
	
	public String getTestMutliModelState() {
		// The default is "{}", an empty JSON object, so a missing state still parses as JSON.
		return sp.getString(Keys.TEST_MULTI_MODEL_STATE, new JSONObject().toString());
	}
	
	public void setUserStatus(String status) {
		sp.edit().putString(Keys.USER_STATUS, status).commit();
	}
	
	public void setUserType(UserModel.UserType userType) {
		// Stores the enum's toString form; getUserType returns it as a plain string, or
		// "anonymous" when none is stored.
		edit().putString(Keys.USER_TYPE, userType.toString()).commit();
	}
	
	public String getUserType() {
		return sp.getString(Keys.USER_TYPE, "anonymous");
	}
	
	public boolean isInternalUser() {
		return sp.getBoolean(Keys.USER_INTERNAL, false);
	}
	
	public void setInternalUser(boolean internalUser) {
		sp.edit().putBoolean(Keys.USER_INTERNAL, internalUser).commit();
	}
	// CLEANING
	
	public Prefs clearDeviceInfo() {
		// Removes every device key of the current email in one commit; other users' device entries
		// and the accessory keys are kept.
		edit()
			.remove(getUserEmail()+SEPARATOR+Keys.LAST_CONNECTED_DEVICE_ADDRESS)
			.remove(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_NAME)
			.remove(getUserEmail()+SEPARATOR+Keys.SCIO_ID)
			.remove(getUserEmail()+SEPARATOR+Keys.DEVICE_BT_ADDRESS)
			.remove(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_ID)
			.remove(getUserEmail()+SEPARATOR+Keys.DEVICE_BLE_FW_VERSION)
			.remove(getUserEmail()+SEPARATOR+Keys.I2S_TAG)
			.remove(getUserEmail()+SEPARATOR+Keys.SCIO_FILE_VERSIONS)
			.commit();
		
		
		return this;
	}
	
	public Prefs setLastBatchId(String batchId) {
		// A new batch ID resets the counter to 0 and becomes the last ID, while passing the
		// current ID changes nothing. A missing last ID is compared as "", so a null batchId
		// counts as new.
		if (!sp.getString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, "").equals(batchId)) {
			edit()
				.putInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, 0)
				.putString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, batchId)
				.commit();
		}
		return this;
	}
	
	public String getLastBatchId() {
		return sp.getString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, null);
	}
	
	public Prefs cleanLastBatchId() {
		edit()
			.remove(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID)
			.remove(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT)
			.commit();
		return this;
	}
	
	/**
	 * Returns the count for batchId after adding one. Example: with last ID A and count 3,
	 * incBatchIdCounter("A") stores and returns 4, and incBatchIdCounter("B") then makes B the
	 * last ID with count 1 and returns 1. After setLastBatchId("C") the count is 0, so the first
	 * increment for C gives 1.
	 */
	public int incBatchIdCounter(String batchId) {
		if (!sp.getString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, "").equals(batchId)) {
			edit()
				.putInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, 1)
				.putString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, batchId)
				.commit();
			
			return 1;
		} else {
			// A missing count reads as 0, so it becomes 1 here.
			int count = sp.getInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, 0);
			count++;
			edit()
				.putInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, count)
				.commit();
			
			return count;
		}
	}
	
	/**
	 * Works like incBatchIdCounter but subtracts one for the current ID, with no lower bound, so 0
	 * becomes -1. A different ID still starts a new batch at 1.
	 */
	public int decBatchIdCounter(String batchId) {
		if (!sp.getString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, "").equals(batchId)) {
			edit()
				.putInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, 1)
				.putString(getUserEmail()+SEPARATOR+Keys.LAST_BATCH_ID, batchId)
				.commit();
			
			return 1;
		} else {
			int count = sp.getInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, 0);
			count--;
			edit()
				.putInt(getUserEmail()+SEPARATOR+Keys.BATCH_COUNT, count)
				.commit();
			
			return count;
		}
	}
	
	/**
	 * Writes all profile fields in one commit; these keys have no email prefix.
	 */
	public Prefs setUserInfo(String firstName, String lastName, String userId, boolean isKs, String organization) {
		edit()
			.putString(Keys.USER_FIRST_NAME, firstName)
			.putString(Keys.USER_LAST_NAME, lastName)
			.putString(Keys.USER_ID, userId)
			.putBoolean(Keys.USER_IS_KS, isKs)
			.putString(Keys.USER_ORGANIZATION, organization)
			.commit();
		return this;
	}
	
	public String getUserName() {
		// Missing parts become empty strings, so with no name stored the result is a single space,
		// and a first name alone comes back with a trailing space.
		return sp.getString(Keys.USER_FIRST_NAME, "")+" "+sp.getString(Keys.USER_LAST_NAME, "");
	}
	
	public String getUserFirstName() {
		return sp.getString(Keys.USER_FIRST_NAME, null);
	}
	
	public boolean getUserIsKS() {
		return sp.getBoolean(Keys.USER_IS_KS, false);
	}
	
	/**
	 * The email, status, type, internal flag and internal organization name are kept.
	 */
	public Prefs clearUserInfo() {
		edit()
			.remove(Keys.USER_FIRST_NAME)
			.remove(Keys.USER_LAST_NAME)
			.remove(Keys.USER_IS_KS)
			.remove(Keys.USER_ORGANIZATION)
			.remove(Keys.USER_ID)
			.commit();
		return this;
	}
	
	public Prefs setSawDuplicateSampleMessage(boolean saw) {
		edit()
			.putBoolean(getUserEmail()+SEPARATOR+Keys.SAW_DUPLICATE_SAMPLE_MESSAGE, saw)
			.commit();
		return this;
	}
	
	public boolean getSawDuplicateSampleMessage() {
		return sp.getBoolean(getUserEmail()+SEPARATOR+Keys.SAW_DUPLICATE_SAMPLE_MESSAGE, false);
	}
	
	/**
	 * Exposes the underlying store, so callers can reach any key directly, without the per-user
	 * prefix.
	 */
	public SharedPreferences getSharedPreferences() {
		return sp;
	}
	
	public Prefs setRemaindMeLaterLastTime() {
		// Stores the current wall-clock time in milliseconds; the getter returns 0 until this has
		// been called for the user.
		edit()
			.putLong(getUserEmail()+SEPARATOR+Keys.REMIND_ME_LATER_LAST_TIME, System.currentTimeMillis())
			.commit();
		
		return this;
	}
	
	public long getRemaindMeLaterLastTime() {
		return sp.getLong(getUserEmail()+SEPARATOR+Keys.REMIND_ME_LATER_LAST_TIME, 0);
	}
	
	public boolean isAllowSound() {
		// Sound defaults to on; SoundUtils reads this flag.
		return sp.getBoolean(getUserEmail()+SEPARATOR+Keys.ALLOW_SOUND, true);
	}
	public Prefs setAllowSound(boolean allow) {
		edit()
			.putBoolean(getUserEmail()+SEPARATOR+Keys.ALLOW_SOUND, allow)
			.commit();
		
		return this;
	}
	
	public Prefs setScioVersion(String scioVersion) {
		edit()
			.putString(getUserEmail()+SEPARATOR+Keys.SCIO_VERSION, scioVersion)
			.commit();
		
		return this;
	}
	
	public String getScioVersion() {
		return sp.getString(getUserEmail()+SEPARATOR+Keys.SCIO_VERSION, null);
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint("CommitPrefEdits")
	public Prefs storeFirmwareFiles(FirmwareUpgradeModel firmwareFiles) {
		// Every change goes on this one editor and is committed together at the end, so the old
		// name set is replaced in the same write.
		SharedPreferences.Editor editor = edit();
		editor.remove(getUserEmail() + SEPARATOR + Keys.FIRMWARE_FILE_NAMES); // remove old firmware files first
		Set<String> fileNames = new HashSet<String>();
		
		// With null, only the name set is removed, so getFirmwareFiles afterwards returns an empty
		// model.
		if (firmwareFiles != null) {
			for (FirmwareFiles firmwareFile : firmwareFiles.getFiles()) {
				fileNames.add(firmwareFile.toString());
				// File data is keyed by the file name alone, without the email prefix, while the
				// set that lists the names is per user.
				editor.putString(firmwareFile.toString(), firmwareFiles.getData(firmwareFile));
			}
			
			editor.putStringSet(getUserEmail() + SEPARATOR + Keys.FIRMWARE_FILE_NAMES, fileNames);
		}
		
		editor.commit();
		return this;
	}
	
	public FirmwareUpgradeModel getFirmwareFiles() {
		
		FirmwareUpgradeModel firmwareFiles = new FirmwareUpgradeModel();
		
		// The empty-set default turns a missing list into an empty model. Each name goes back
		// through FirmwareFiles.valueOf, so it must be a name written by storeFirmwareFiles.
		for (String fileName : sp.getStringSet(getUserEmail() + SEPARATOR + Keys.FIRMWARE_FILE_NAMES, Collections.<String>emptySet())) {
			// A name whose data entry is missing maps to null.
			firmwareFiles.put(FirmwareFiles.valueOf(fileName), sp.getString(fileName, null));
		}
		
		return firmwareFiles;
	}
	
	public Prefs setConnectedDeviceSerialNumber( String serialNumber ) {
		// Accessory keys go through getKeyPerUser and are prefixed with the user ID, not the
		// email.
		edit().putString(getKeyPerUser( Keys.ACCESSORIES_DEVICE), serialNumber).commit();
		
		return this;
	}
	
	public String getConnectedDeviceSerialNumber() {
		return sp.getString(getKeyPerUser( Keys.ACCESSORIES_DEVICE), null);
	}
	
	public Prefs setAccessoriesCover( String cover ) {
		edit().putString(getKeyPerUser( Keys.ACCESSORIES_COVER), cover).commit();
		
		return this;
	}
	
	public String getAccessoriesCover() {
		return sp.getString(getKeyPerUser( Keys.ACCESSORIES_COVER), null);
	}
	
	public Prefs setAccessoriesSolidHolder( String solidHolder ) {
		edit().putString(getKeyPerUser( Keys.ACCESSORIES_SOLID_HOLDER), solidHolder).commit();
		
		return this;
	}
	
	public String getAccessoriesSolidHolder() {
		return sp.getString(getKeyPerUser( Keys.ACCESSORIES_SOLID_HOLDER), null);
	}
	
	/**
	 * Builds "<userId>.<key>"; with no user ID stored the prefix is empty, giving for example
	 * ".accessories.cover".
	 */
	private String getKeyPerUser( String key ) {
		String SEPERATOR = ".";
		return getUserID() + SEPERATOR + key;
		
	}
	
	/**
	 * These strings are the keys saved on disk, so renaming one leaves any value already stored
	 * under the old string unread.
	 */
	final public class Keys {
		final static String SHOW_ONBOARDING = "first.use";
		final static String USER_EMAIL = "user.email" ;
		final static String USER_FIRST_NAME = "user.first.name";
		final static String USER_LAST_NAME = "user.last.name";
		final static String USER_IS_KS = "user.is.ks";
		final static String USER_ORGANIZATION = "user.organiztion";
		final static String USER_ORGANIZATION_INTERNAL_NAME = "user.organiztion.name";
		final static String USER_ID = "user.id";
		final static String USER_STATUS = "user.status";
		final static String USER_INTERNAL = "user.internal";
		final static String BATCH_COUNT = "batch.count";
		final static String LAST_BATCH_ID = "last.batch.id";
		final static String SCIO_ID = "scio.aptina.id";
		final static String DEVICE_BT_NAME = "device.bt.name";
		final static String DEVICE_BT_ADDRESS = "device.bt.address";
		final static String DEVICE_BLE_ID = "device.ble.id";
		final static String DEVICE_BLE_FW_VERSION = "device.ble.fw.version";
		final static String I2S_TAG = "i2s.tag";
		final static String SCIO_FILE_VERSIONS = "scio.file.vesions";
		final static String LAST_CONNECTED_DEVICE_ADDRESS = "last.connected.device.addr";
		private final static String ALLOW_SOUND = "allow.sound";
		final static String ACCESSORIES_DEVICE = "accessories.device";
		final static String ACCESSORIES_COVER = "accessories.cover";
		final static String ACCESSORIES_SOLID_HOLDER = "accessories.solid.holder";
		public final static String USER_TYPE = "user.type";
			
		public static final String REMIND_ME_LATER_LAST_TIME = "last.remaind.me.later";
		public static final String SAW_DUPLICATE_SAMPLE_MESSAGE = "saw.duplicate.sample.message";
		public static final String FIRMWARE_FILE_NAMES = "firmware.file.names";
		public static final String QUICK_MODE = "quick.mode";
		public static final String TEST_MULTI_MODEL_STATE = "multi.model.state";
		public static final String SCIO_VERSION = "scio.version";
	}

}
