/*
 * Wraps one private SharedPreferences file with typed getters and setters for the login token,
 * update prompts, a version number, calibration and firmware flags, logout and external light
 * mode. Each setter writes through commit, which blocks until the write is stored, and returns
 * this so calls can be chained. Each getter supplies its own default when the key is missing. Key
 * strings live in the nested Keys class.
 */
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CommonPrefs {

	private final static String FILE_NAME = "scio.prefs";

	protected SharedPreferences sp;

	public CommonPrefs(Context context) {
		// Uses the application context, so this object does not keep the passed Activity or other
		// context alive.
		sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor edit() {
		return sp.edit();
	}

	public boolean hasToken() {
		// Only a missing token counts as absent; an empty string still returns true.
		return getToken() != null;
	}

	public CommonPrefs setToken(String token) {
		edit().putString(Keys.TOKEN,token).commit();
		return this;
	}

	public String getToken() {
		return sp.getString(Keys.TOKEN, null);
	}

	public void clearToken() {
		// Copies the current token to OLD_TOKEN first, so getOldToken still returns it after the
		// removal; with no token, putString with null removes OLD_TOKEN too.
		edit().putString(Keys.OLD_TOKEN,sp.getString(Keys.TOKEN, null)).commit();
		edit().remove(Keys.TOKEN).commit();
	}

	public String getOldToken(){
		return sp.getString(Keys.OLD_TOKEN, null);
	}

	public CommonPrefs setUpdateDontShow(String packageName, String version, boolean dontShow) {
		if (version == null) {
			version = "";
		}
		// The key joins prefix, package and version with dots, e.g. package pkg and version 1.2
		// give update.dont.show.pkg.1.2; a null version yields a key ending in a dot.
		edit().putBoolean(Keys.UPDATE_APP_DONT_SHOW_AGAIN + "." +packageName + "." + version,dontShow).commit();
		return this;
	}
	
	public boolean isUpdateDontShow(String packageName, String version) {
		if (version == null) {
			version = "";
		}
		return sp.getBoolean(Keys.UPDATE_APP_DONT_SHOW_AGAIN + "." +packageName + "." + version,false);
	}

	public CommonPrefs setVersion(int version) {
		edit().putInt(Keys.VERSION,version).commit();
		return this;
	}

	public int getVersion() {
		// Returns 2 when no version was ever stored.
		return sp.getInt(Keys.VERSION, 2);
	}

	public CommonPrefs setCalibrationVerified(boolean verify) {
		edit().putBoolean(Keys.CALIBRATION_VERIFIED, verify).commit();
		return this;
	}

	public boolean isCalibrationVerified() {
		return sp.getBoolean(Keys.CALIBRATION_VERIFIED, true);
	}

	public CommonPrefs setFirmwareUpgradeRequired(boolean required) {
		edit().putBoolean(Keys.FIRMWARE_UPGRADE_REQUIRED, required).commit();
		return this;
	}

	public boolean isFirmwareUpgradeRequired() {
		return sp.getBoolean(Keys.FIRMWARE_UPGRADE_REQUIRED, false);
	}

	public CommonPrefs setFirmwareUpgradeChecked(boolean checked) {
		edit().putBoolean(Keys.FIRMWARE_UPGRADE_CHECKED, checked).commit();
		return this;
	}

	public boolean isFirmwareUpgradeChecked() {
		return sp.getBoolean(Keys.FIRMWARE_UPGRADE_CHECKED, false);
	}

	public CommonPrefs setJustLoggedOut(boolean isJustLoggedOut){
		edit().putBoolean(Keys.JUST_LOGGED_OUT, isJustLoggedOut).commit();
		return this;
	}
	
	public boolean getJustLoggedOut(){
		return sp.getBoolean(Keys.JUST_LOGGED_OUT, false);
	}
	
	public CommonPrefs setExternalLightMode(String status) {
		edit().putString(Keys.EXTERNAL_LIGHT_MODE, status).commit();
		return this;
	}
	
	public String getExternalLightMode() {
		return sp.getString(Keys.EXTERNAL_LIGHT_MODE, "manual");
	}

	public final class Keys {
		final static String TOKEN = "token";
		final static String OLD_TOKEN = "old.token";
		final static String VERSION = "version";
		final static String UPDATE_APP_DONT_SHOW_AGAIN = "update.dont.show";
		final static String CALIBRATION_VERIFIED = "calibrate.process.completed";
		final static String FIRMWARE_UPGRADE_REQUIRED = "firmware.required";
		final static String FIRMWARE_UPGRADE_CHECKED = "firmware.checked";
		final static String JUST_LOGGED_OUT = "logged.out";
		final static String EXTERNAL_LIGHT_MODE = "external.light.mode";
	}


}
