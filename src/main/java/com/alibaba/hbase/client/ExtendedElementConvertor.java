package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;

import java.io.IOException;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * Converts HBase filters that {@link ElementConvertor} does not know, such as an application's own
 * filters, to Lindorm filters. Name the subclasses in the configuration key
 * {@link #EXTENDED_ELEMENT_CONVERTOR_CLASS} (several may be given, comma separated); each needs a
 * public no-argument constructor. They are set up with the connection and asked, in the order
 * named, for every filter ElementConvertor cannot convert.
 */
public abstract class ExtendedElementConvertor {

    public static final String EXTENDED_ELEMENT_CONVERTOR_CLASS =
            "hbase.hbaseue.extended.element.convertor";

    /**
     * @return the Lindorm filter, or null when this convertor does not know the filter
     * @throws IOException when the filter cannot be converted
     */
    public abstract WFilter toLindormFilter(Filter filter) throws IOException;
}
