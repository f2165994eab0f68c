/*
 * Keeps analytics state in one private SharedPreferences file: the last session's screen, login
 * flag, closure reason and counters, plus Bluetooth and scan timestamps. It also holds running
 * response and analyze time totals, sample quality counters, the new scan mode and the onboarding
 * video duration. Every write goes through a fresh editor and is committed synchronously, and
 * every increment reads the stored value before writing it plus one. resetVals opens a new session
 * by stamping a start time and zeroing the login flag, closure reason and three session counters;
 * everything else persists until its own setter or reset runs.
 */
package com.jalvotec.researcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsPrefs {

    private static final String FILE_NAME = "scio.prefs.analytics";

    private SharedPreferences sp;

    public AnalyticsPrefs(Context c) {
        // The file is opened by name, so every instance, whatever context it was built from, reads
        // and writes the same stored values.
        sp = c.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Several keys are public and the rest package-private; renaming a string here leaves values
     * already stored under the old name unread.
     */
    public final class Keys {

        static final String LAST_SESSION_SCREEN_NAME = "last_session_last_screen_name";
        static final String LAST_SESSION_LOGGED_IN = "last.session.logged.in";
        static final String LAST_SESSION_CLOSURE_REASON = "last_session_closure_reason";
        static final String LAST_SESSION_UPLOAD_ERROR_NUM = "last.session.number.of.uploading.errors";
        static final String LAST_SESSION_SAMPLES_NUM = "last.session.number.of.samples";
        static final String LAST_SESSION_SAMPLES_ERROR_NUM = "last.session.number.of.sampling.errors";

        static final String BT_SEND = "bt_send";
        static final String BT_RECEIVED = "bt_received";

        static final String SCAN_PRESSED = "scan_pressed";
        static final String RESULT_RECEIVED = "result_received";

        static final String LAST_SESSION_START = "last_session_start";
        static final String LAST_SESSION_END = "last_session_end";

        public static final String TOTAL_RES_TIME = "total_response_time";
        public static final String TOTAL_ANALYZE_TIME = "total_analyze_time";
        public static final String TOTAL_ANALYZED_SAMPLES = "total_analyze_sample";

        public static final String DELETED_SAMPLES = "deleted_samples";
        public static final String WEAK_SAMPLES = "weak_samples";
        public static final String HIGH_SAMPLES = "high_samples";

        public static final String ONBOARDING_VIDEO_PLAY_DURATION = "onboarding_video_duration";
        
        static final String NEW_SCAN = "new_scan";
    }

    /**
     * Returns a new editor on each call, so puts chained on one edit() are committed together,
     * while separate edit() calls each commit on their own.
     */
    private SharedPreferences.Editor edit() {
        return sp.edit();
    }

    public void setLastScreenName(String name) {
        edit().putString(Keys.LAST_SESSION_SCREEN_NAME, name).commit();
    }

    public String getClosureReason() {
        // A missing value reads as an empty string, which is also what resetVals writes for no
        // closure reason.
        return sp.getString(Keys.LAST_SESSION_CLOSURE_REASON, "");
    }

    public void setClosureReason(String reason) {
        edit().putString(Keys.LAST_SESSION_CLOSURE_REASON, reason).commit();
    }

    public String getLastScreenName() {
        return sp.getString(Keys.LAST_SESSION_SCREEN_NAME, "");
    }

    public AnalyticsPrefs setLastSessionLoggedIn(boolean val) {
        edit().putBoolean(Keys.LAST_SESSION_LOGGED_IN, val).commit();
        return this;
    }

    public boolean getLastSessionLoggedIn() {
        return sp.getBoolean(Keys.LAST_SESSION_LOGGED_IN, false);
    }

    /**
     * Returns this so session setters can be chained, e.g.
     * setSessionStart(t).setLastSessionLoggedIn(true).
     */
    public AnalyticsPrefs setSessionStart(long time) {
        edit().putLong(Keys.LAST_SESSION_START, time).commit();
        return this;
    }

    public void setBTSend(long ms) {
        edit().putLong(Keys.BT_SEND, ms).commit();
    }

    public void setBTReceived(long ms) {
        edit().putLong(Keys.BT_RECEIVED, ms).commit();
    }

    public long getBTSend() {
        // Unset timestamps read as 0, so a caller comparing send and receive times sees 0 until
        // each has been written.
        return sp.getLong(Keys.BT_SEND, 0L);
    }

    public long getBTReceived() {
        return sp.getLong(Keys.BT_RECEIVED, 0L);
    }

    public void setScannedPressed(long ms) {
        edit().putLong(Keys.SCAN_PRESSED, ms).commit();
    }

    public void setResultReceived(long ms) {
        edit().putLong(Keys.RESULT_RECEIVED, ms).commit();
    }

    public long getScannedPressed() {
        return sp.getLong(Keys.SCAN_PRESSED, 0L);
    }

    public long getResultReceived() {
        return sp.getLong(Keys.RESULT_RECEIVED, 0L);
    }

    public AnalyticsPrefs setSessionEnd(long time) {
        edit().putLong(Keys.LAST_SESSION_END, time).commit();
        return this;
    }

    public long getLastSessionStart() {
        return sp.getLong(Keys.LAST_SESSION_START, 0);
    }

    public long getLastSessionEnd() {
        return sp.getLong(Keys.LAST_SESSION_END, 0);
    }

    /**
     * Read-modify-write: with 4 stored the count becomes 5; an absent key counts from 0, so the
     * first call stores 1.
     */
    public AnalyticsPrefs incSampleNum() {
        int current = sp.getInt(Keys.LAST_SESSION_SAMPLES_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_SAMPLES_NUM, current + 1).commit();
        return this;
    }

    public int getSampleErrorNum() {
        return sp.getInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0);
    }

    /**
     * Adds to the stored total instead of replacing it; setResTime overwrites it, e.g. with 0 to
     * restart the sum.
     */
    public void incResTime(long ms) {
        long total = sp.getLong(Keys.TOTAL_RES_TIME, 0L);
        edit().putLong(Keys.TOTAL_RES_TIME, total + ms).commit();
    }

    public long getResTime() {
        return sp.getLong(Keys.TOTAL_RES_TIME, 0L);
    }

    public void setResTime(long ms) {
        edit().putLong(Keys.TOTAL_RES_TIME, ms).commit();
    }

    /**
     * Both puts share one editor and one commit, so the time total and the sample count change
     * together. After calls with 300 and 500 ms the total is 800 and the count 2, an average of
     * 400 ms per analyzed sample.
     */
    public void incAnalyzeTime(long ms) {
        edit()
                .putLong(Keys.TOTAL_ANALYZE_TIME, sp.getLong(Keys.TOTAL_ANALYZE_TIME, 0L) + ms)
                .putInt(Keys.TOTAL_ANALYZED_SAMPLES, sp.getInt(Keys.TOTAL_ANALYZED_SAMPLES, 0) + 1)
                .commit();
    }

    public long getAnalyzeTime() {
        return sp.getLong(Keys.TOTAL_ANALYZE_TIME, 0L);
    }

    /**
     * Clears the total and the count in a single commit, the same way incAnalyzeTime writes them,
     * so the pair stays consistent.
     */
    public void resetAnalyzeTime() {
        edit()
                .putLong(Keys.TOTAL_ANALYZE_TIME, 0L)
                .putInt(Keys.TOTAL_ANALYZED_SAMPLES, 0)
                .commit();
    }

    public int getAnalyzedSamples() {
        return sp.getInt(Keys.TOTAL_ANALYZED_SAMPLES, 0);
    }

    public AnalyticsPrefs incSampleErrorNum() {
        int current = sp.getInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, current + 1).commit();
        return this;
    }

    public int getSampleNum() {
        return sp.getInt(Keys.LAST_SESSION_SAMPLES_NUM, 0);
    }

    public AnalyticsPrefs incUploadErrorNum() {
        int current = sp.getInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0);
        edit().putInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, current + 1).commit();
        return this;
    }

    public int getUploadErrorNum() {
        return sp.getInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0);
    }

    public AnalyticsPrefs resetDeletedSamples() {
        edit().putInt(Keys.DELETED_SAMPLES, 0).commit();
        return this;
    }

    public AnalyticsPrefs incDeletedSamples() {
        int current = sp.getInt(Keys.DELETED_SAMPLES, 0);
        edit().putInt(Keys.DELETED_SAMPLES, current + 1).commit();
        return this;
    }

    public int getDeletedSamples() {
        return sp.getInt(Keys.DELETED_SAMPLES, 0);
    }

    public AnalyticsPrefs resetWeakSamples() {
        edit().putInt(Keys.WEAK_SAMPLES, 0).commit();
        return this;
    }

    public AnalyticsPrefs incWeakSamples() {
        int current = sp.getInt(Keys.WEAK_SAMPLES, 0);
        edit().putInt(Keys.WEAK_SAMPLES, current + 1).commit();
        return this;
    }

    public int getHighSamples() {
        return sp.getInt(Keys.HIGH_SAMPLES, 0);
    }

    public AnalyticsPrefs resetHighSamples() {
        edit().putInt(Keys.HIGH_SAMPLES, 0).commit();
        return this;
    }

    public AnalyticsPrefs incHighSamples() {
        int current = sp.getInt(Keys.HIGH_SAMPLES, 0);
        edit().putInt(Keys.HIGH_SAMPLES, current + 1).commit();
        return this;
    }

    public int getWeakSamples() {
        return sp.getInt(Keys.WEAK_SAMPLES, 0);
    }

    /**
     * The start time becomes the current clock time, and the upload-error, sample and sample-error
     * counts return to 0. The last screen name, the session end, the time totals and the deleted,
     * weak and high sample counts are not touched here.
     */
    public void resetVals() {
        setSessionStart(System.currentTimeMillis());
        setLastSessionLoggedIn(false);
        setClosureReason("");
        edit().putInt(Keys.LAST_SESSION_UPLOAD_ERROR_NUM, 0).commit();
        edit().putInt(Keys.LAST_SESSION_SAMPLES_NUM, 0).commit();
        edit().putInt(Keys.LAST_SESSION_SAMPLES_ERROR_NUM, 0).commit();

    }
    
    public void setNewScanMode(String mode) {
        edit().putString(Keys.NEW_SCAN, mode).commit();
    }
    
    public String getNewScanMode(){
        // Unlike the other string getters, an unset mode reads as null rather than an empty
        // string.
        return sp.getString(Keys.NEW_SCAN, null);
    }

    public void setOnboardingVideoWatchedDuration(long ms) {
        edit().putLong(Keys.ONBOARDING_VIDEO_PLAY_DURATION, ms).commit();
    }

    public long getOnboardingVideoWatchedDuration() {
        return sp.getLong(Keys.ONBOARDING_VIDEO_PLAY_DURATION, 0L);
    }
}
