/*
 * Keeps cloud account settings (access token, app id, server index and username) in a private
 * SharedPreferences file. Every getter and setter holds one ReentrantLock per instance while it
 * reads or commits. Setters commit synchronously, so they block the calling thread until the write
 * finishes. The lock belongs to the instance, so two separate instances do not exclude each other.
 */
package com.jalvotec.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Scio Preferences holding all the preference keys <br/>
 */
public class ScioCloudPreferences {
    private static final String FILE_NAME = "ScioCloudPrefs";
    private final SharedPreferences sp;
	private final Lock preferencesLock;

	public ScioCloudPreferences(Context context) {
        // The application context avoids holding on to an activity; mode 0 is MODE_PRIVATE.
        this.sp = context.getApplicationContext() .getSharedPreferences(FILE_NAME, 0);
        preferencesLock = new ReentrantLock();
    }

    public static void clearPreferences(Context ctx) {
        // Clears the whole file directly, without taking any instance's lock.
        ctx.getApplicationContext().getSharedPreferences(FILE_NAME, 0).edit().clear().commit();
       }



    // =========================================================
    // Methods
    // =========================================================
    private SharedPreferences.Editor edit() {
        // Each call returns a fresh editor, so each setter commits only its own change.
        return sp.edit();
    }

    public void storeAccessToken(String accessToken) {
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_ACCESS_TOKEN, accessToken).commit();
		} finally {
			preferencesLock.unlock();
		}
	}
    public String getAccessToken() {
		preferencesLock.lock();
		String pref;
		try {
			// Returns null if no token was ever stored.
			pref = sp.getString(Keys.PREF_ACCESS_TOKEN, null);
		} finally {
			preferencesLock.unlock();
		}

		return pref;
	}

    public void storeAppId(String scioAppId){
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_APP_ID, scioAppId).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

    public String getAppId(){
		preferencesLock.lock();
		String pref;
		try {
			pref = sp.getString(Keys.PREF_APP_ID, null);
		} finally {
			preferencesLock.unlock();
		}

		return pref;
	}


    public void setServerIndex(int serverIndex) {
		preferencesLock.lock();
		try {
			edit().putInt(Keys.PREF_SERVER_INDEX,serverIndex).commit();
		} finally {
			preferencesLock.unlock();
		}
	}
    public int getServerIndex() {
		preferencesLock.lock();
		int pref;
		try {
			// Returns 0 if no index was ever stored.
			pref = sp.getInt(Keys.PREF_SERVER_INDEX, 0);
		} finally {
			preferencesLock.unlock();
		}
		return pref;
	}

    public String getUsername() {
        preferencesLock.lock();
        String pref;
        try {
            pref = sp.getString(Keys.PREF_SCIO_USERNAME, null);
        } finally {
            preferencesLock.unlock();
        }
        return pref;
    }

    public void setUsername(String username) {
        preferencesLock.lock();
        try {
            edit().putString(Keys.PREF_SCIO_USERNAME, username).commit();
        } finally {
            preferencesLock.unlock();
        }
    }
    // ----------------------------------------------------------------------------------------------------------------
	// Preference Keys
	// ----------------------------------------------------------------------------------------------------------------
	public final class Keys {
		/**
		 * These constants are private, so only the enclosing class can read them.
		 */
		private static final String PREF_ACCESS_TOKEN = "AccessToken";
        private static final String PREF_APP_ID = "AppID";
		private static final String PREF_SERVER_INDEX = "ServerIndex";
        private static final String PREF_SCIO_USERNAME = "scio.username";
    }
}
