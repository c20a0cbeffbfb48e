/*
 * Holds a condition as an OR of AND-clauses and combines forms while parsing. Each expression
 * constructor wraps one expression as a form with a single clause. or() appends the other form's
 * clauses, and and() distributes one form over the other, combining every pair of clauses with
 * ConjunctiveClause.and and dropping the pairs that contradict. The clause list has three states
 * that DNFCompiler reads: null means no condition, empty means degenerate (nothing can match), and
 * otherwise it lists the alternatives.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.meta.LColumn;
import com.alibaba.lindorm.client.exception.IllegalDataException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 析取范式。<br>
 * 如：ConjunctiveClause1 or ConjunctiveClause2 ... or ConjunctiveClauseN
 *
 */
public class DisjunctiveNormalForm {
    /**
     * Null until a condition is set; the constructors store singleton lists, which are immutable,
     * so both or() and and() build new lists.
     */
    private List<ConjunctiveClause> conjunctiveClauses;

    public DisjunctiveNormalForm() {}

    public DisjunctiveNormalForm(List<ConjunctiveClause> conjunctiveClauses) {
        this.conjunctiveClauses = conjunctiveClauses;
    }

    public DisjunctiveNormalForm(LColumn column, ComparisonExpression expression) throws IllegalDataException {
        this.conjunctiveClauses = Collections.singletonList(new ConjunctiveClause(column, expression));
    }

    public DisjunctiveNormalForm(LColumn column, NotExistExpression expression) {
        this.conjunctiveClauses = Collections.singletonList(new ConjunctiveClause(column, expression));
    }

    public DisjunctiveNormalForm(LColumn column, LikeExpression expression) throws LindormException {
        this.conjunctiveClauses = Collections.singletonList(new ConjunctiveClause(column, expression));
    }

    public DisjunctiveNormalForm(LColumn column, NotLikeExpression expression) throws LindormException {
        this.conjunctiveClauses = Collections.singletonList(new ConjunctiveClause(column, expression));
    }

    /**
     * 析取当前析取范式以及析取另一个析取范式
     *
     * @param dnf
     */
    public void or(DisjunctiveNormalForm dnf) {
        if (conjunctiveClauses == null) {
            // With no condition of its own, this form takes the other form's clauses, so null OR X
            // becomes X.
            conjunctiveClauses = new ArrayList<ConjunctiveClause>(dnf.conjunctiveClauses.size());
        } else {
            //当前列表可能不可修改（如singletonList），复制后再追加
            conjunctiveClauses = new ArrayList<ConjunctiveClause>(conjunctiveClauses);
        }
        conjunctiveClauses.addAll(dnf.conjunctiveClauses);
    }

    /**
     * 合取当前析取范式以及合取另一个析取范式
     *
     * @param dnf
     */
    public void and(DisjunctiveNormalForm dnf) throws LindormException {
        if (conjunctiveClauses == null) {
            // Null AND X takes X's clauses, because null means there is no condition yet.
            conjunctiveClauses = new ArrayList<ConjunctiveClause>(dnf.conjunctiveClauses);
            return;
        }

        // A degenerate form stays degenerate: nothing can match, whatever it is combined with.
        if (conjunctiveClauses.isEmpty()) {
            return;
        }

        // The capacity is the product of the two clause counts, e.g. 2 and 3 clauses give up to 6
        // combinations.
        List<ConjunctiveClause> newConjunctiveClauses = new ArrayList<ConjunctiveClause>(conjunctiveClauses.size()
                                                                                         * dnf.conjunctiveClauses
                                                                                             .size());
        for (ConjunctiveClause clause : conjunctiveClauses) {
            for (ConjunctiveClause otherClause : dnf.conjunctiveClauses) {
                // Example: (A or B) and C gives (A and C) or (B and C). A combination whose slot
                // intersection came out empty is dropped; if every combination is dropped, the
                // list becomes empty and the form is degenerate.
                ConjunctiveClause result = clause.and(otherClause);
                if (!result.isEmpty()) {
                    newConjunctiveClauses.add(result);
                }
            }
        }
        conjunctiveClauses = newConjunctiveClauses;
    }

    public List<ConjunctiveClause> getConjunctiveClauses() {
        return conjunctiveClauses;
    }

    /**
     * Degenerate means clauses were set but none is left; a null list means there is no condition,
     * which is a different state.
     */
    public boolean isDegenerate() {
        return conjunctiveClauses != null && conjunctiveClauses.isEmpty();
    }

    @Override
    public int hashCode() {
        if (conjunctiveClauses == null) {
            return 0;
        }
        int result = 1;
        for (ConjunctiveClause conjunctiveClause : conjunctiveClauses) {
            result = 31 * result + conjunctiveClause.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DisjunctiveNormalForm)) {
            return false;
        }
        DisjunctiveNormalForm other = (DisjunctiveNormalForm) obj;
        return conjunctiveClauses == null ? other.conjunctiveClauses == null
                : conjunctiveClauses.equals(other.conjunctiveClauses);
    }

    @Override
    public String toString() {
        if (conjunctiveClauses == null) {
            return "null";
        }
        StringBuilder str = new StringBuilder("(");
        boolean passTheFirst = false;
        for (ConjunctiveClause cc : conjunctiveClauses) {
            if (passTheFirst) {
                str.append(" or ");
            }
            str.append(cc.toString());
            passTheFirst = true;
        }
        str.append(")");
        return str.toString();
    }
}
