/*
 * Represents one AND-clause of a condition as a list of per-column slots kept in column-position
 * order, so that two clauses can be combined in a single merge pass. Each single-expression
 * constructor wraps one slot built from a column and an expression. and() walks both slot lists by
 * position: it keeps slots whose column appears on one side only and intersects slots that share a
 * column. A null slot list comes out of and() when some intersection is empty or when either input
 * is already null; isEmpty, equals and hashCode all follow that slot list.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.core.utils.CompilerUtils;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 合取语句，由按列位置排列的多个ColumnSlot的合取组成。
 *
 */
public class ConjunctiveClause {
    /**
     * Slots ordered by column position, which the merge in and() depends on; null marks a clause
     * that and() found contradictory.
     */
    private List<ColumnSlot> columnSlots;

    public ConjunctiveClause(LColumn column, ComparisonExpression expression) throws IllegalDataException {
        // The singleton list is never modified afterwards, because and() always builds a fresh
        // list for its result.
        columnSlots = Collections.singletonList(ColumnSlot.create(column, expression));
    }

    public ConjunctiveClause(LColumn column, NotExistExpression expression) {
        columnSlots = Collections.singletonList(ColumnSlot.create(column, expression));
    }

    public ConjunctiveClause(LColumn column, LikeExpression expression) throws LindormException {
        columnSlots = Collections.singletonList(ColumnSlot.create(column, expression));
    }

    public ConjunctiveClause(LColumn column, NotLikeExpression expression) throws LindormException {
        columnSlots = Collections.singletonList(ColumnSlot.create(column, expression));
    }

    /**
     * Stores the list as given, without sorting it, so callers must already pass slots in
     * column-position order for a later and() to merge them correctly.
     */
    public ConjunctiveClause(List<ColumnSlot> newColumnSlots) {
        this.columnSlots = newColumnSlots;
    }

    /**
     * 合取当前合取语句以及合取另一个合取语句
     *
     * @param other
     */
    public ConjunctiveClause and(ConjunctiveClause other) throws LindormException {
        // A null side makes the result a null-slot clause too, so a contradiction found earlier
        // carries through every later and().
        if (columnSlots != null && other.columnSlots != null) {
            int numColumns = columnSlots.size();
            int numOtherColumns = other.columnSlots.size();
            int i = 0;
            int j = 0;
            // The capacity covers the case where no column is shared, e.g. 2 and 3 slots give at
            // most 5.
            List<ColumnSlot> newColumnSlots = new ArrayList<ColumnSlot>(numColumns + numOtherColumns);
            // Two-pointer merge as in merge sort. Example: this clause has slots at positions 0
            // and 2 and the other at 1 and 2; the output is this slot 0, other slot 1, then the
            // intersection of the two position-2 slots.
            while (i < numColumns || j < numOtherColumns) {
                if (j >= numOtherColumns) {
                    newColumnSlots.add(columnSlots.get(i++));
                } else if (i >= numColumns) {
                    newColumnSlots.add(other.columnSlots.get(j++));
                } else {
                    //两个列表都还有未处理的ColumnSlot
                    ColumnSlot columnSlot = columnSlots.get(i);
                    ColumnSlot otherColumnSlot = other.columnSlots.get(j);
                    // A result of zero means both slots constrain the same column, so they must be
                    // intersected rather than both kept.
                    int compare = CompilerUtils.compareColumnPosition(columnSlot.getColumn(), otherColumnSlot.getColumn());
                    if (compare < 0) {
                        //如果columnSlot的位置比otherColumnSlot的位置靠前, i++
                        newColumnSlots.add(columnSlot);
                        i++;
                    } else if (compare > 0) {
                        //如果columnSlot的位置比otherColumnSlot的位置靠后, j++
                        newColumnSlots.add(otherColumnSlot);
                        j++;
                    } else {
                        //如果位置相同
                        ColumnSlot result = columnSlot.intersect(otherColumnSlot);
                        // Two conditions on one column that cannot both hold make the whole clause
                        // unsatisfiable; the result gets null slots, which
                        // DisjunctiveNormalForm.and drops through isEmpty.
                        if (result.isEmpty()) {
                            newColumnSlots = null;
                            break;
                        }
                        newColumnSlots.add(result);
                        i++;
                        j++;
                    }
                }
            }
            return new ConjunctiveClause(newColumnSlots);
        } else {
            return new ConjunctiveClause(null);
        }
    }

    public List<ColumnSlot> getColumnSlots() {
        return columnSlots;
    }

    /**
     * Both the null state from a failed intersection and a list with no slots count as empty.
     */
    public boolean isEmpty() {
        return columnSlots == null || columnSlots.isEmpty();
    }

    @Override
    public int hashCode() {
        // Returns 0 for null slots, matching equals, where two null-slot clauses are equal.
        if (columnSlots == null) {
            return 0;
        }
        int result = 1;
        for (ColumnSlot columnSlot : columnSlots) {
            result = 31 * result + columnSlot.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConjunctiveClause)) {
            return false;
        }
        ConjunctiveClause other = (ConjunctiveClause) obj;
        return columnSlots == null ? other.columnSlots == null : columnSlots.equals(other.columnSlots);
    }

    @Override
    public String toString() {
        // Joins the slot strings with " and " inside parentheses, e.g. (s1 and s2).
        StringBuilder str = new StringBuilder("(");
        boolean passTheFirst = false;
        for (ColumnSlot slot : columnSlots) {
            if (passTheFirst) {
                str.append(" and ");
            }
            str.append(slot.toString());
            passTheFirst = true;
        }
        str.append(")");
        return str.toString();
    }

}
