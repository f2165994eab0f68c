/*
 * Collects four fixed string values under constant names so every caller compares against one
 * shared spelling.
 */
package com.jalvotec.researcher.serverapi;

public class ServerConsts {
    public static final String SAMPLE_HIGH_AMBIENT = "SampleHighAmbient";
    public static final String SAMPLE_INVALID_SCAN = "InvalidScan";
    public static final String NEGATIVE_SPECTRUM = "NegativeSpectrum";
    public static final String SAMPLE_ATTRIBUTES_ARE_NOT_UNIQUE = "SampleAttributesAreNotUnique";
}
