package com.alibaba.lindorm.client.core.utils;

/**
 *
 *  query, filter query, sort, standard request param,  debug parameters
 *
 */
public class SearchQueryConstants {

    /** primary query key, e.g. "id:5" */
    public static final String Q = "q";

    /** filter queries */
    public static final String FQ = "fq";

    /** sorting */
    public static final String SORT = "sort";

    /** Default search field */
    public static final String DF = "df";
    
    /**
     * Request parameter names for debug output; their values are sent as given.
     */
    public static final String DEBUG_QUERY = "debugQuery";
    public static final String DEBUG = "debug";
    
    /**
     * Fields from here on are not final, so any code can reassign them and change the parameter
     * names used by every caller.
     */
    public static String TIMING = "timing";

    /**
     * This parameter defines the key that will be used to report back the tracked list when "track" is used.
     */
    public static String RESULTS = "results";


    /**
     * This parameter allows for a complete query to be specified to filter a result list when "track" is used.
     */
    public static String QUERY = "query";

    /**
     * parameter key
     */
    public static String TRACK = "track";

    /**
     * This parameter allows to set the time zone for the tz option of the DateMathParser to override the default TimeZone of the JVM.
     */
    public static String TZ = "TZ";

    //
    // Facet Parameters
    //
    public static String FACET = "facet";

    // Facet Range Parameters
    public static String FACET_RANGE = "range";
    /**
     * Range options are relative names, e.g. "range.start", and are sent without a facet prefix.
     */
    public static String FACET_RANGE_START = "range.start";
    public static String FACET_RANGE_END = "range.end";
    public static String FACET_RANGE_GAP = "range.gap";
    public static String FACET_RANGE_HARDEND = "range.hardend";
    public static String FACET_RANGE_INCLUDE = "range.include";
    public static String FACET_RANGE_OTHER = "range.other";

    /**
     * Type of facet calculation method
     */
    public static String FACET_RANGE_METHOD = "range.method";

    /**
     * Response return ranges key
     */
    public static String RANGE_FACET = "facet_ranges";

    // Facet Interval Parameters
    public static String FACET_INTERVAL = "interval";
    /**
     * Relative name for the interval set under the interval facet.
     */
    public static String FACET_INTERVAL_SET = "interval.set";

    /**
     * value for response
     */
    public static String INTERVAL_FACET = "facet_intervals";

    // Facet Pivot Parameters
    public static String FACET_PIVOT = "pivot";
    /**
     * Relative name for the minimum count of pivot facets.
     */
    public static String FACET_PIVOT_MINCOUNT = "pivot.mincount";

    /**
     * value for response
     */
    public static String PIVOT_FACET = "facet_pivot";

    // response key
    public static String FACET_QUERIES = "facet_queries";
    /**
     * Response key that holds per-field facet counts.
     */
    public static String FACET_FIELDS = "facet_fields";
}
