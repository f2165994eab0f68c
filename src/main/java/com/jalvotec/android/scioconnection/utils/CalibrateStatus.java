/*
 * Seven calibration status constants, with no fields or behaviour.
 */
package com.jalvotec.android.scioconnection.utils;

public enum CalibrateStatus {

	NO_NEED,
	NEVER,
	TIME_THRESHOLD,
	TEMP_THRESHOLD,
	USER,
    EXCEED_SCANS_LIMIT,
    EXCEED_BEFORE_BATCH_SCAN_LIMIT
}
