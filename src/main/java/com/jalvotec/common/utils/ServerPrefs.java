/*
 * Keeps the app's server selection in a private preferences file named server.prefs and turns it
 * into base URLs. Instances read and write the selected cloud platform and server type. The static
 * getters build a string resource name from those two values, such as Default_auth_production, and
 * resolve it through Utils.getResourceValueByName. A URL stored under AUTH_SERVER_BASE or
 * SAMPLES_SERVER_BASE wins over that resource. The static readers fall back to the literals
 * Default and production, while the instance getters fall back to entries of resource arrays.
 */
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.R;

public class ServerPrefs {

	public static final class Keys {
		/**
		 * The cloud provider. This value will be
		 * used to look up the proper url by the given setting,
		 */
		public static final String SELECTED_CLOUD_PLATFORM = "selected.cloud.platform";
		/**
		 * The server type. This
		 * value will be used to look up the proper url by the given setting,
		 */
		public static final String SELECTED_SERVER_TYPE = "selected.server.type";

		/**
		 * Stored base URL that getAuthServer returns ahead of the resource built from platform and
		 * type.
		 */
		public static final String AUTH_SERVER_BASE = "auth.server.base";
		/**
		 * Stored base URL that getSamplesServer and getLabUrl read ahead of the resource lookup.
		 */
		public static final String SAMPLES_SERVER_BASE = "samples.server.base";
	}

    /**
     * DEFAULT matches the literal that the static readers fall back to and that the reset branches
     * write.
     */
    public static final class CloudPlatfrom {
        public final static String DEFAULT = "Default";
        public final static String GOOGLE_CLOUD = "Google";
        public final static String AMAZON_US_CLOUD = "Amazon_US";
        public final static String CHINA = "China";
    }

    private static final Logger log = Logger.getLogger(ServerPrefs.class.getSimpleName()).setLogLevel(Logger.LOG_LEVEL_DEBUG);
	private static final String FILE_NAME = "server.prefs";

	private Context context;
	private SharedPreferences sp;

	public ServerPrefs(Context context) {
		this.context = context;
		this.sp = getSharedPrefs(context);
	}

	private static SharedPreferences getSharedPrefs(Context context) {
		// The application context is used so that every caller reaches the same server.prefs file,
		// whatever Context it passes.
		return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public void setServerType(String type) {
		// commit writes before returning, so a static getter called right afterwards, as in the
		// reset branches, sees the new value.
		edit().putString(Keys.SELECTED_SERVER_TYPE, type).commit();
	}

	public String getServerType() {
		// With nothing stored, the default is the entry at index 2 of server_list, so that array
		// must hold at least three items; the static getServerType below falls back to production
		// instead.
		return sp.getString(
				Keys.SELECTED_SERVER_TYPE, // value
				context.getResources().getStringArray(R.array.server_list)[2] // default
				);
	}

    public void setCloudPlatform(String platform) {
        edit().putString(Keys.SELECTED_CLOUD_PLATFORM, platform).commit();
    }

    public String getCloudPlatform() {
        // With nothing stored, the default is the first entry of cloud_list.
        return sp.getString(
                Keys.SELECTED_CLOUD_PLATFORM, // value
                context.getResources().getStringArray(R.array.cloud_list)[0] // default
        );
    }

	private SharedPreferences.Editor edit() {
		return sp.edit();
	}

	private static String getServerSpecific(Context context, String key, String defaultValue) {
		return getSharedPrefs(context).getString(key, defaultValue);
	}

	// get the stored authentication server base first,
	// if not exists, get by cloud platform and server type selection
	public static String getAuthServer(Context context) {
        // Example: platform Default and type production give the name Default_auth_production;
        // defaultResult is null when no string resource has that name.
        String defaultResult = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_auth_" + getServerType(context));
        // baseUrl is the stored override, or defaultResult when nothing is stored, so the next
        // branch is reached only when a stored value counts as empty, such as the text null or
        // blanks.
        String baseUrl = getServerSpecific(context, Keys.AUTH_SERVER_BASE, defaultResult);

        if (!StringUtils.isEmpty(baseUrl)) {
			return baseUrl;
		} else if (!StringUtils.isEmpty(defaultResult)) {
            return defaultResult;
        } else {
            // FATAL!! The value is null. set it to default server!!
            log.e("FATAL! Server is null! resetting...");
            // Last resort when both lookups came up empty: the selection is reset to Default and
            // production and the name is rebuilt; the result can still be null if that resource is
            // missing too.
            ServerPrefs serverPrefs = new ServerPrefs(context);
            serverPrefs.setCloudPlatform("Default");
            serverPrefs.setServerType("production");
            String newAuthServer = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_auth_" + getServerType(context));
            log.e("New auth server host: " + newAuthServer);
            return newAuthServer;
        }
	}

	public static String getSamplesServer(Context context) {
        // Same order as getAuthServer, with _samples_ in the resource name, for example
        // Default_samples_production.
        String defaultResult = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_samples_" + getServerType(context));
		String baseUrl = getServerSpecific(context, Keys.SAMPLES_SERVER_BASE, defaultResult);

        if (!StringUtils.isEmpty(baseUrl)) {
			return baseUrl;
		} else if (!StringUtils.isEmpty(defaultResult)) {
            return defaultResult;
        } else {
            // FATAL!! The value is null. set it to default server!!
            log.e("FATAL! Server is null! resetting...");
            // Same reset as getAuthServer, rebuilding the samples name.
            ServerPrefs serverPrefs = new ServerPrefs(context);
            serverPrefs.setCloudPlatform("Default");
            serverPrefs.setServerType("production");
            String newSamplesServer = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_samples_" + getServerType(context));
            log.e("New samples server host: " + newSamplesServer);
            return newSamplesServer;
        }
	}

    public static String getLabUrl(Context context) {
        // Reuses the samples lookup and then derives the lab host from its result.
        String defaultResult = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_samples_" + getServerType(context));
        String baseUrl = getServerSpecific(context, Keys.SAMPLES_SERVER_BASE, defaultResult);

        if (!StringUtils.isEmpty(baseUrl)) {
            // replace swaps every occurrence of api, so a base like api-host/api becomes
            // lab-host/lab; the other two branches return the samples value unchanged.
            return baseUrl.replace("api", "lab");
        } else if (!StringUtils.isEmpty(defaultResult)) {
            return defaultResult;
        } else {
            // FATAL!! The value is null. set it to default server!!
            log.e("FATAL! Server is null! resetting...");
            ServerPrefs serverPrefs = new ServerPrefs(context);
            serverPrefs.setCloudPlatform("Default");
            serverPrefs.setServerType("production");
            String newSamplesServer = Utils.getResourceValueByName(context, getCloudPlatfrom(context) + "_samples_" + getServerType(context));
            log.e("New samples server host: " + newSamplesServer);
            return newSamplesServer;
        }
    }

    private static String getServerType(Context context) {
        // Reads the same key as the instance getServerType but defaults to production.
        return getSharedPrefs(context).getString(
                Keys.SELECTED_SERVER_TYPE, // value
                "production" // default
        );
    }

    private static String getCloudPlatfrom(Context context) {
        // Reads the same key as the instance getCloudPlatform but defaults to Default.
        return getSharedPrefs(context).getString(
                Keys.SELECTED_CLOUD_PLATFORM, // value
                "Default" // default
        );
    }
}
