/*
 * Describes one aggregate function of an aggregate request. The static factories fill the
 * function, column and alias, and setInterpreterDatatype can add a type afterwards by chaining.
 * writeTo and readFrom carry these fields after the base VersionedObjectWithAttributes header, and
 * readFrom must read them in exactly the order writeTo writes them. equals, hashCode and toString
 * all work from the same four fields.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.ipc.VersionedObjectWithAttributes;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.dml.ColumnKey;
import com.alibaba.lindorm.client.schema.DataType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * One aggregate function of an aggregate request: the function, the column it reads (none for a
 * plain count of rows), an optional alias naming its value in the result row, and for sum and avg
 * an optional type in which the value is computed.
 */
public class AggregateOperation extends VersionedObjectWithAttributes {

    /**
     * Written by name and read back with valueOf, so renaming a constant breaks reading data
     * written under the old name, while reordering the constants does not.
     */
    public enum Function {
        COUNT,
        SUM,
        AVG,
        MIN,
        MAX
    }

    private Function  function;
    private ColumnKey column;
    private String    alias;
    /**
     * Null when unset; the setter does not check the function, so any function can carry a type.
     */
    private DataType  interpreterDatatype;

    /** For deserialization */
    public AggregateOperation() {
    }

    /**
     * Nothing is checked here: the function must be non-null by the time writeTo runs, since it
     * calls function.name().
     */
    public AggregateOperation(Function function, ColumnKey column, String alias) {
        this.function = function;
        this.column = column;
        this.alias = alias;
    }

    /**
     * Counts rows, not the values of a column.
     */
    public static AggregateOperation count() {
        return new AggregateOperation(Function.COUNT, null, null);
    }

    public static AggregateOperation count(ColumnKey column) {
        // Passing a null column gives the same object as count().
        return new AggregateOperation(Function.COUNT, column, null);
    }

    /**
     * A null column counts rows.
     */
    public static AggregateOperation count(ColumnKey column, String alias) {
        return new AggregateOperation(Function.COUNT, column, alias);
    }

    public static AggregateOperation sum(ColumnKey column) {
        // The one-argument factories leave the alias null, so writeTo marks it absent.
        return new AggregateOperation(Function.SUM, column, null);
    }

    public static AggregateOperation sum(ColumnKey column, String alias) {
        return new AggregateOperation(Function.SUM, column, alias);
    }

    public static AggregateOperation avg(ColumnKey column) {
        return new AggregateOperation(Function.AVG, column, null);
    }

    public static AggregateOperation avg(ColumnKey column, String alias) {
        return new AggregateOperation(Function.AVG, column, alias);
    }

    public static AggregateOperation min(ColumnKey column) {
        return new AggregateOperation(Function.MIN, column, null);
    }

    public static AggregateOperation min(ColumnKey column, String alias) {
        return new AggregateOperation(Function.MIN, column, alias);
    }

    public static AggregateOperation max(ColumnKey column) {
        return new AggregateOperation(Function.MAX, column, null);
    }

    public static AggregateOperation max(ColumnKey column, String alias) {
        return new AggregateOperation(Function.MAX, column, alias);
    }

    public Function getFunction() {
        return function;
    }

    public ColumnKey getColumn() {
        return column;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getInterpreterDatatype() {
        return interpreterDatatype;
    }

    public AggregateOperation setInterpreterDatatype(DataType interpreterDatatype) {
        // Returns this, so it can chain onto a factory, as in
        // sum(col).setInterpreterDatatype(type).
        this.interpreterDatatype = interpreterDatatype;
        return this;
    }

    /**
     * Layout after the base header: function name, then column, alias and interpreter type, each
     * preceded by a boolean telling whether it is present.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, function.name());
        // Each optional field is guarded by a presence flag so that nulls round-trip; readFrom
        // reads the flags in this same order.
        out.writeBoolean(column != null);
        if (column != null) {
            column.writeTo(out);
        }
        out.writeBoolean(alias != null);
        if (alias != null) {
            WritableUtils.writeString(out, alias);
        }
        out.writeBoolean(interpreterDatatype != null);
        if (interpreterDatatype != null) {
            WritableUtils.writeString(out, interpreterDatatype.name());
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        function = Function.valueOf(WritableUtils.readString(in));
        // Cleared first so that an instance being reused does not keep an old column when the flag
        // is false.
        column = null;
        if (in.readBoolean()) {
            column = new ColumnKey();
            column.readFrom(in);
        }
        alias = in.readBoolean() ? WritableUtils.readString(in) : null;
        // Enum valueOf throws IllegalArgumentException when the reader does not know the written
        // type name.
        interpreterDatatype = in.readBoolean() ? DataType.valueOf(WritableUtils.readString(in)) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AggregateOperation)) {
            return false;
        }
        AggregateOperation other = (AggregateOperation) obj;
        // The enums are compared by identity; Objects.equals lets a null column or alias match
        // only another null.
        return function == other.function && Objects.equals(column, other.column)
               && Objects.equals(alias, other.alias) && interpreterDatatype == other.interpreterDatatype;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal operations hash alike.
        return Objects.hash(function, column, alias, interpreterDatatype);
    }

    /**
     * For example "COUNT(*)" or "SUM(f:c) AS total".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null column prints as "*", the row-count form.
        sb.append(function).append("(").append(column == null ? "*" : column.toString()).append(")");
        if (interpreterDatatype != null) {
            // The type comes before the alias, e.g. "AVG(f:c) AS TYPE <type> AS a".
            sb.append(" AS TYPE ").append(interpreterDatatype);
        }
        if (alias != null) {
            sb.append(" AS ").append(alias);
        }
        return sb.toString();
    }
}
