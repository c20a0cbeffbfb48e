/*
 * Translates five client filter types into Lindorm WUserDefinedFilters, each naming a class under
 * LINDORM_FILTER_PACKAGE and carrying the filter's serialized bytes; every other filter is
 * rejected with IOException.
 */
package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WUserDefinedFilter;
import com.aliyun.ganos.lindorm.rpc.filter.CqlTransformFilter;
import com.aliyun.ganos.lindorm.rpc.filter.S2LindormFilter;
import com.aliyun.ganos.lindorm.rpc.filter.S3LindormFilter;
import com.aliyun.ganos.lindorm.rpc.filter.Z2LindormFilter;
import com.aliyun.ganos.lindorm.rpc.filter.Z3LindormFilter;

import java.io.IOException;

import org.apache.hadoop.hbase.filter.Filter;

public class GeomesaElementConvertor extends ExtendedElementConvertor{
    /**
     * Prefix for the class name sent to Lindorm; the client filter's simple class name is appended
     * to it.
     */
    private static final String LINDORM_FILTER_PACKAGE = "com.aliyun.ganos.lindorm.server.rpc.filter.";

    /**
     * Checks the five types in order, and the first match wins. Every branch builds the same
     * result: the prefix plus the runtime class's simple name, so S2LindormFilter becomes
     * com.aliyun.ganos.lindorm.server.rpc.filter.S2LindormFilter, with toByteArray as the payload.
     * A subclass sends its own simple name. A null filter matches no branch and throws
     * NullPointerException at getClass.
     */
    @Override
    public WFilter toLindormFilter(Filter filter) throws IOException {
        if (filter instanceof CqlTransformFilter) {
            CqlTransformFilter cqlTransformFilter = (CqlTransformFilter)filter;
            String klassName = LINDORM_FILTER_PACKAGE + cqlTransformFilter.getClass().getSimpleName();
            WUserDefinedFilter userDefinedFilter = new WUserDefinedFilter(klassName, cqlTransformFilter.toByteArray());
            return userDefinedFilter;
        } else if(filter instanceof S2LindormFilter){
            S2LindormFilter s2LindormFilter = (S2LindormFilter)filter;
            String klassName = LINDORM_FILTER_PACKAGE + s2LindormFilter.getClass().getSimpleName();
            WUserDefinedFilter userDefinedFilter = new WUserDefinedFilter(klassName, s2LindormFilter.toByteArray());
            return userDefinedFilter;
        } else if(filter instanceof S3LindormFilter){
            S3LindormFilter s3LindormFilter = (S3LindormFilter)filter;
            String klassName = LINDORM_FILTER_PACKAGE + s3LindormFilter.getClass().getSimpleName();
            WUserDefinedFilter userDefinedFilter = new WUserDefinedFilter(klassName, s3LindormFilter.toByteArray());
            return userDefinedFilter;
        } else if(filter instanceof Z2LindormFilter){
            Z2LindormFilter z2LindormFilter = (Z2LindormFilter)filter;
            String klassName = LINDORM_FILTER_PACKAGE + z2LindormFilter.getClass().getSimpleName();
            WUserDefinedFilter userDefinedFilter = new WUserDefinedFilter(klassName, z2LindormFilter.toByteArray());
            return userDefinedFilter;
        } else if(filter instanceof Z3LindormFilter){
            Z3LindormFilter z3HBaseFilter = (Z3LindormFilter)filter;
            String klassName = LINDORM_FILTER_PACKAGE + z3HBaseFilter.getClass().getSimpleName();
            WUserDefinedFilter userDefinedFilter = new WUserDefinedFilter(klassName, z3HBaseFilter.toByteArray());
            return userDefinedFilter;
        } else {
            throw new IOException("Unsupport filter "+filter.getClass().getName());
        }
    }
}
