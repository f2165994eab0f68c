package com.jalvotec.researcher.model;

/**
 * Keys for synthetic groupings; the prefixes and the ! marks keep them apart from names that come
 * from real data.
 */
public class SyntheticTypes {

    /**
     * used to identify group of records for the collection samples view (aka 'no grouping')
     */
    public static final String TYPE_RECORDS = "__type_records";
    /**
     * used to identify group of records for the collection samples view
     */
    public static final String TYPE_SAMPLES = "__type_samples";
    /**
     * used to identify group of records as not grouped for the collection samples view (aka 'no grouping')
     */
    public static final String ID_NOT_GROUPED = "!-1!";
    /**
     * used to identify group of records based on sample name
     */
    public static final String ID_SAMPLE_NAME = "!-2!";
}
