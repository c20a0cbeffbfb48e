package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.compile.LikePattern;
import com.alibaba.lindorm.client.core.expression.AndExpression;
import com.alibaba.lindorm.client.core.expression.ComparisonExpression;
import com.alibaba.lindorm.client.core.expression.ExistExpression;
import com.alibaba.lindorm.client.core.expression.InExpression;
import com.alibaba.lindorm.client.core.expression.LikeExpression;
import com.alibaba.lindorm.client.core.expression.NotExistExpression;
import com.alibaba.lindorm.client.core.expression.NotInExpression;
import com.alibaba.lindorm.client.core.expression.NotLikeExpression;
import com.alibaba.lindorm.client.core.expression.OrExpression;
import com.alibaba.lindorm.client.core.expression.RowComparisonExpression;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.exception.IllegalRequestException;
import com.alibaba.lindorm.client.exception.LindormException;

import java.util.List;

/**
 * Static factories for conditions; the String overloads only turn names into bytes with
 * Bytes.toBytes and then call the byte[] form.
 */
public class ConditionFactory {
    public enum CompareOp {
        LESS,
        LESS_OR_EQUAL,
        EQUAL,
        NOT_EQUAL,
        GREATER_OR_EQUAL,
        GREATER,
        IS,
        IS_NOT;

        /**
         * An ordinal outside the range makes values() throw; that error is wrapped in a
         * RuntimeException.
         */
        public static CompareOp valueOf(int ordinal) {
            try {
                return CompareOp.values()[ordinal];
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        /**
         * IS and IS_NOT are the only operators that test for null rather than compare values.
         */
        public static boolean isNullValueOp(CompareOp op) {
            return op.equals(IS) || op.equals(IS_NOT);
        }
    }

    /*
     * expected existence of the target row when executing insert/update operation
     */
    public enum RowExistenceCondition {
        IGNORE,
        EXPECT_EXIST,
        EXPECT_NOT_EXIST
    }

    /**
     * create "and expression"
     * @return the instance of condition list with "AND" logical operation
     */
    public static ConditionList and() {
        return new AndExpression();
    }

    /**
     * create "and expression"
     * @param conditions conditions to join
     * @throws IllegalRequestException
     */
    public static ConditionList and(Condition... conditions) throws IllegalRequestException {
        return new AndExpression(conditions);
    }

    /**
     * create "or expression"
     * @return the instance of condition list with "OR" logical expression
     */
    public static ConditionList or() {
        return new OrExpression();
    }

    /**
     * create "or expression"
     * @param conditions conditions to join
     * @throws IllegalRequestException
     */
    public static ConditionList or(Condition... conditions) throws IllegalRequestException {
        return new OrExpression(conditions);
    }

    /**
     * create a comparable expression between a HBase column value and a given value
     * @param columnName   column name
     * @param op           compare operation
     * @param value        value to compare
     * @return comparable expression instance
     */
    public static Condition compare(byte[] columnName, CompareOp op, Object value) throws LindormException {
        // A column without a family name; how it is resolved is up to ComparisonExpression.
        return new ComparisonExpression(columnName, op, value);
    }

    /**
     * create a comparable expression between a HBase column value and a given value
     * @param columnName   column name
     * @param op           compare operation
     * @param value        value to compare
     * @return comparable expression instance
     */
    public static Condition compare(String columnName, CompareOp op, Object value) throws LindormException {
        return new ComparisonExpression(Bytes.toBytes(columnName), op, value);
    }

    /**
     * create a comparable expression between a HBase column value and a given value
     * @param familyName   family name
     * @param columnName   column name
     * @param op           compare operation
     * @param value        value to compare
     */
    public static Condition compare(byte[] familyName, byte[] columnName, CompareOp op, Object value) throws LindormException {
        return new ComparisonExpression(familyName, columnName, op, value);
    }

    /**
     * create a comparable expression between a HBase column value and a given value
     * @param familyName   family name
     * @param columnName   column name
     * @param op           compare operation
     * @param value        value to compare
     * @return comparable expression instance
     */
    public static Condition compare(String familyName, String columnName, CompareOp op, Object value) throws LindormException {
        return new ComparisonExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), op, value);
    }

