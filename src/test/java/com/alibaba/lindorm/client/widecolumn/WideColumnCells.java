package com.alibaba.lindorm.client.widecolumn;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.widecolumnservice.WColumn;
import com.alibaba.lindorm.client.core.widecolumnservice.WResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Short forms for the wide-column tests: bytes of a string, and a row's cells as text.
 */
final class WideColumnCells {

    private WideColumnCells() {
    }

    static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    /** The cells as "[family:qualifier=value, ...]". */
    static String cells(WResult result) {
        return cells(result, false);
    }

    /** The cells as "[family:qualifier@ts=value, ...]" with timestamps, or without. */
    static String cells(WResult result, boolean withTs) {
        List<String> cells = new ArrayList<String>();
        for (Map.Entry<byte[], List<WColumn>> family : result.getFamilyMap().entrySet()) {
            for (WColumn column : family.getValue()) {
                cells.add(Bytes.toStringBinary(family.getKey()) + ":" + Bytes.toStringBinary(column.getQualifier())
                          + (withTs ? "@" + column.getTs() : "") + "=" + Bytes.toStringBinary(column.getValue()));
            }
        }
        return cells.toString();
    }

    /** The row keys of the results, as text. */
    static String rows(Iterable<WResult> results) {
        List<String> rows = new ArrayList<String>();
        for (WResult result : results) {
            rows.add(Bytes.toStringBinary(result.getRowKey()));
        }
        return rows.toString();
    }
}
