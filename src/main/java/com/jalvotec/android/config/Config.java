/*
 * Gathers the library's shared configuration in one class of static fields: HTTP timeouts, base
 * URLs, API paths, header names and values, JSON keys for responses and requests, client error
 * codes, calibration defaults and network interface names. The class has no methods and keeps no
 * other state. Most fields are static final constants. QUICK_HTTP_SOCKET_TIMEOUT,
 * QUICK_HTTP_CONNECTION_TIMEOUT, DEFAULT_HTTP_SOCKET_TIMEOUT, DEFAULT_HTTP_CONNECTION_TIMEOUT,
 * CHECK_CALIBRATION_THRESHOLDS and LOG_PERFORMANCE are not final, so any code can reassign them,
 * and the new value is seen by every reader in the process.
 */
package com.jalvotec.android.config;

import java.util.Locale;

/**
 * Constants and configuration
 */
public class Config {
	
    /**
     * Is debug mode?
     */
    public final static boolean DEBUG = true;

	/**
	 * QUICK_HTTP_TIMEOUTS - Used for quick actions shorter timeouts
	 */
    public static int QUICK_HTTP_SOCKET_TIMEOUT = 10_000;
    /**
     * Like the socket timeout above, this is a non-final static, so a runtime change affects every
     * later reader; the underscore in 10_000 is only a Java digit separator, and the value is
     * 10000.
     */
    public static int QUICK_HTTP_CONNECTION_TIMEOUT = 10_000;

	/**
	 * DEFAULT_HTTP_TIMEOUTS
	 * In Milliseconds
	 */
	public static int DEFAULT_HTTP_SOCKET_TIMEOUT = 60_000;
	/**
	 * 15_000 ms is 15 seconds for connecting, while the default socket timeout allows 60 seconds;
	 * both are mutable like the quick timeouts.
	 */
	public static int DEFAULT_HTTP_CONNECTION_TIMEOUT = 15_000;
	

	/**
	 * Default date time format locale
	 */
	public static final Locale DEFAULT_DATE_TIME_FORMAT_LOCALE = Locale.US;
	
	/**
	 * 
	 * OAuth urls
	 * 
	 */
	public static final String[] BASE_AUTH_URL = {
		"https://auth.scanner-vendor.example/oauth",
	};

	/**
	 * 
	 * The scio api urls
	 * 
	 */
	public static final String[] BASE_API_URL = {
		"https://api.scanner-vendor.example/v"
	};
    /**
     * The value 1001 is distinct from the client error codes 999, 522 and 405 defined further
     * down, so a comparison by value cannot confuse it with any of them.
     */
    public static final int MISSING_ACCESS_TOKEN_CODE = 1001;
    /**
	 * Server-to-SDK and SDK-to-Server Calls APIs
	 */
	public static final String API_ANALYZE_MANY = "/sdk/models/apply-many";
	/**
	 * Each API path begins with a slash and has no host part.
	 */
	public static final String API_V1_ANALYZE = "/sdk/models/apply";
	public static final String API_V1_CP_MODELS = "/sdk/cp-models";

	public static final String API_V1_CALIBRATION_THRESHOLDS = "/device/calibration_thresholds";
	/**
	 * The %s placeholder takes one argument through String.format; for example,
	 * String.format(API_V1_GET_SCIO_VERSION, "abc") yields "/sdk/device/abc/scio_version".
	 */
	public static final String API_V1_GET_SCIO_VERSION = "/sdk/device/%s/scio_version";
	
	/**
	 * Calibration Thresholds
	 */
	public static boolean CHECK_CALIBRATION_THRESHOLDS = true;
	
	/**
     * Person Access APIs
     */
	public static final String API_V1_USER_ME = "/user/me";
	public static final String API_V1_LOGOUT = "/logout";
	
	/**
	 * Model APIs
	 */
	public static final String API_MODELS = "/sdk/models/by-client";
	
