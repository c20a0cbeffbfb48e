package com.alibaba.hbase.client;

import com.alibaba.lindorm.client.core.widecolumnservice.filter.WBinaryComparator;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WCompareFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WFilter;
import com.alibaba.lindorm.client.core.widecolumnservice.filter.WRowFilter;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;

/**
 * An application's own filter and the convertor that turns it into a filter the database knows.
 */
public class RowsFromConvertor extends ExtendedElementConvertor {

    /** Passes the rows from the given one on. */
    public static class RowsFromFilter extends FilterBase {
        final byte[] from;

        public RowsFromFilter(byte[] from) {
            this.from = from;
        }

        @Override
        public ReturnCode filterCell(Cell cell) {
            return ReturnCode.INCLUDE;
        }
    }

    @Override
    public WFilter toLindormFilter(Filter filter) {
        if (filter instanceof RowsFromFilter) {
            return new WRowFilter(WCompareFilter.CompareOp.GREATER_OR_EQUAL,
                    new WBinaryComparator(((RowsFromFilter) filter).from));
        }
        return null;
    }
}
