/*
 * Wraps a list of column slots, optionally from a given index onward, as a value object whose
 * equality and hash follow the list contents and whose text form joins the slots with AND.
 */
package com.alibaba.lindorm.client.core.compile;

import java.util.ArrayList;
import java.util.List;

public class QueryFilterInfo {
    
    private List<ColumnSlot> columnSlots;

    private int hashCode;

    private QueryFilterInfo(List<ColumnSlot> columnSlots) {
        // Copies the references into a new list, so later changes to the caller's list are not
        // seen here.
        this.columnSlots = new ArrayList<ColumnSlot>(columnSlots);
    }

    private QueryFilterInfo(List<ColumnSlot> columnSlots, int start) {
        this.columnSlots = new ArrayList<ColumnSlot>(columnSlots.size() - start);
        for (int i = start; i < columnSlots.size(); i++) {
            this.columnSlots.add(columnSlots.get(i));
        }
    }
    
    public static QueryFilterInfo create(List<ColumnSlot> columnSlots) {
        if (columnSlots == null) {
            return null;
        }
        return new QueryFilterInfo(columnSlots);
    }
    
    public static QueryFilterInfo create(List<ColumnSlot> columnSlots, int start) {
        // A null list, or a start at or past the end, gives null rather than an empty filter; for
        // example, three slots with start 3 return null.
        if (columnSlots == null || start >= columnSlots.size()) {
            return null;
        }
        
        return new QueryFilterInfo(columnSlots, start);
    }
    
    public List<ColumnSlot> getColumnSlots() {
        return columnSlots;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and cached, with 0 meaning not yet computed; the cache is not
        // refreshed if the list returned by getColumnSlots is changed afterwards.
        if (this.hashCode == 0 && columnSlots != null) {
            int result = 1;
            for (ColumnSlot columnSlot : columnSlots) {
                result = 31 * result + columnSlot.hashCode();
            }
            this.hashCode = result;
        }

        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof QueryFilterInfo)) {
            return false;
        }

        QueryFilterInfo other = (QueryFilterInfo) obj;
        return columnSlots == null ? other.columnSlots == null : columnSlots
                .equals(other.columnSlots);
    }

    @Override
    public String toString() {
        // A filter with no slots prints as an empty string.
        if (this.columnSlots == null || this.columnSlots.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < this.columnSlots.size(); i++) {
            if (i != 0) {
                builder.append(" AND ");
            }

            builder.append(columnSlots.get(i));
        }

        return builder.toString();
    }
}