	/**
	 * HTTP Headers
	 */
	public static final String HTTP_HEADER_AUTHORIZATION 	= "Authorization";
	/**
	 * Header names here are the standard HTTP ones; HTTP matches them case-insensitively, but Java
	 * string comparisons on these constants do not.
	 */
	public static final String HTTP_HEADER_ACCEPT 	   		= "Accept";
	public static final String HTTP_HEADER_CONTENT_TYPE		= "Content-Type";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
	/**
	 * Despite its HTTP_HEADER_ prefix this is a header value, meant for Content-Encoding or
	 * Accept-Encoding, not a header name.
	 */
	public static final String HTTP_HEADER_GZIP_ENCODING 	= "gzip";
	/**
	 * "Bearer" has no trailing space, so joining it with a token for the Authorization header
	 * needs a separating space added.
	 */
	public static final String HTTP_HEADER_BEARER 			= "Bearer";
	public static final String HTTP_HEADER_ACCEPT_ENCODING 	= "Accept-Encoding";
	/**
	 * A media type value that fits both Accept and Content-Type.
	 */
	public static final String HTTP_HEADER_APPLICATION_JSON = "application/json";
	/**
	 * A non-standard header name; changing its spelling changes what the receiving side sees.
	 */
	public static final String HTTP_HEADER_X_SCIO_CLIENT_VERSION = "X-SCiO-Client-Version";
	

	/**
	 * Whether to send gzipped requests to the server or not
	 */
	public static final boolean GZIPED_REQUEST_ENABLED	= false;
	
	/**
	 * Whether accept gzipped responses from the server
	 */
	public static final boolean GZIPED_RESPONSE_ENABLED	= true;


	/**
	 * Json response 'keys'
	 */
    public static final String RESPONSE_USERNAME = "username";
	public static final String RESPONSE_ID 				= "id";
	
	public static final String RESPONSE_TYPE = "type";
	public static final String RESPONSE_RESULT = "result";
	public static final String RESPONSE_LOW_CONFIDENCE = "low_confidence";
	
	public static final String RESPONSE_CONFIDENCE = "confidence";
	public static final String RESPONSE_VALUE = "value";
	/**
	 * The same "model_id" string is also held by REQUEST_MODEL_ID; the two constants are
	 * independent, so editing one does not change the other.
	 */
	public static final String RESPONSE_MODEL_ID = "model_id";
	public static final String RESPONSE_NAME = "name"; 
	public static final String RESPONSE_DESCRIPTION = "description";
	public static final String RESPONSE_CREATED_AT = "created_at";
	public static final String RESPONSE_LAST_RECORD_AT = "last_record_at";
	public static final String RESPONSE_RECORD_COUNT = "record_count";
	public static final String RESPONSE_IS_PUBLIC = "is_public";
	public static final String RESPONSE_IS_CLASSIFIER = "is_classifier";
	public static final String RESPONSE_FIRST_NAME = "first_name"; 
	public static final String RESPONSE_LAST_NAME  = "last_name";
	public static final String RESPONSE_SCIO_VERSION  = "scio_version";
	public static final String RESPONSE_AGGREGATED = "aggregated";
	public static final String RESPONSE_MODEL_RESULTS = "model_results";
	public static final String RESPONSE_CLASSIFICATION_RANKED_RESULTS = "ranked_results";
	public static final String RESPONSE_MODEL_NAME = "model_name";
	public static final String RESPONSE_TARGET_ATTRIBUTE = "target_attribute";
	public static final String RESPONSE_MERGED_CLASSES = "merged_classes";
	public static final String RESPONSE_MIN_SCANS = "min_scans";
	public static final String RESPONSE_MODELS =  "models";
	public static final String RESPONSE_USER =  "user";
	public static final String RESPONSE_STRING =  "string";
	public static final String RESPONSE_NUMERIC =  "numeric";
	public static final String RESPONSE_NUMERIC_UNIT =  "numeric_unit";
	public static final String RESPONSE_ENUMERATION =  "enumeration";
	public static final String RESPONSE_MODELS_COLLECTION_NAME = "collection_name";
	public static final String RESPONSE_THRESHOLDS = "thresholds";
	/**
	 * The threshold field names differ from their JSON keys: time, scans, temperature and batch
	 * scans map to "time_diff", "scan_diff", "temp_diff" and "min_scans_for_new_batch".
	 */
	public static final String RESPONSE_TIME_THRESHOLDS = "time_diff";
	public static final String RESPONSE_SCANS_THRESHOLDS = "scan_diff";
	public static final String RESPONSE_TEMPERATURE_THRESHOLDS = "temp_diff";
	public static final String RESPONSE_BATCH_SCANS_THRESHOLDS = "min_scans_for_new_batch";
	/**
	 * This key is also held by REQUEST_STATE_INFO below, with the same text.
	 */
	public static final String RESPONSE_STATE_INFO = "state_info";
	
