/*
 * A stand-in for the database server's API, which can't be had: the filter that a server runs
 * over the cells of a get or a scan. Filters written for the server (and sent by the client as a
 * WUserDefinedFilter) extend FilterBase; the stand-in server (com.alibaba.lindorm.standin) runs
 * them as described here.
 */
package com.alibaba.lindorm.server.filter;

import com.alibaba.lindorm.server.KeyValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A filter over the rows and cells a read visits. For each row the server calls, in this order:
 * <ol>
 * <li>{@link #filterAllRemaining()}: true ends the read before the row;</li>
 * <li>{@link #filterRowKey(byte[], int, int)}: true leaves the row out;</li>
 * <li>for each cell of the row (family, then qualifier, then timestamp, newest first; only the
 * versions the read asks for): {@link #filterAllRemaining()} (true ends the read after this row),
 * then {@link #filterKeyValue(KeyValue)}, and {@link #transform(KeyValue)} for each cell kept;</li>
 * <li>if {@link #hasFilterRow()}: {@link #filterRow(List)} over the kept cells;</li>
 * <li>if any cell is left: {@link #filterRow()}: true leaves the row out;</li>
 * <li>{@link #reset()}, before the next row.</li>
 * </ol>
 * A filter is made by its no-argument constructor and then {@link #readFields(DataInput)} reads its
 * fields, as {@link #write(DataOutput)} wrote them.
 */
public abstract class Filter {

    /**
     * What to do with a cell.
     */
    public enum ReturnCode {
        /** Keep the cell. */
        INCLUDE,
        /** Keep the cell and skip the other versions of its column. */
        INCLUDE_AND_NEXT_COL,
        /** Leave the cell out. */
        SKIP,
        /** Leave the cell and the other versions of its column out. */
        NEXT_COL,
        /**
         * Leave the cell and the rest of the row out. Each family of a row is read on its own, so
         * the row's cells in the next family are still asked about.
         */
        NEXT_ROW
    }

    /**
     * Clears the state kept for one row; called after each row.
     */
    public abstract void reset() throws IOException;

    /**
     * @return true to leave out the row whose key lies in buffer from offset for length bytes
     */
    public abstract boolean filterRowKey(byte[] buffer, int offset, int length) throws IOException;

    /**
     * @return true when no later cell or row can pass, so the read ends
     */
    public abstract boolean filterAllRemaining() throws IOException;

    /**
     * @return what to do with the cell
     */
    public abstract ReturnCode filterKeyValue(KeyValue v) throws IOException;

    /**
     * @return the cell to return in place of a kept cell
     */
    public abstract KeyValue transform(KeyValue v) throws IOException;

    /**
     * Changes the kept cells of a row as a whole, in place; called only when
     * {@link #hasFilterRow()} is true.
     */
    public abstract void filterRow(List<KeyValue> kvs) throws IOException;

    /**
     * @return true if the filter decides on whole rows ({@link #filterRow(List)})
     */
    public abstract boolean hasFilterRow();

    /**
     * @return true to leave out the row whose cells have just been asked about
     */
    public abstract boolean filterRow() throws IOException;

    /**
     * Writes the fields of the filter.
     */
    public abstract void write(DataOutput out) throws IOException;

    /**
     * Reads the fields written by {@link #write(DataOutput)}.
     */
    public abstract void readFields(DataInput in) throws IOException;
}
