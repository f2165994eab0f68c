/*
 * Static helpers that read typed values from the current Cursor row by column name, Column or
 * index. They also convert spectra to and from comma-separated text and build SQL equality clauses
 * with quoted literals. Booleans are stored as integers, where only 1 reads as true.
 */
package com.jalvotec.researcher.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvotec.android.common.utils.Performance;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CursorUtils {

    /**
     * getColumnIndex returns -1 for an unknown name, so the name must match a column of the query
     * result.
     */
    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    public static Boolean getBoolean(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column)) == 1;
    }

    public static Integer getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static Double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    public static Double getDouble(Cursor c, TableStructure.Column column) {
        return c.getDouble(c.getColumnIndex(column.getName()));
    }

    /**
     * Unlike the name-based overload, this one checks for SQL NULL first and returns null instead
     * of relying on the cursor's conversion.
     */
    public static String getString(Cursor c, TableStructure.Column column) {
        int columnIndex = c.getColumnIndex(column.getName());
        if (c.isNull(columnIndex)) {
            return null;
        }
        return c.getString(columnIndex);
    }

    public static Boolean getBoolean(Cursor c, TableStructure.Column column) {
        return c.getInt(c.getColumnIndex(column.getName())) == 1;
    }

    public static Integer getInt(Cursor c, TableStructure.Column column) {
        return c.getInt(c.getColumnIndex(column.getName()));
    }

    public static String getString(Cursor c, int index) {
        return c.getString(index);
    }

    public static Boolean getBoolean(Cursor c, int index) {
        return c.getInt(index) == 1;
    }

    public static Integer getInt(Cursor c, int index) {
        return c.getInt(index);
    }

    /**
     * Parses the stored comma-separated text back into floats, e.g. "0.5,0.25" gives [0.5, 0.25].
     * Any failure, including a NULL column (the tokenizer rejects a null string) or a non-numeric
     * token, yields null rather than a partial array.
     */
    public static Float[] getSpectrum(Cursor c, TableStructure.Column column) {
        try {
            Performance.start("getSpectrum", "start get spectrum");
            String str = getString(c, column);
            ArrayList<Float> spectrum = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(str, ",");
            while (st.hasMoreTokens()) {
                spectrum.add(Float.parseFloat(st.nextToken()));
            }
            Float[] floatSpectrum = spectrum.toArray(new Float[spectrum.size()]);
            Performance.end("end get spectrum");
            return floatSpectrum;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inverse of getSpectrum: each element is joined with commas via its toString, so [0.5, 0.25]
     * becomes "0.5,0.25", and null stays null.
     */
    public static String fromSpectrum(Float[] floats) {
        if (floats == null) {
            return null;
        }
        return TextUtils.join(",", floats);
    }

    /**
     * Single quotes are doubled so the value stays one SQL literal, e.g. it's becomes 'it''s'. A
     * null value becomes an is-null test, because = never matches NULL in SQL.
     */
    public static String swhereEQ(String columnName, String value) {
        if (value == null) {
            return columnName + " is null";
        } else {
            return columnName + "='" + value.replaceAll("'", "''") + "'";
        }
    }

    /**
     * Same quoting as swhereEQ; a null value becomes an is-not-null test.
     */
    public static String swhereNEQ(String columnName, String value) {
        if (value == null) {
            return columnName + " is not null";
        } else {
            return columnName + "!='" + value.replaceAll("'", "''") + "'";
        }
    }

}
