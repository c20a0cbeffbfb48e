package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.core.expression.Expression;

/**
 * Base type of every filter that can be passed to where().
 */
public abstract class Condition extends Expression {

    /**
     * ensure such string must is parseable, for example:
     * <1> convert byte[] value to parseable string : Bytes.toStringBinary
     * <2> convert String value to parseable string : use sql string value (with ')
     */
    public abstract String toParseableString();
}
