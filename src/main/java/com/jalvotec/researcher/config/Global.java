/*
 * Build-wide switches and settings read as static constants: debug, logging and mock flags, server
 * and cloud names, a database version and the external-storage base directory for files.
 */
package com.jalvotec.researcher.config;

import android.os.Environment;

import java.io.File;

public class Global {

    /**
     * Every field except BASE_DIR is a compile-time constant, so javac copies its value into each
     * class that reads it; changing one means recompiling those classes too.
     */
    public static final boolean DEBUG = false;
    public static final int LOG_LEVEL = 1;
    public static final boolean ANALYTICS_LOG_ENABLED = false;
    /**
     * Built once when Global is loaded, from the external storage root plus Lab; File drops the
     * trailing separator from the joined string.
     */
    public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory() + File.separator + "Lab" + File.separator);

    public static final boolean UPGRADE_MECHANIC_ON = false;
    public static final boolean LOGIN_ACTIVATE_ACCOUNT_ENABLED = false;

    public static final String SERVER = "production";
    public static final String CLOUD = "Default";

    public static final boolean VIEW_PDF_IN_GOOGLE_DRIVE = true;

    public static final boolean CAN_SELECT_SERVER = false;

    public static final boolean DEBUG_CHART = false;

    public static final boolean ALLOW_MOCKS = false;

    public static final boolean FAKE_SCAN_DATA = false;

    // bluetooth
    public static final boolean MOCK_DEVICE = false;

    public static final int DB_VERSION = 29;

    public static final boolean FORCE_UPDATE_FEATURE = false;

    public static final boolean FETCH_FROM_NETWORK = true;

    public static final boolean ENABLE_TEST_MODEL = true;

    public static final boolean SKIP_CALIBRATE_LED_CHANGE = true;

    public static final boolean CALIBRATE_CHECK_TEMP = true;

    public static final boolean CHECK_UPGRADE_VERSION = true;

    public static final boolean IS_USE_SCIO_SENSOR = false;

    public static final String LAB_S3_DOWNLOAD_LINK = "N/A";

    public static final String TERMS_AND_CONDITIONS_SIGN_VERSION = "1";

    public static final boolean IS_USE_CHINA_PROXY = false;

    public static final boolean HANDLE_CLOUD_SELECT_ROLLOUT_FLAG = true;

    public static final boolean FORCE_NETWORK_REQUEST = true;

    public static final boolean IS_DISABLE_GRADIENT = false;
}
