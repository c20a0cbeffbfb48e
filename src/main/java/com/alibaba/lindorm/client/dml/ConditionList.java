/*
 * Declares a Condition that groups child conditions under one logical operator, AND or OR, and
 * grows the group through add.
 */
package com.alibaba.lindorm.client.dml;

import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.List;

public abstract class ConditionList extends Condition {

    public abstract LogicalOp getOp();
    public abstract List<Condition> getConditions();
    public abstract ConditionList add(Condition condition) throws IllegalRequestException;

    public enum LogicalOp {
        AND,OR;
    }

}
