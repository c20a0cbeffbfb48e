package com.alibaba.lindorm.client.core.utils;

/**
 * Keywords of the condition syntax that ConditionParser reads.
 */
public final class ConditionParseConstants {

    public static final byte[] AND = Bytes.toBytes("AND");

    public static final byte[] OR = Bytes.toBytes("OR");

    private ConditionParseConstants() {
    }
}
