/*
 * Pins down rules of DateUtils, MathUtils, StringUtils and DoubleUtils on fixed inputs, covering
 * server dates, rounding, number text and empty values. setUp fixes the default time zone at
 * GMT+02:00 for each test and tearDown restores the machine's own, so formatted dates do not
 * depend on where the tests run.
 */
package com.jalvotec.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules of the common utilities that scans, results and requests rest on: server dates,
 * rounding, "empty" values and the JSON built for and read from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the common layer alone, without the app's Application
public class CommonUtilsTest {

    /**
     * The zone in force before the test, which tearDown puts back.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    // --- dates

    @Test
    public void serverDate_hasAColonInTheZone_andReadsBack() {
        // 1500 ms after the epoch is written in the fixed zone, two hours ahead, with a colon in
        // the offset. The same instant written with a zero offset must read back equal.
        Date date = new Date(1500L);

        String iso = DateUtils.asISODate(date);

        assertEquals("1970-01-01T02:00:01.500+02:00", iso);
        assertEquals(date, DateUtils.toDate(iso));
        assertEquals(date, DateUtils.toDate("1970-01-01T00:00:01.500+00:00"));
    }

    @Test
    public void serverDate_missingValues() {
        assertNull(DateUtils.asISODate((Long) null));
        assertNull(DateUtils.toDate(null));
        // The text null counts as missing, just like a null reference.
        assertNull(DateUtils.toDate("null"));
        assertEquals("", DateUtils.fromServerDateToDisplay(null, null));
        assertEquals("", DateUtils.fromServerDateToDisplay(null, "yesterday"));
        assertEquals("    ", DateUtils.getFormatedDate(null, null));
    }

    @Test(expected = RuntimeException.class)
    public void serverDate_unreadable_throws() {
        // A month and day out of range raise a RuntimeException rather than reading as some other
        // instant.
        DateUtils.toDate("2020-13-45");
    }

    // --- numbers

    @Test
    public void rounding_isHalfUpOnTheBinaryValue() {
        assertEquals(3.14, MathUtils.round(3.14159, 2), 0.0);
        assertEquals(7.46, MathUtils.round(7.455001, 2), 0.0);
        // 2.675 has no exact binary form and is stored just below it, so half-up rounding gives
        // 2.67. 7.455001 lies clearly above the half and rounds to 7.46.
        assertEquals(2.67, MathUtils.round(2.675, 2), 0.0);
        // The string form rounds 2.5 up to 3 and returns a long.
        assertEquals(3L, MathUtils.round("2.5"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rounding_toNegativePlaces_isRefused() {
        MathUtils.round(1.0, -1);
    }

    @Test
    public void numberText_rules() {
        assertEquals("07", MathUtils.toNumber(" 007 "));
        assertEquals(0.0, MathUtils.toDouble("N/A"), 0.0);
        assertTrue(MathUtils.isNaN("NaN"));
        assertTrue(MathUtils.isNaN(""));
        assertTrue(StringUtils.isNumeric("1e5"));
        assertFalse(StringUtils.isNumeric("12 kg"));
        assertTrue(DoubleUtils.isEmpty(Double.NaN));
        // 100 degrees times 9/5 plus 32 gives 212.
        assertEquals(212.0, MathUtils.toFahrenheit(100), 0.0);
    }

    @Test
    public void emptyText_includesTheWordNull() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty("  "));
        assertTrue(StringUtils.isEmpty("null"));
        assertTrue(StringUtils.isEmpty("NULL"));
        assertFalse(StringUtils.isEmpty("0"));
    }

    @Test
    public void normalizedSpectrum_hasZeroMeanAndUnitDeviation() {
        // After normalizing 1, 2, 3, 4, the mean must be 0 and the deviation 1, both within 1e-12.
        double[] snv = MathUtils.normalized(new double[]{1, 2, 3, 4});

        assertEquals(0.0, MathUtils.avg(snv), 1e-12);
        assertEquals(1.0, MathUtils.stdDev(snv, 0.0), 1e-12);
    }

    @Test
    public void windowAverage_isTheMeanOfWindowValues() {
        double[] expected = {2.5, 3.5};

        // The common and the researcher MathUtils must give the same window averages for the same
        // input.
        assertArrayEquals(expected, MathUtils.avgWindow(new double[]{1, 2, 3, 4}, 2), 1e-12);
        assertArrayEquals(expected, com.jalvotec.researcher.utils.MathUtils.avgWindow(new double[]{1, 2, 3, 4}, 2), 1e-12);
    }
}