    /**
     * create a comparable expression between a HBase column value and a given value
     * @param columnValue  an instance of column value
     * @param op           compare operation
     * @return comparable expression instance
     */
    public static Condition compare(ColumnValue columnValue, CompareOp op) throws LindormException {
        // Both the column and the value come from the ColumnValue.
        return new ComparisonExpression(columnValue, op);
    }

    /**
     * create a comparable expression between a Lindorm ROW and a given value
     * @param row          an instance of Row
     * @param op           compare operation
     * @return comparable expression instance
     */
    public static Condition compare(Row row, CompareOp op) {
        // Compares a whole Row, and unlike the column forms it declares no checked exception.
        return new RowComparisonExpression(row, op);
    }

    /**
     * create "in" expression on column whose elements are values
     * @param columnName  column name
     * @param values      the values in "in" expression
     * @return the instance of "in" operation on column with given values
     * @throws LindormException
     */
    public static Condition in(String columnName, Object... values) throws LindormException {
        // Values given as varargs; the List overloads below build the same expression from a list.
        return new InExpression(Bytes.toBytes(columnName), values);
    }

    /**
     * create "in" expression on column whose elements are values
     * @param columnName  column name
     * @param values      the values in "in" expression
     * @return the instance of "in" operation on column with given values
     * @throws LindormException
     */
    public static Condition in(byte[] columnName, Object... values) throws LindormException {
        return new InExpression(columnName, values);
    }

    /**
     * create "in" expression with given familyName and columnName
     * @param familyName  family name
     * @param columnName  column name
     * @param values      values in "in" expression
     * @return the instance of "in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition in(String familyName, String columnName, Object... values) throws LindormException {
        return new InExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), values);
    }

    /**
     * create "in" expression with given familyName and columnName
     * @param familyName  family name
     * @param columnName  column name
     * @param values      values in "in" expression
     * @return an instance of "in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition in(byte[] familyName, byte[] columnName, Object... values) throws LindormException {
        return new InExpression(familyName, columnName, values);
    }

    /**
     * create "in" expression on column whose elements are values
     * @param columnName  column name
     * @param values      values list
     * @return the instance of "in" operation on column with given values
     * @throws LindormException
     */
    public static Condition in(String columnName, List<Object> values) throws LindormException {
        return new InExpression(Bytes.toBytes(columnName), values);
    }

    /**
     * create "in" expression on column whose elements are values
     * @param columnName  column name
     * @param values      values list
     * @return the instance of "in" operation on column with given values
     * @throws LindormException
     */
    public static Condition in(byte[] columnName, List<Object> values) throws LindormException {
        return new InExpression(columnName, values);
    }

    /**
     * create "in" expression with given familyName and columnName
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values list
     * @return an instance of "in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition in(String familyName, String columnName, List<Object> values) throws LindormException {
        return new InExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), values);
    }

    /**
     * create "in" expression with given familyName and columnName
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values list
     * @return an instance of "in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition in(byte[] familyName, byte[] columnName, List<Object> values) throws LindormException {
        return new InExpression(familyName, columnName, values);
    }

    /**
     * create "notIn" expression on column
     * @param columnName  column name
     * @param values      values for the columnName's "not in" operation
     * @return the instance of "not in" operation on column with given values
     * @throws LindormException
     */
    public static Condition notIn(String columnName, Object... values) throws LindormException {
        return new NotInExpression(Bytes.toBytes(columnName), values);
    }

    /**
     * create "notIn" expression on column
     * @param columnName  column name
     * @param values      values for the columnName's "not in" operation
     * @return the instance of "not in" operation on column with given values
     * @throws LindormException
     */
    public static Condition notIn(byte[] columnName, Object... values) throws LindormException {
        return new NotInExpression(columnName, values);
    }

    /**
     * create "notIn" expression on family's column
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values for the columnName's "not in" operation
     * @return the instance of "not in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition notIn(String familyName, String columnName, Object... values) throws LindormException {
        return new NotInExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), values);
    }

    /**
     * create "notIn" expression on family's column
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values for the columnName's "not in" operation
     * @return the instance of "not in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition notIn(byte[] familyName, byte[] columnName, Object... values) throws LindormException {
        return new NotInExpression(familyName, columnName, values);
    }

    /**
     * create "notIn" expression on column
     * @param columnName   column name
     * @param values       values list for the columnName's "not in" operation
     * @return the instance of "not in" operation on column with given values
     * @throws LindormException
     */
    public static Condition notIn(String columnName, List<Object> values) throws LindormException {
        return new NotInExpression(Bytes.toBytes(columnName), values);
    }