	public static final String RESPONSE_LABEL = "label";
	
	/** Collection info */
	public static final String RESPONSE_COLLECTIONS = "collections";
	public static final String RESPONSE_DATE = "date";
	public static final String RESPONSE_COLLECTION_OWNER_NAME = "collection_owner_name";
	public static final String RESPONSE_COLLECTION_OWNER_EMAIL = "collection_owner_email";
	
	/**
	 * Response with cp-models json response
	 */
	public static final String RESPONSE_CP_MODELS_SCIO_VERSIONS = "scio_versions";
	
	/**
	 * Request / Response json - I2S Tag
	 */
	public static final String REQUEST_I2S_TAG_CONFIG = "i2s_tag_config";
	
	/**
	 * Request json tags
	 */
	public static final String REQUEST_MOBILE_MAC_ADDRESS = "mobile_mac_address";
	/**
	 * Request tags are JSON keys, and these are matched exactly, including case and underscores.
	 */
	public static final String REQUEST_DEVICE_ID = "device_id";
	public static final String REQUEST_SAMPLE = "sample";
	public static final String REQUEST_SAMPLE_WHITE = "sample_white";
	public static final String REQUEST_SAMPLE_DARK = "sample_dark";
	public static final String REQUEST_SAMPLE_WHITE_DARK = "sample_white_dark";
	public static final String REQUEST_SAMPLED_AT = "sampled_at";
	public static final String REQUEST_SAMPLED_WHITE_AT = "sampled_white_at";
	public static final String REQUEST_SAMPLE_WHITE_GRADIENT = "sample_white_gradient";
	public static final String REQUEST_SAMPLE_GRADIENT = "sample_gradient";
	public static final String REQUEST_STATE_INFO = "state_info";
	public static final String REQUEST_MODEL_ID = "model_id";
	public static final String REQUEST_MODEL_IDS = "model_ids";
	public static final String REQUEST_COLLECTION_ID = "collection_id";
	public static final String REQUEST_CLIENT_ID = "client_id";
	public static final String REQUEST_MODEL_ADDITIONAL_PARAMS = "additional_model_inputs";
	/**
	 * SCiO Client error codes
	 */
	public static final int SCIO_EXCEPTION 				= 999;
	/**
	 * These error codes are plain int constants, compared by value.
	 */
	public static final int SCIO_TIMEOUT_EXCEPTION 		= 522;
	public static final int SCIO_MISSING_PARAMS_EXCEPTION 	= 405;
	
	/**
	 * The MAC address is written as six colon-separated hexadecimal pairs.
	 */
	public static final String EMPTY_MAC = "00:00:00:00:00:00";

	/**
	 * Spectrum scans before calibration
	 */
	public static final int SCANS_BEFORE_CALIBRATE = 0;
	/**
	 * Static final primitives and strings are compile-time constants that Java inlines into the
	 * classes that read them, so changing these zero values requires recompiling those classes
	 * too.
	 */
	public static final int MAX_TIME_BETWEEN_SCANS = 0;
	/**
	 * 0F is a float literal, matching the field's float type.
	 */
	public static final float CALIBRATION_TEMPERATURE_CHANGE_LIMIT = 0F;
	public static final int BATCH_SCANS_BEFORE_CALIBRATE = 0;

	
	/**
	 * Network interface names
	 */
	public static final String WLAN = "wlan0";
	/**
	 * Interface names are compared as exact strings, so "eth0" does not match "eth1" or "ETH0".
	 */
	public static final String ETH = "eth0";

	/**
	 * Enabling performance logging 
	 */
	static public boolean LOG_PERFORMANCE = false;


}
