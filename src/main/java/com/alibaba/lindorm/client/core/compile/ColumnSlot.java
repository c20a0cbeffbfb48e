/*
 * Holds what a filter allows for one column: an interval of encoded values, a sorted set of
 * excluded values inside it and pattern expressions the value must also satisfy, or instead a
 * marker that the column must not exist. Slots are built from comparison, LIKE, NOT LIKE or
 * not-exist expressions, combined as an AND with intersect, and turned back into a Condition with
 * toExpression. A null interval without patterns means IS NULL, EMPTY_RANGE means nothing can
 * match, and EVERYTHING_RANGE with no exclusions or patterns means IS NOT NULL. Slots compare
 * equal by all fields and cache their hash.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.SimilarityExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.types.LDataType;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.core.utils.SchemaUtils;
import com.alibaba.lindorm.client.dml.Condition;
import com.alibaba.lindorm.client.dml.ConditionFactory;
import com.alibaba.lindorm.client.dml.ConditionFactory.CompareOp;
import com.alibaba.lindorm.client.dml.ConditionList;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ColumnSlot {
    private final LColumn          column;
    private final Interval         interval;
    /**
     * Values removed from the interval; intersect stores null rather than an empty set when
     * nothing is excluded.
     */
    private final SortedSet<Point> exclusions;
    private final boolean          doesNotExist;
    private final Set<SimilarityExpression>       similarities;
    /**
     * Cached hash; zero means not yet computed.
     */
    private int                    hashCode;

    private ColumnSlot(LColumn column, Interval interval, SortedSet<Point> exclusions) {
        this(column, interval, exclusions, null);
    }

    /**
     * Not-exist slot: every other field stays null and the flag is the only constraint.
     */
    private ColumnSlot(LColumn column) {
        this.column = column;
        this.interval = null;
        this.exclusions = null;
        this.doesNotExist = true;
        this.similarities = null;
    }

    private ColumnSlot(LColumn column, Interval interval, SortedSet<Point> exclusions, Set<SimilarityExpression> similarities) {
        this.column = column;
        this.interval = interval;
        this.exclusions = exclusions;
        this.doesNotExist = false;
        this.similarities = similarities;
    }

    public static ColumnSlot create(LColumn column, Interval interval) {
        return new ColumnSlot(column, interval, null);
    }

    /**
     * Drops exclusions that fall outside the interval, modifying the given set in place; interval
     * must be non-null whenever exclusions is.
     */
    public static ColumnSlot create(LColumn column, Interval interval, SortedSet<Point> exclusions) {
        if (exclusions != null) {
            Iterator<Point> iterator = exclusions.iterator();
            while (iterator.hasNext()) {
                if (!interval.contains(iterator.next().value)) {
                    iterator.remove();
                }
            }
        }

        return new ColumnSlot(column, interval, exclusions);
    }

    /**
     * Same pruning as the three-argument form, then keeps the pattern set as given.
     */
    public static ColumnSlot create(LColumn column,
                                    Interval interval,
                                    SortedSet<Point> exclusions,
                                    Set<SimilarityExpression> similarities) {
        if (exclusions != null) {
            Iterator<Point> iterator = exclusions.iterator();
            while (iterator.hasNext()) {
                if (!interval.contains(iterator.next().value)) {
                    iterator.remove();
                }
            }
        }

        return new ColumnSlot(column, interval, exclusions, similarities);
    }

    /**
     * The operator is first transformed for the column's sort order, and the transformed operator
     * picks the interval below. For EQUAL with value v the slot is [v, v], for LESS it is
     * (unbound, v), and NOT_EQUAL becomes the whole range minus the point v.
     */
    public static ColumnSlot create(LColumn column, ComparisonExpression expression)
                                                                                    throws IllegalDataException {
        CompareOp op = CompilerUtils.transformCompareOp(column.getSortOrder(), expression.getOp());

        byte[] value = evaluate(column, op, expression);

        Interval interval = null;
        SortedSet<Point> exclusions = null;

        switch (op) {
            case NOT_EQUAL:
                interval = Interval.EVERYTHING_RANGE;
                exclusions = new TreeSet<Point>();
                exclusions.add(new Point(value));
                break;
            case EQUAL:
                interval = Interval.create(value, true, value, true);
                break;
            case LESS:
                interval = Interval.create(Interval.UNBOUND, false, value, false);
                break;
            case LESS_OR_EQUAL:
                interval = Interval.create(Interval.UNBOUND, false, value, true);
                break;
            case GREATER:
                interval = Interval.create(value, false, Interval.UNBOUND, false);
                break;
            case GREATER_OR_EQUAL:
                interval = Interval.create(value, true, Interval.UNBOUND, false);
                break;
            case IS:
                // A null value from evaluate leaves the interval null, which is the IS NULL slot;
                // otherwise IS pins a single value like EQUAL.
                interval = (value == null ? null : Interval.create(value, true, value, true));
                break;
            case IS_NOT:
                interval = Interval.EVERYTHING_RANGE;
                // With a null value no exclusion is added, so the slot is the plain IS NOT NULL
                // form.
                if (value != null) {
                    exclusions = new TreeSet<Point>();
                    exclusions.add(new Point(value));
                }
                break;
        }

        return new ColumnSlot(column, interval, exclusions);
    }

    /**
     * Skips encoding and returns null only when a null right-hand side meets a null-value operator
     * on a primary key column that does not store nulls; every other case is encoded by
     * evaluateRHS for the column.
     */
    private static byte[] evaluate(LColumn column, CompareOp op, ComparisonExpression expression)
                                                                                                 throws IllegalDataException {
        if (expression.getValue() == null && column.isPrimaryKey() && !column.isStoreNull()
            && CompareOp.isNullValueOp(op)) {
            return null;
        }

        return expression.evaluateRHS(column);
    }

    public static ColumnSlot create(LColumn column, NotExistExpression expression) {
        return new ColumnSlot(column);
    }

    /**
     * The interval comes from the pattern's prefix; the expression is kept for later matching only
     * when it has wildcards, since without them the prefix interval alone expresses it.
     */
    public static ColumnSlot create(LColumn column, LikeExpression expression)
                                                                              throws LindormException {
        Set<SimilarityExpression> similarities = null;
        if (expression.containsWildcards()) {
            similarities = new HashSet<SimilarityExpression>();
            similarities.add(expression);
        }
        return new ColumnSlot(column, expression.getPrefix(column), null, similarities);
    }

    public static ColumnSlot create(LColumn column, NotLikeExpression expression)
                                                                                 throws LindormException {
        Set<SimilarityExpression> similarities = null;
        if (expression.containsWildcards()) {
            similarities = new HashSet<SimilarityExpression>();
            similarities.add(expression);
        }

        // Without wildcards the pattern is one exact value, so it becomes a single exclusion at
        // the prefix's lower bound; with wildcards the range stays unrestricted and the expression
        // is kept as a pattern.
        Interval prefix = expression.getPrefix(column);
        if (similarities == null) {
            SortedSet<Point> exclusions = new TreeSet<Point>();
            exclusions.add(new Point(prefix.getLower()));
            return new ColumnSlot(column, Interval.EVERYTHING_RANGE, exclusions, null);
        } else {
            return new ColumnSlot(column, Interval.EVERYTHING_RANGE, null, similarities);
        }
    }

    /**
     * Combines two slots on the same column as an AND into a new slot, leaving both inputs
     * unchanged. Not-exist and IS NULL only agree with their own kind; mixing either with anything
     * else gives EMPTY_RANGE. Otherwise patterns are merged, intervals intersected, exclusions
     * filtered to the result, and a single-value result is tested against the patterns at once.
     */
    public ColumnSlot intersect(ColumnSlot otherColumnSlot) throws LindormException {
        if (this.doesNotExist || otherColumnSlot.doesNotExist) {
            return this.doesNotExist && otherColumnSlot.doesNotExist ? new ColumnSlot(this.column) : new ColumnSlot(this.column,
                Interval.EMPTY_RANGE,
                null);
        }

        if (this.isNullValue() || otherColumnSlot.isNullValue()) {
            return this.isNullValue() && otherColumnSlot.isNullValue() ? new ColumnSlot(this.column,
                null, null) : new ColumnSlot(this.column, Interval.EMPTY_RANGE, null);
        }

        // Copies the pattern sets so that adding the other side's patterns alters neither input.
        Set<SimilarityExpression> similarities = this.hasSimilarities() ? new HashSet<SimilarityExpression>(
            this.similarities)
            : null;
        if (otherColumnSlot.hasSimilarities()) {
            if (similarities == null) {
                similarities = new HashSet<SimilarityExpression>(otherColumnSlot.similarities);
            } else {
                similarities.addAll(otherColumnSlot.similarities);
            }
        }

        Interval result = this.interval.intersect(otherColumnSlot.interval);

        SortedSet<Point> allExclusions = new TreeSet<Point>();
        // Example: x = 5 AND x != 5 gives [5, 5] holding exclusion 5, so collectExclusions returns
        // false and the slot is empty; x > 3 AND x != 5 keeps 5 as an exclusion of (3, unbound),
        // while an exclusion of 1 would be dropped as lying outside.
        if (!collectExclusions(allExclusions, result, this.exclusions)
            || !collectExclusions(allExclusions, result, otherColumnSlot.exclusions)) {
            return new ColumnSlot(this.column, Interval.EMPTY_RANGE, null);
        }

        // Once the range is one value the patterns can be checked directly: a match makes them
        // redundant and they are dropped, a miss means no value can satisfy the slot.
        if (result.isSingleValue() && similarities != null) {
            if (matchSimilarities(similarities, this.column, result.getLower())) {
                similarities = null;
            } else {
                return new ColumnSlot(this.column, Interval.EMPTY_RANGE, null);
            }
        }

        // An empty exclusion set is stored as null, and patterns are dropped from an empty result
        // since nothing can match anyway.
        return new ColumnSlot(this.column, result, (allExclusions.size() > 0 ? allExclusions : null),
            result.equals(Interval.EMPTY_RANGE) ? null : similarities);
    }

    /**
     * Adds the exclusions lying inside the interval and returns true; returns false as soon as one
     * hits a single-value interval, since that removes its only value. A null set adds nothing.
     */
    private boolean collectExclusions(SortedSet<Point> allExclusions, Interval interval,
                                      SortedSet<Point> exclusions) {
        if (exclusions == null) {
            return true;
        }

        for (Point exclusion : exclusions) {
            if (interval.contains(exclusion.value)) {
                if (interval.isSingleValue()) {
                    return false;
                }

                allExclusions.add(exclusion);
            }
        }

        return true;
    }

    /**
     * Decodes the value by the column type and requires every pattern to match; a decoded null
     * matches none, and only byte arrays and strings can be tested, any other type throws.
     */
    private boolean matchSimilarities(Set<SimilarityExpression> similarities, LColumn meta,
                                      byte[] value) throws LindormException {
        Object object = LDataType.toObject(meta, value);
        if (object == null) {
            return false;
        } else if (object instanceof byte[]) {
            for (SimilarityExpression expression : similarities) {
                if (!expression.match((byte[]) object)) {
                    return false;
                }
            }
        } else if (object instanceof String) {
            for (SimilarityExpression expression : similarities) {
                if (!expression.match((String) object)) {
                    return false;
                }
            }
        } else {
            throw new LindormException("match value with invalid type, type="
                                       + object.getClass());
        }

        return true;
    }

    /**
     * True only for an existing-column slot whose interval equals EMPTY_RANGE.
     */
    public boolean isEmpty() {
        return !this.doesNotExist && this.interval != null
               && this.interval.equals(Interval.EMPTY_RANGE);
    }

    public boolean isNullValue() {
        return (!this.doesNotExist && this.interval == null && this.similarities == null);
    }

    /**
     * Exclusions or patterns narrow the unrestricted range, so either one rules out the IS NOT
     * NULL form.
     */
    public boolean isNotNullValue() {
        return (!this.doesNotExist && this.interval != null
                && this.interval.equals(Interval.EVERYTHING_RANGE) && this.exclusions == null && this.similarities == null);
    }

    public boolean doesNotExist() {
        return this.doesNotExist;
    }

    public boolean hasSimilarities() {
        return this.similarities != null;
    }

    /**
     * A decoding failure is swallowed and the text built so far is returned without its closing
     * parenthesis.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("(");
            builder.append(toReadableString(column, interval));
            if (exclusions != null) {
                for (Point exclusion : exclusions) {
                    builder.append(" AND (");
                    builder.append(Bytes.toString(column.getColumnName()));
                    builder.append(" != ");
                    builder.append(LDataType.toObject(column, exclusion.value));
                    builder.append(")");
                }
            }

            if (similarities != null) {
                for (SimilarityExpression expression : similarities) {
                    builder.append(" AND (");
                    builder.append(expression.toString());
                    builder.append(")");
                }
            }
            builder.append(")");
        } catch (IllegalDataException e) {
            // ignore
        }
        return builder.toString();
    }

    private String toReadableString(LColumn column, Interval interval) throws IllegalDataException {
        StringBuilder str = new StringBuilder();
        str.append(Bytes.toString(column.getColumnName()));
        if (doesNotExist) {
            str.append(" not exist");
        } else if (interval == null) {
            str.append(" is null");
        } else if (interval.isSingleValue()) {
            Object value = LDataType.toObject(column, interval.getLower());
            str.append(value == null ? " is " : " = ");
            str.append(value);
        } else if (interval.equals(Interval.EMPTY_RANGE)) {
            str.append(" in ");
            str.append("()");
        } else if (interval.equals(Interval.EVERYTHING_RANGE) && exclusions == null) {
            str.append(" is not null");
        } else {
            // Brackets follow each bound's inclusiveness and * marks an unbound side, e.g. "x in
            // (3 - *)" for x > 3.
            str.append(" in ");
            if (interval.isLowerInclusive()) {
                str.append("[");
            } else {
                str.append("(");
            }
            if (interval.isLowerUnbound()) {
                str.append("*");
            } else {
                str.append(LDataType.toObject(column, interval.getLower()));
            }
            str.append(" - ");
            if (interval.isUpperUnbound()) {
                str.append("*");
            } else {
                str.append(LDataType.toObject(column, interval.getUpper()));
            }
            if (interval.isUpperInclusive()) {
                str.append("]");
            } else {
                str.append(")");
            }
        }

        return str.toString();
    }

    public LColumn getColumn() {
        return this.column;
    }

    public Interval getInterval() {
        return interval;
    }

    public SortedSet<Point> getExclusions() {
        return exclusions;
    }

    public Set<SimilarityExpression> getSimilarities() {
        return similarities;
    }

    /**
     * Rebuilds conditions equivalent to this slot, ANDed together; when only one condition results
     * it is returned alone instead of a one-item list. Not-exist, IS NULL and IS NOT NULL slots
     * each yield exactly one condition.
     */
    public Condition toExpression() throws IllegalDataException, IllegalRequestException {
        ConditionList andExpression = ConditionFactory.and();

        if (this.doesNotExist) {
            andExpression.add(new NotExistExpression(this.column));
        } else if (this.isNullValue()) {
            andExpression.add(new ComparisonExpression(this.column, CompareOp.IS, null));
        } else if (this.isNotNullValue()) {
            andExpression.add(new ComparisonExpression(this.column, CompareOp.IS_NOT, null));
        } else {
            if (this.interval.isSingleValue()) {
                Object value = LDataType.toObject(column, this.interval.getLower());
                if (value == null) {
                    andExpression.add(new ComparisonExpression(this.column, CompareOp.IS, null));
                } else {
                    andExpression.add(new ComparisonExpression(this.column, CompareOp.EQUAL,
                        this.interval.getLower()));
                }
            } else {
                // This is an identity check, so bounds are skipped only for the EVERYTHING_RANGE
                // instance itself; an unbound side adds no condition and each bounded side adds
                // one.
                if (this.interval != Interval.EVERYTHING_RANGE) {
                    if (this.interval.isLowerUnbound()) {
                        andExpression.add(new ComparisonExpression(column,
                            getComparisonExpressionOp(column, CompareOp.LESS,
                                interval.isUpperInclusive()), interval.getUpper()));
                    } else if (this.interval.isUpperUnbound()) {
                        andExpression.add(new ComparisonExpression(column,
                            getComparisonExpressionOp(column, CompareOp.GREATER,
                                interval.isLowerInclusive()), interval.getLower()));
                    } else {
                        andExpression.add(new ComparisonExpression(column,
                            getComparisonExpressionOp(column, CompareOp.LESS,
                                interval.isUpperInclusive()), interval.getUpper()));
                        andExpression.add(new ComparisonExpression(column,
                            getComparisonExpressionOp(column, CompareOp.GREATER,
                                interval.isLowerInclusive()), interval.getLower()));
                    }
                }
                if (this.exclusions != null) {
                    for (Point exclusion : exclusions) {
                        // An excluded value that encodes a null for this column becomes IS NOT
                        // rather than NOT_EQUAL.
                        if (SchemaUtils.isNullValueBytes(column, exclusion.getValue(),
                            column.getSortOrder())) {
                            andExpression.add(new ComparisonExpression(this.column,
                                CompareOp.IS_NOT, exclusion.getValue()));
                        } else {
                            andExpression.add(new ComparisonExpression(this.column,
                                CompareOp.NOT_EQUAL, exclusion.getValue()));
                        }
                    }
                }
                if (this.similarities != null) {
                    for (SimilarityExpression expression : similarities) {
                        // Each pattern is rebound to this column and its compiled state cleared
                        // before it joins the new list; this changes the expression objects
                        // themselves, which are shared with this slot.
                        expression.setColumn(column);
                        expression.resetCompiledStatus();
                        andExpression.add(expression);
                    }
                }
            }
        }

        return andExpression.getConditions().size() > 1 ? andExpression : andExpression
            .getConditions().get(0);
    }

    /**
     * Inclusive bounds turn LESS into LESS_OR_EQUAL and GREATER into GREATER_OR_EQUAL; the result
     * then passes through the same sort-order transform that create applies to incoming operators.
     */
    private CompareOp getComparisonExpressionOp(LColumn column, CompareOp op, boolean isInclusive) {
        if (isInclusive) {
            op = (op == CompareOp.LESS ? CompareOp.LESS_OR_EQUAL : CompareOp.GREATER_OR_EQUAL);
        }

        return CompilerUtils.transformCompareOp(column.getSortOrder(), op);
    }

    /**
     * Computed once from column, interval, exclusions in sorted order, the not-exist flag and
     * patterns, the same fields equals compares; a hash that happens to be zero is recomputed on
     * every call.
     */
    @Override
    public int hashCode() {
        if (this.hashCode == 0) {
            int result = this.column.hashCode();
            result = 31 * result + (interval == null ? 0 : interval.hashCode());
            if (exclusions != null) {
                for (Point exclusion : exclusions) {
                    result = 31 * result + exclusion.hashCode();
                }
            }
            result = 31 * result + (doesNotExist ? 1 : 0);
            if (similarities != null) {
                result = 31 * result + similarities.hashCode();
            }
            this.hashCode = result;
        }

        return this.hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ColumnSlot)) {
            return false;
        }

        ColumnSlot other = (ColumnSlot) obj;
        if (this.doesNotExist != other.doesNotExist) {
            return false;
        }

        if (!this.column.equals(other.column)) {
            return false;
        }

        if (this.interval == null) {
            if (other.interval != null) {
                return false;
            }
        } else if (!this.interval.equals(other.interval)) {
            return false;
        }

        if (this.exclusions == null) {
            if (other.exclusions != null) {
                return false;
            }
        } else if (!this.exclusions.equals(other.exclusions)) {
            return false;
        }

        return this.similarities == null ? other.similarities == null
            : this.similarities.equals(other.similarities);
    }

    /**
     * Wraps an encoded value so excluded values sort, compare and hash by byte content rather than
     * array identity.
     */
    public static class Point implements Comparable<Point> {
        private byte[] value;
        private int    hashCode;

        public Point(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // A null or empty value hashes to zero; other hashes are cached like the slot's own.
            if (this.hashCode == 0 && this.value != null && this.value.length > 0) {
                this.hashCode = Bytes.hashCode(this.value, 0, this.value.length);
            }

            return this.hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof Point)) {
                return false;
            }

            Point other = (Point) obj;
            return Bytes.compareTo(this.value, other.value) == 0;
        }

        @Override
        public int compareTo(Point other) {
            if (this == other) {
                return 0;
            }

            return Bytes.compareTo(this.value, other.value);
        }
    }
}