    /**
     * create "notIn" expression on column
     * @param columnName   column name
     * @param values       values list for the columnName's "not in" operation
     * @return the instance of "not in" operation on column with given values
     * @throws LindormException
     */
    public static Condition notIn(byte[] columnName, List<Object> values) throws LindormException {
        return new NotInExpression(columnName, values);
    }

    /**
     * create "notIn" expression on family's column
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values list for the columnName's "not in" operation
     * @return the instance of "not in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition notIn(byte[] familyName, byte[] columnName, List<Object> values) throws LindormException {
        return new NotInExpression(familyName, columnName, values);
    }

    /**
     * create "notIn" expression on family's column
     * @param familyName   family name
     * @param columnName   column name
     * @param values       values list for the columnName's "not in" operation
     * @return the instance of "not in" operation on family's column with given values
     * @throws LindormException
     */
    public static Condition notIn(String familyName, String columnName, List<Object> values) throws LindormException {
        return new NotInExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), values);
    }

    /**
     * create "notExist" expression on column
     * @param columnName  column name
     * @return the instance of "not exist" operation on column
     */
    public static Condition notExist(String columnName) {
        // Declares no checked exception, since converting the name to bytes is the only step.
        return notExist(Bytes.toBytes(columnName));
    }

    /**
     * create "notExist" expression on column
     * @param columnName  column name
     * @return the instance of "not exist" operation on column
     */
    public static Condition notExist(byte[] columnName) {
        return new NotExistExpression(columnName);
    }

    /**
     * create "notExist" expression on family's column
     * @param familyName  family name
     * @param columnName  column name
     * @return the instance of "not exist" operation on column
     */
    public static Condition notExist(String familyName, String columnName) {
        return notExist(Bytes.toBytes(familyName), Bytes.toBytes(columnName));
    }

    /**
     * create "notExist" expression on family's column
     * @param familyName  family name
     * @param columnName  column name
     * @return the instance of "not exist" operation on column
     */
    public static Condition notExist(byte[] familyName, byte[] columnName) {
        return new NotExistExpression(familyName, columnName);
    }

    /**
     * create "exist" expression on column
     * @param columnName  column name
     * @return the instance of "exist" operation on column
     */
    public static Condition exist(String columnName) {
        return exist(Bytes.toBytes(columnName));
    }

    /**
     * create "exist" expression on column
     * @param columnName  column name
     * @return the instance of "exist" operation on column
     */
    public static Condition exist(byte[] columnName) {
        return new ExistExpression(columnName);
    }

    /**
     * create "exist" expression on family's column
     * @param familyName  family name
     * @param columnName  column name
     * @return the instance of "exist" operation on column
     */
    public static Condition exist(String familyName, String columnName) {
        return exist(Bytes.toBytes(familyName), Bytes.toBytes(columnName));
    }

    /**
     * create "exist" expression on family's column
     * @param familyName  family name
     * @param columnName  column name
     * @return the instance of "exist" operation on column
     */
    public static Condition exist(byte[] familyName, byte[] columnName) {
        return new ExistExpression(familyName, columnName);
    }

    /**
     * Creates a "like" expression on the given column.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition like(String columnName, String pattern) throws LindormException {
        // No escape is given, so LikePattern.check is not called here; the pattern goes to
        // LikeExpression unchecked.
        return new LikeExpression(Bytes.toBytes(columnName), pattern);
    }

    /**
     * Creates a "like" expression on the given column.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition like(byte[] columnName, String pattern) throws LindormException {
        return new LikeExpression(columnName, pattern);
    }

    /**
     * Creates a "like" expression on the given column with the specified escape character.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @throws LindormException
     */
    public static Condition like(String columnName, String pattern, Character escape) throws LindormException {
        // The pattern is checked against the escape character before the expression is built, so a
        // bad pair fails here instead of at execution.
        LikePattern.check(pattern, escape);
        return new LikeExpression(Bytes.toBytes(columnName), pattern, escape);
    }

    /**
     * Creates a "like" expression on the given column with the specified escape character.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @throws LindormException
     */
    public static Condition like(byte[] columnName, String pattern, Character escape) throws LindormException {
        // Same check as the String overload, done before the expression is built.
        LikePattern.check(pattern, escape);
        return new LikeExpression(columnName, pattern, escape);
    }

    /**
     * Creates a "like" expression on the given family's column.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition like(String familyName, String columnName, String pattern) throws LindormException {
        return new LikeExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), pattern);
    }

    /**
     * Creates a "like" expression on the given family's column.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition like(byte[] familyName, byte[] columnName, String pattern) throws LindormException {
        return new LikeExpression(familyName, columnName, pattern);
    }

    /**
     * Creates a "like" expression on the given family's column with the specified escape character.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @return the LIKE boolean expression
     * @throws LindormException
     */
    public static Condition like(String familyName, String columnName, String pattern, Character escape) throws LindormException {
        // The family form is checked in the same way before the expression is built.
        LikePattern.check(pattern, escape);
        return new LikeExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), pattern, escape);
    }

    /**
     * Creates a "like" expression on the given family's column with the specified escape character.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @return the LIKE boolean expression
     * @throws LindormException
     */
    public static Condition like(byte[] familyName, byte[] columnName, String pattern, Character escape) throws LindormException {
        LikePattern.check(pattern, escape);
        return new LikeExpression(familyName, columnName, pattern, escape);
    }

    /**
     * Creates a "not like" expression on the given column.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition notLike(String columnName, String pattern) throws LindormException {
        // No escape is given, so LikePattern.check is not called here either.
        return new NotLikeExpression(Bytes.toBytes(columnName), pattern);
    }

    /**
     * Creates a "not like" expression on the given column.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @throws LindormException
     */
    public static Condition notLike(byte[] columnName, String pattern) throws LindormException {
        return new NotLikeExpression(columnName, pattern);
    }

    /**
     * Creates a "not like" expression on the given column with the specified escape character.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @throws LindormException
     */
    public static Condition notLike(String columnName, String pattern, Character escape) throws LindormException {
        // The pattern and escape are checked first, as in like.
        LikePattern.check(pattern, escape);
        return new NotLikeExpression(Bytes.toBytes(columnName), pattern, escape);
    }

    /**
     * Creates a "not like" expression on the given column with the specified escape character.
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @throws LindormException
     */
    public static Condition notLike(byte[] columnName, String pattern, Character escape) throws LindormException {
        LikePattern.check(pattern, escape);
        return new NotLikeExpression(columnName, pattern, escape);
    }

    /**
     * Creates a "not like" expression on the given family's column.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @return the not Like Expression boolean expression
     * @throws LindormException
     */
    public static Condition notLike(String familyName, String columnName, String pattern) throws LindormException {
        return new NotLikeExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), pattern);
    }

    /**
     * Creates a "not like" expression on the given family's column.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @return the not Like Expression boolean expression
     * @throws LindormException
     */
    public static Condition notLike(byte[] familyName, byte[] columnName, String pattern) throws LindormException {
        return new NotLikeExpression(familyName, columnName, pattern);
    }

    /**
     * Creates a "not like" expression on the given family's column with the specified escape character.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @return the not Like Expression boolean expression
     * @throws LindormException
     */
    public static Condition notLike(String familyName, String columnName, String pattern, Character escape) throws LindormException {
        LikePattern.check(pattern, escape);
        return new NotLikeExpression(Bytes.toBytes(familyName), Bytes.toBytes(columnName), pattern, escape);
    }

    /**
     * Creates a "not like" expression on the given family's column with the specified escape character.
     * @param familyName  family name
     * @param columnName  column name
     * @param pattern     the string pattern
     * @param escape      escape character, checked together with the pattern
     * @return the not Like Expression boolean expression
     * @throws LindormException
     */
    public static Condition notLike(byte[] familyName, byte[] columnName, String pattern, Character escape) throws LindormException {
        // Checked before the expression is built, as in the other escape overloads.
        LikePattern.check(pattern, escape);
        return new NotLikeExpression(familyName, columnName, pattern, escape);
    }

}
